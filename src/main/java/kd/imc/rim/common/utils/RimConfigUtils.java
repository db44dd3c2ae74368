/*
 * Looks up one of this module's settings by key among the rim_config rows that ImcConfigUtil
 * reads.
 */
package kd.imc.rim.common.utils;

public class RimConfigUtils {
    /** The settings type of this module's own settings. */
    public static final String CONFIG_TYPE = "rim_config";

    /** The value of one of the module's settings, null when unset. */
    public static String getConfig(String key) {
        // Each call queries all rim_config rows and then takes one key.
        return ImcConfigUtil.getValue(CONFIG_TYPE).get(key);
    }
}
