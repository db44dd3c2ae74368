// Stand-in for the host platform's query service (not the platform's code): rows holding only the selected fields.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        // Only the entity's own fields can be selected here; the platform also accepts entry paths
        // such as entry.field.
        DynamicObjectType type = new DynamicObjectType(entityName, Arrays.asList(selectFields.trim().split("\\s*,\\s*")));
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (DynamicObject row : BusinessDataServiceHelper.load(entityName, selectFields, filters)) {
            type.getFields().forEach(row.getDataEntityType()::checkProperty);
            result.add(row.copy(type));
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
