// Stand-in for the host platform's SQL parameter: a java.sql.Types code and value, bound by position
// (the name is not needed for that).
package kd.bos.db;

public class SqlParameter {
    final int type;
    final Object value;

    public SqlParameter(String name, int type, Object value) {
        this.type = type;
        this.value = value;
    }
}
