// Stand-in for the host platform's entity type (not the platform's code): fields and entries read from the
// project's metadata file rim_entities.properties ("entity=field,..." and "entity.entry=field,...").
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private static final Properties METADATA = new Properties();

    static {
        // In this stub, entity types come from the rim_entities.properties file on the classpath,
        // unlike the platform, which builds them from its own entity metadata.
        try (InputStream in = DynamicObjectType.class.getResourceAsStream("/rim_entities.properties")) {
            METADATA.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private final String name;
    private final List<String> fields;
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name, List<String> fields) {
        this.name = name;
        this.fields = fields;
    }

    public static DynamicObjectType of(String entityName) {
        String fields = METADATA.getProperty(entityName);
        if (fields == null) {
            throw new IllegalArgumentException("unknown entity " + entityName);
        }
        DynamicObjectType type = new DynamicObjectType(entityName, Arrays.asList(fields.split(",")));
        for (String key : METADATA.stringPropertyNames()) {
            if (key.startsWith(entityName + ".")) {
                type.entries.put(key.substring(entityName.length() + 1), of(key));
            }
        }
        return type;
    }

    public String getName() {
        return name;
    }

    public List<String> getFields() {
        return fields;
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }

    public DataEntityPropertyCollection getProperties() {
        List<String> names = new ArrayList<>(fields);
        names.addAll(entries.keySet());
        return new DataEntityPropertyCollection(names);
    }

    /** Returns name when this type has that property, as the platform does; throws otherwise. */
    public String checkProperty(String property) {
        if (!fields.contains(property) && !entries.containsKey(property)) {
            throw new IllegalArgumentException(name + " has no property " + property);
        }
        return property;
    }
}
