// Stand-in for the host platform's data service (not the platform's code): one in-memory store for the process,
// which hands out copies so that an unsaved change never reaches it.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** Entity name to its rows by the text of their id; SaveServiceHelper and DeleteServiceHelper write it. */
    public static final Map<String, Map<String, DynamicObject>> STORE = new ConcurrentHashMap<>();

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(DynamicObjectType.of(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject row = rows(entityName).get(String.valueOf(pk));
        return row == null ? null : row.copy(row.getDataEntityType());
    }

    /** Copies of the rows that match every filter, in the order they were first saved. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows(entityName).values()) {
            boolean match = true;
            for (QFilter filter : filters) {
                match &= filter.matches(row);
            }
            if (match) {
                result.add(row.copy(row.getDataEntityType()));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static Map<String, DynamicObject> rows(String entityName) {
        return STORE.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }
}
