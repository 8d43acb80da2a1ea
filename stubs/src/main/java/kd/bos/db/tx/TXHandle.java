// Stand-in for the platform: a handle on the thread's transaction; closing it ends its part.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 事务句柄。开启事务的句柄关闭时提交（或在标记回滚后回滚）并释放连接；
 * 加入已有事务的句柄关闭时只结束自己的部分，标记回滚作用于整个事务。
 */
public final class TXHandle implements AutoCloseable {

    private final Connection connection;
    private final TXHandle owner;
    private boolean rollbackOnly;
    private boolean closed;

    /** 开启新事务。 */
    TXHandle(Connection connection) {
        this.connection = connection;
        this.owner = null;
    }

    /** 加入 owner 开启的事务。 */
    TXHandle(TXHandle owner) {
        this.connection = owner.connection;
        this.owner = owner;
    }

    Connection connection() {
        return connection;
    }

    public void markRollback() {
        if (owner != null) {
            owner.markRollback();
        } else {
            rollbackOnly = true;
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (owner != null) {
            return;
        }
        TX.ended(this);
        try {
            if (rollbackOnly) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        } finally {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // the transaction has already ended; nothing left to release
            }
        }
    }
}
