// Stand-in for the host platform's custom-parameter query: the parameter numbers to read (none: all).
package kd.bos.entity.param;

import java.util.HashSet;
import java.util.Set;

public class CustomParam {
    private final Set<String> searchKeySet = new HashSet<>();

    public CustomParam() {
    }

    public CustomParam(Set<String> searchKeys) {
        searchKeySet.addAll(searchKeys);
    }

    public Set<String> getSearchKeySet() {
        return searchKeySet;
    }
}
