// Stand-in for the host platform's built filter: the filter fields by variable name.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterObject {
    final Map<String, FilterField> fields = new LinkedHashMap<>();

    public Map<String, FilterField> getAllFilterFields() {
        return fields;
    }
}
