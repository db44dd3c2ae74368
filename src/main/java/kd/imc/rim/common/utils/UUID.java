/*
 * Makes random 32-character hex identifiers, which FileConvertUtils uses as file names.
 */
package kd.imc.rim.common.utils;

public class UUID {

    /** A random UUID without its dashes. */
    public static String randomUUIDZero() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
