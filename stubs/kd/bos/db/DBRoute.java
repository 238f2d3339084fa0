// Stand-in for the host platform's database routes; every route reaches the one H2 database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute();
}
