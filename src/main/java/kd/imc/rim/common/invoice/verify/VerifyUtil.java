/*
 * Decides from the buyer's tax number alone whether an invoice map's buyer is a natural person;
 * buyer_name is not read.
 */
package kd.imc.rim.common.invoice.verify;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;

public class VerifyUtil {

    /**
     * Whether the party in buyer_tax_no and buyer_name is a natural person: no tax number, or one in the form of a
     * resident identity number (15 digits, or 17 digits then a digit or X).
     */
    public static boolean isPersonInvoice(Map<String, Object> invoice) {
        // A null value becomes "", so a map without buyer_tax_no counts as a person;
        // "12345678901234567X" after trimming matches the 18-character form.
        String taxNo = Objects.toString(invoice.get("buyer_tax_no"), "").trim();
        return StringUtils.isEmpty(taxNo) || taxNo.matches("\\d{15}|\\d{17}[0-9Xx]");
    }
}
