// Stand-in for the host platform's data object (not the platform's code): the values of its type's properties.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        type.getEntries().forEach((name, entryType) -> values.put(name, new DynamicObjectCollection(entryType)));
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        return values.get(type.checkProperty(name));
    }

    public void set(String name, Object value) {
        values.put(type.checkProperty(name), value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /** A deep copy, entry rows included; with type, only that type's properties. */
    public DynamicObject copy(DynamicObjectType copyType) {
        DynamicObject copy = new DynamicObject(copyType);
        for (String name : copyType.getFields()) {
            copy.values.put(name, values.get(name));
        }
        copyType.getEntries().keySet().forEach(name -> {
            for (DynamicObject row : (DynamicObjectCollection) values.get(name)) {
                ((DynamicObjectCollection) copy.values.get(name)).add(row.copy(row.type));
            }
        });
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
