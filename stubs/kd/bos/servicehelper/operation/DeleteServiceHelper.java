// Stand-in for the host platform's delete operation (not the platform's code).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, "id", filters);
        for (DynamicObject row : rows) {
            // Rows leave the in-memory store here, unlike the platform's database delete.
            BusinessDataServiceHelper.rows(entityName).remove(row.getString("id"));
        }
        return rows.length;
    }
}
