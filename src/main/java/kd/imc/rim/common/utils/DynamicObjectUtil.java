/*
 * Turns DynamicObject data into plain Java values: one method copies every property of a record
 * into a map keyed by property name, the other renders a single field value as text, with dates in
 * a caller-given pattern.
 */
package kd.imc.rim.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectUtil {

    /** Property name to value, for every property of the object's type. */
    public static Map<String, Object> dynamicObject2Map(DynamicObject obj) {
        Map<String, Object> map = new HashMap<>();
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            // Every property of the type gets a key, including those whose value is null.
            map.put(property.getName(), obj.get(property.getName()));
        }
        return map;
    }

    /** A Date in the pattern, null as "", anything else its toString(). */
    public static String fieldToString(Object value, String pattern) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            // A new SimpleDateFormat is made on each call because that class is not thread-safe;
            // the pattern "yyyy-MM-dd" prints a date as four-digit year, month and day.
            return new SimpleDateFormat(pattern).format((Date) value);
        }
        return value.toString();
    }
}
