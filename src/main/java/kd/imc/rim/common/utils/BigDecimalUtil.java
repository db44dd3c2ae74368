/*
 * Converts any value to BigDecimal leniently and never returns null.
 */
package kd.imc.rim.common.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {

    /** The BigDecimal of a number or numeric text; null, blank or unparseable values give zero. */
    public static BigDecimal transDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            // " 12.50 " gives 12.50, "" makes the constructor throw and yields zero, and a Double
            // 0.1 goes through its text "0.1" and so gives exactly 0.1.
            return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
