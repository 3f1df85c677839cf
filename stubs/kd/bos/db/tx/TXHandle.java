// Stand-in for the kd.bos platform: a transaction on its own connection, held for the current thread.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;

public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();
    private final Connection conn;
    private boolean rollback;

    TXHandle() {
        try {
            conn = DB.open();
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
        CURRENT.set(this);
    }

    public static TXHandle current() {
        return CURRENT.get();
    }

    public Connection getConnection() {
        return conn;
    }

    public void markRollback() {
        rollback = true;
    }

    // Commits, or rolls back when a statement in the transaction failed.
    @Override
    public void close() {
        CURRENT.remove();
        try (Connection c = conn) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
