package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the platform's DB: runs SQL through JDBC on an in-memory H2 database, one per route
 * key; each statement commits by itself.
 */
public class DB {

    /**
     * The host's way in, to lay out and read the tables.
     */
    public static Connection getConnection(DBRoute route) throws SQLException {
        return DriverManager.getConnection("jdbc:h2:mem:" + route.routeKey() + ";DB_CLOSE_DELAY=-1");
    }

    public static boolean execute(DBRoute route, String sql) {
        try (Connection connection = getConnection(route); Statement statement = connection.createStatement()) {
            return statement.execute(sql);
        } catch (SQLException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }
}
