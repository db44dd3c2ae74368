/*
 * Reads key/value settings from the imc_config rows of one type, querying on every call.
 */
package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ImcConfigUtil {

    /** The stored settings of one type, key to value; empty when there are none. */
    public static Map<String, String> getValue(String type) {
        Map<String, String> configMap = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("imc_config", "key,value", new QFilter[] { new QFilter("type", "=", type) })) {
            // When two rows share a key, the one the query returns later wins; the query sets no
            // order.
            configMap.put(row.getString("key"), row.getString("value"));
        }
        return configMap;
    }
}
