// Stand-in for the platform: a named SQL parameter with its java.sql.Types code and value.
package kd.bos.dataentity;

import java.io.Serializable;

/**
 * SQL 参数：名称、java.sql.Types 类型码和值。
 */
public class SqlParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int sqlType;
    private Object value;

    public SqlParameter(String name, int sqlType, Object value) {
        this.name = name;
        this.sqlType = sqlType;
        this.value = value;
    }

    /** java.sql.Types 类型码，绑定 null 值时使用。 */
    public int getSqlType() {
        return sqlType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** 参数值的文本，错误信息中直接输出参数时显示其值。 */
    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
