// Stand-in for the host platform's save operation (not the platform's code): stores a copy of each object,
// giving a new one a generated long id.
package kd.bos.servicehelper.operation;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            if (object.get("id") == null) {
                object.set("id", IDS.incrementAndGet());
            }
            BusinessDataServiceHelper.rows(object.getDataEntityType().getName())
                    .put(object.getString("id"), object.copy(object.getDataEntityType()));
        }
        return objects;
    }
}
