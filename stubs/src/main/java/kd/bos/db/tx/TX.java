// Stand-in for the platform: thread-bound transactions over the DB stand-in's store.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 事务。每个线程有一个事务栈，栈顶事务的连接供 DB 在本线程执行的语句使用。
 */
public final class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** 加入本线程已开启的事务，没有则开启一个。 */
    public static TXHandle required() {
        TXHandle current = OPEN.get().peek();
        return current == null ? begin() : new TXHandle(current);
    }

    /** 挂起本线程的事务（如有），在新连接上开启一个事务，关闭后恢复原事务。 */
    public static TXHandle requiresNew() {
        return begin();
    }

    /** 本线程当前事务的连接；没有开启的事务时为 null。 */
    public static Connection currentConnection() {
        TXHandle current = OPEN.get().peek();
        return current == null ? null : current.connection();
    }

    private static TXHandle begin() {
        Connection connection = DB.openConnection();
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // the connection is dropped anyway
            }
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
        TXHandle handle = new TXHandle(connection);
        OPEN.get().push(handle);
        return handle;
    }

    static void ended(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
