// Stand-in for the platform: a named SQL parameter (java.sql.Types code and value) for DB calls.
package kd.bos.db;

/**
 * DB 调用的 SQL 参数，与 kd.bos.dataentity.SqlParameter 同形，DB 对两者同样绑定。
 */
public class SqlParameter extends kd.bos.dataentity.SqlParameter {

    private static final long serialVersionUID = 1L;

    public SqlParameter(String name, int sqlType, Object value) {
        super(name, sqlType, value);
    }
}
