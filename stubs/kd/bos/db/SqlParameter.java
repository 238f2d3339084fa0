// Stand-in for the host platform's SQL parameter: name, java.sql.Types code and value, bound by position.
package kd.bos.db;

public class SqlParameter {
    final String name;
    final int type;
    final Object value;

    public SqlParameter(String name, int type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }
}
