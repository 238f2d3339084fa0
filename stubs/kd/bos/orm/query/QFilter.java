// Stand-in for the host platform's query filter: property (dotted paths follow references),
// operator (=, !=, in, not in, is not null) and value, joined by and/or; evaluated on stored rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter or(QFilter filter) {
        ors.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static boolean matchAll(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.match(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean match(DynamicObject row) {
        boolean matched = matchSelf(row);
        for (QFilter and : ands) {
            matched = matched && and.match(row);
        }
        for (QFilter or : ors) {
            matched = matched || or.match(row);
        }
        return matched;
    }

    private boolean matchSelf(DynamicObject row) {
        Object actual = property == null ? null : valueOf(row, property);
        switch (cp.trim().toLowerCase()) {
            case "=":
                return same(actual, value);
            case "!=":
                return !same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            case "is not null":
                return actual != null;
            // Other operators, such as ">" or "like", throw here, while the platform's QFilter
            // accepts them.
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value == null ? List.of() : List.of(value);
    }

    /** The value at a property path; "ref.name" reads name on the referenced row. */
    public static Object valueOf(DynamicObject row, String path) {
        Object current = row;
        String[] parts = path.trim().split("\\.");
        for (int i = 0; i < parts.length; i++) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            DynamicObject object = (DynamicObject) current;
            boolean lastRef = i == parts.length - 1 && object.getDataEntityType() != null
                    && object.getDataEntityType().getRefEntity(parts[i]) != null;
            current = object.get(lastRef ? parts[i] + "_id" : parts[i]);
        }
        return current;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }
}
