// Stand-in for the host platform's property metadata (not the platform's code).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
