// Stand-in for the host platform's database access: runs SQL on an in-memory H2 database created
// from the schema script db/schema.sql (stubs/). execute lets a test or the example seed rows.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DB {
    private static final String URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1";

    static {
        try (InputStream in = DB.class.getResourceAsStream("/db/schema.sql");
             Connection con = DriverManager.getConnection(URL); Statement st = con.createStatement()) {
            st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The route is ignored: every query and update runs on the one in-memory H2 database, whereas
     * the platform picks the database by route.
     */
    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        try (Connection con = DriverManager.getConnection(URL); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i].value, params[i].type);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int execute(DBRoute route, String sql, Object... params) {
        try (Connection con = DriverManager.getConnection(URL); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
