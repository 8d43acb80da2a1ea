// Stand-in for the platform: runs SQL on one in-memory H2 database shared by every route.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 数据库访问。所有路由共用一个 H2 内存库，首次使用时执行类路径上每个 db/schema.sql 建表。
 * 在本线程的事务（TX）内，语句使用事务的连接；否则每条语句在自动提交的新连接上执行。
 * 参数可以是普通值、kd.bos.db.SqlParameter 或 kd.bos.dataentity.SqlParameter。
 */
public final class DB {

    private static final String URL = "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1";
    private static final String SCHEMA = "db/schema.sql";
    private static final String DUPLICATE_KEY_STATE = "23505";
    private static final int DUPLICATE_KEY_CODE = 23505;

    /** 生成的 id 从 int 范围之外开始，逐个递增。 */
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000L);

    private static volatile boolean created;

    private DB() {
    }

    public static boolean execute(DBRoute route, String sql, Object... params) {
        return run(sql, connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                bind(ps, params);
                return ps.execute();
            }
        });
    }

    public static boolean execute(DBRoute route, String sql, SqlParameter[] params) {
        return execute(route, sql, (Object[]) params);
    }

    public static int update(DBRoute route, String sql, Object... params) {
        return run(sql, connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    /** 同一语句按每行参数批量执行，返回每行的更新数。 */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(sql, connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sqlBuilder, ResultSetHandler<T> handler) {
        return query(route, sqlBuilder.getSql(), sqlBuilder.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static long genLongId(String table) {
        return IDS.incrementAndGet();
    }

    public static String genStringId(String table) {
        return String.valueOf(genLongId(table));
    }

    /** 新开一个到库的连接（首次使用时建表），由调用方关闭；TX 用它开启事务。 */
    public static Connection openConnection() {
        try {
            createSchema();
            return DriverManager.getConnection(URL);
        } catch (SQLException e) {
            throw translate(e);
        }
    }

    private interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    private static <T> T run(String sql, Work<T> work) {
        Connection txConnection = TX.currentConnection();
        try {
            if (txConnection != null) {
                return work.run(txConnection);
            }
            try (Connection connection = openConnection()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw translate(e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage() + " SQL: " + sql);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            int sqlType = Types.NULL;
            if (value instanceof kd.bos.dataentity.SqlParameter) {
                kd.bos.dataentity.SqlParameter parameter = (kd.bos.dataentity.SqlParameter) value;
                sqlType = parameter.getSqlType();
                value = parameter.getValue();
            }
            if (value == null) {
                ps.setNull(i + 1, sqlType);
            } else if (value instanceof java.util.Date && !(value instanceof java.sql.Date)
                    && !(value instanceof java.sql.Time) && !(value instanceof Timestamp)) {
                ps.setTimestamp(i + 1, new Timestamp(((java.util.Date) value).getTime()));
            } else {
                ps.setObject(i + 1, value);
            }
        }
    }

    private static KDException translate(SQLException e) {
        for (SQLException s = e; s != null; s = s.getNextException()) {
            if (DUPLICATE_KEY_CODE == s.getErrorCode() || DUPLICATE_KEY_STATE.equals(s.getSQLState())) {
                return new KDException(e, BosErrorCode.sQLDuplicateKey, s.getMessage());
            }
        }
        return new KDException(e, BosErrorCode.sQL, e.getMessage());
    }

    private static synchronized void createSchema() throws SQLException {
        if (created) {
            return;
        }
        try (Connection connection = DriverManager.getConnection(URL); Statement statement = connection.createStatement()) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> schemas = (loader != null ? loader : DB.class.getClassLoader()).getResources(SCHEMA);
            while (schemas.hasMoreElements()) {
                URL schema = schemas.nextElement();
                for (String sql : statements(schema)) {
                    try {
                        statement.execute(sql);
                    } catch (SQLException e) {
                        throw new SQLException(schema + ": " + e.getMessage() + " SQL: " + sql, e.getSQLState(), e.getErrorCode(), e);
                    }
                }
            }
        } catch (IOException e) {
            throw new SQLException("cannot read " + SCHEMA + ": " + e.getMessage(), e);
        }
        created = true;
    }

    /** 去掉以 -- 开头的注释行，按 ';' 切分出语句。 */
    private static List<String> statements(URL schema) throws IOException {
        String text;
        try (InputStream in = schema.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        StringBuilder body = new StringBuilder();
        for (String line : text.split("\\R")) {
            if (!line.trim().startsWith("--")) {
                body.append(line).append('\n');
            }
        }
        List<String> result = new ArrayList<>();
        for (String sql : body.toString().split(";")) {
            if (!sql.isBlank()) {
                result.add(sql.trim());
            }
        }
        return result;
    }
}
