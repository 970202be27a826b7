// 平台类 kd.bos.db.tx.TXHandle 的替身（stand-in）：打开期间本线程的 DB 调用都用它的连接；
// close() 提交，markRollback() 之后则回滚。
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    private final Connection suspended = DB.TX_CONNECTION.get();

    private final Connection connection;

    private boolean rollback;

    TXHandle() {
        try {
            connection = DB.open();
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        DB.TX_CONNECTION.set(connection);
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            DB.TX_CONNECTION.set(suspended);
        }
    }
}
