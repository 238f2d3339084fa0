// Stand-in for the host platform's filter condition: rows of field path (e.g. "billno",
// "supplier.name", "entryentity.qty"), operator (=, !=, >, >=, <, <=, in) and value, each joined
// to the rows before it by "and" or "or" (and binds tighter).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    final List<Object[]> rows = new ArrayList<>();

    public FilterCondition add(String logic, String fieldName, String compareType, Object value) {
        rows.add(new Object[]{logic, fieldName, compareType, value});
        return this;
    }
}
