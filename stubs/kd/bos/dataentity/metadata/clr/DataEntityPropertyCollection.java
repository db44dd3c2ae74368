// Stand-in for the host platform's property list (not the platform's code).
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public DataEntityPropertyCollection(Iterable<String> names) {
        names.forEach(name -> add(() -> name));
    }
}
