// Stand-in for the platform: a filter (property, comparison, value), optionally or-ed with others; becomes SQL with parameters.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

/**
 * 过滤条件。属性名不区分大小写；"基础资料.属性" 经被引用实体过滤，"基础资料.id" 即字段本身；
 * 多语言文本在 &lt;表&gt;_l 中按任一语言比较。比较符：=、!=、&lt;&gt;、like、in、not in、is null、is not null。
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** 依次以 or 连接的条件。 */
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** 与 filter 任一成立；改变并返回本条件。 */
    public QFilter or(QFilter filter) {
        nests.add(filter);
        return this;
    }

    /** 实体类型所在表上的 SQL 条件，值依次加入 params。 */
    public String toSql(DynamicObjectType type, List<Object> params) {
        String sql = condition(type, property, params);
        for (QFilter nest : nests) {
            sql = "(" + sql + ") or (" + nest.toSql(type, params) + ")";
        }
        return sql;
    }

    private String condition(DynamicObjectType type, String path, List<Object> params) {
        int dot = path.indexOf('.');
        DynamicProperty prop = type.getProperty(dot < 0 ? path : path.substring(0, dot));
        if (prop == null) {
            throw new OrmException("实体" + type.getName() + "不存在属性" + path);
        }
        if (dot > 0) {
            String rest = path.substring(dot + 1);
            if ("id".equalsIgnoreCase(rest)) {
                return compare(prop.getAlias(), params);
            }
            MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId());
            return prop.getAlias() + " in (select " + ref.getPrimaryKey().getAlias() + " from " + ref.getAlias() + " where "
                    + condition(ref, rest, params) + ")";
        }
        if (prop instanceof MuliLangTextProp) {
            return type.getPrimaryKey().getAlias() + " in (select fid from " + type.getAlias() + "_l where " + compare(prop.getAlias(), params) + ")";
        }
        return compare(prop.getAlias(), params);
    }

    private String compare(String column, List<Object> params) {
        String op = cp.trim().toLowerCase(Locale.ROOT);
        switch (op) {
            case "is null":
            case "is not null":
                return column + " " + op;
            case "in":
            case "not in":
                // the values of in: a collection or an array
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                if (values.isEmpty()) {
                    return "in".equals(op) ? "1 = 0" : "1 = 1";
                }
                values.forEach(v -> params.add(BusinessDataWriter.toDbValue(v)));
                return column + " " + op + " (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
            case "=":
            case "!=":
            case "<>":
            case "like":
                params.add(BusinessDataWriter.toDbValue(value));
                return column + " " + op + " ?";
            // Other comparisons, such as > or >=, end here with an OrmException in this stub,
            // unlike the platform's QFilter, which accepts them.
            default:
                throw new OrmException("不支持的比较符：" + cp);
        }
    }
}
