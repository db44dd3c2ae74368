/*
 * Maps each input invoice type to the Long code found in the invoice JSON's invoiceType; one type,
 * code 1, is declared.
 */
package kd.imc.rim.common.constant;

/** Input invoice types, by the code carried in the invoice JSON's invoiceType. */
public enum InputInvoiceTypeEnum {
    /** 增值税电子普通发票 */
    ELECTRIC_ORDINARY(1L);

    private final Long code;

    InputInvoiceTypeEnum(Long code) {
        this.code = code;
    }

    public Long getCode() {
        return code;
    }
}
