// 平台类 kd.bos.db.DB 的替身（stand-in）：经 JDBC 交给 H2 数据库（MODE=PostgreSQL），
// URL 取系统属性 kd.db.url，默认内存库；首次使用时按 schema 文件建表。
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class DB {

    private static final String URL =
            System.getProperty("kd.db.url", "jdbc:h2:mem:kd;MODE=PostgreSQL;DB_CLOSE_DELAY=-1");

    private static final String[] SCHEMAS = {"/license_gray.sql", "/gray_blacklist.sql"};

    /** 当前线程打开的事务连接，由 TX 替身设置 */
    public static final ThreadLocal<Connection> TX_CONNECTION = new ThreadLocal<>();

    private static boolean created;

    public interface ResultSetHandler<T> {
        T handle(ResultSet resultSet) throws SQLException;
    }

    private interface StatementWork<T> {
        T run(PreparedStatement statement) throws SQLException;
    }

    /**
     * All three public methods ignore the route and use the single database at URL, whereas the
     * platform's DB sends each route to its own database.
     */
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return execute(sql, statement -> {
            bind(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                return handler.handle(resultSet);
            }
        });
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        execute(sql, statement -> {
            for (Object[] param : params) {
                bind(statement, param);
                statement.addBatch();
            }
            return statement.executeBatch();
        });
    }

    /** 打开新连接；首次打开时建表 */
    public static synchronized Connection open() throws SQLException {
        Connection connection = DriverManager.getConnection(URL);
        if (!created) {
            for (String schema : SCHEMAS) {
                connection.createStatement().execute("runscript from 'classpath:" + schema + "'");
            }
            created = true;
        }
        return connection;
    }

    private static <T> T execute(String sql, StatementWork<T> work) {
        Connection transaction = TX_CONNECTION.get();
        try {
            Connection connection = transaction != null ? transaction : open();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                return work.run(statement);
            } finally {
                if (transaction == null) {
                    connection.close();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }
}
