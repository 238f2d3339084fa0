// Stand-in for the host platform's filter field: the variable a condition row uses and the full
// property path it reads on the bill.
package kd.bos.entity.filter;

public class FilterField {
    private final String fullFieldName;

    FilterField(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }
}
