// Stand-in for the host platform's query filter (not the platform's code): "=" on one property.
package kd.bos.orm.query;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final Object value;

    /**
     * cp is ignored: any operator tests equality, unlike the platform's QFilter.
     */
    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.value = value;
    }

    /** Equal values match, and so do values of other types with the same text (a Long id and its String). */
    public boolean matches(DynamicObject row) {
        Object actual = row.get(property);
        return Objects.equals(actual, value) || actual != null && value != null && actual.toString().equals(value.toString());
    }
}
