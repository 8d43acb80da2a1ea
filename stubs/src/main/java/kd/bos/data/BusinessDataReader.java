// Stand-in for the platform: reads data entities of an entity type from the store (header row, language rows, entry rows).
package kd.bos.data;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;

/**
 * 业务数据读取：表头行按条件读取，多语言文本读自 &lt;表&gt;_l（fid、flocaleid），分录行读自分录表（按上级主键）。
 * 基础资料字段只读入被引用的主键，对象在首次取值时加载。
 */
public class BusinessDataReader {

    private BusinessDataReader() {
    }

    /** 满足全部条件（null 条件忽略）的对象，按 orderBy（如 "number asc,createtime desc"）排序，top 大于 0 时至多 top 个。 */
    public static List<DynamicObject> read(DynamicObjectType type, QFilter[] filters, String orderBy, int top) {
        List<Object> params = new ArrayList<>();
        String tail = " where " + where(type, filters, params) + orderBy(type, orderBy) + (top > 0 ? " limit " + top : "");
        return load(type, null, null, tail, params);
    }

    /** 全部条件同时成立的 SQL 条件；没有条件时为 "1 = 1"。 */
    static String where(DynamicObjectType type, QFilter[] filters, List<Object> params) {
        StringBuilder sql = new StringBuilder();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    sql.append(sql.length() == 0 ? "(" : " and (").append(filter.toSql(type, params)).append(')');
                }
            }
        }
        return sql.length() == 0 ? "1 = 1" : sql.toString();
    }

    /** 存在表中本行列上的属性（主键、字段、基础资料的 "_id" 属性），列名为属性的别名。 */
    static List<DynamicProperty> columns(DynamicObjectType type) {
        List<DynamicProperty> columns = new ArrayList<>();
        for (DynamicProperty property : type.getProperties()) {
            DynamicProperty column = property instanceof BasedataProp ? ((BasedataProp) property).getRefIdProp()
                    : property instanceof FieldProp && !(property instanceof MuliLangTextProp) ? property : null;
            if (column != null && StringUtils.isNotBlank(column.getAlias())) {
                columns.add(column);
            }
        }
        return columns;
    }

    /** 存在 &lt;表&gt;_l 中的多语言文本属性。 */
    static List<DynamicProperty> localeColumns(DynamicObjectType type) {
        List<DynamicProperty> columns = new ArrayList<>();
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof MuliLangTextProp && StringUtils.isNotBlank(property.getAlias())) {
                columns.add(property);
            }
        }
        return columns;
    }

    private static String orderBy(DynamicObjectType type, String orderBy) {
        if (StringUtils.isBlank(orderBy)) {
            return "";
        }
        StringBuilder sql = new StringBuilder();
        for (String item : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            DynamicProperty property = type.getProperty(words[0]);
            if (property == null) {
                throw new OrmException("实体" + type.getName() + "不存在排序属性" + words[0]);
            }
            sql.append(sql.length() == 0 ? " order by " : ",").append(property.getAlias());
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                sql.append(" desc");
            }
        }
        return sql.toString();
    }

    /** 读取类型的行；分录行（parents 不为 null）另读上级主键列并加入上级对象的分录集合。 */
    private static List<DynamicObject> load(DynamicObjectType type, EntryProp entry, Map<String, DynamicObject> parents,
            String tail, List<Object> params) {
        List<DynamicProperty> columns = columns(type);
        StringBuilder sql = new StringBuilder("select ");
        columns.forEach(column -> sql.append(column.getAlias()).append(','));
        sql.append(entry == null ? "1" : ((EntryType) type).getParentColumn()).append(" from ").append(type.getAlias()).append(tail);
        List<DynamicObject> objects = new ArrayList<>();
        // Every query here goes to DBRoute.basedata, whatever the entity, unlike the platform,
        // which reads through the database route of the entity's own app.
        DB.query(DBRoute.basedata, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                DynamicObject obj = new DynamicObject(type);
                for (int i = 0; i < columns.size(); i++) {
                    columns.get(i).setValue(obj, value(rs, i + 1));
                }
                if (entry != null) {
                    DynamicObject parent = parents.get(String.valueOf(value(rs, columns.size() + 1)));
                    ((DynamicObjectCollection) entry.getValue(parent)).add(obj);
                }
                objects.add(obj);
            }
            return null;
        });
        if (objects.isEmpty()) {
            return objects;
        }
        Map<String, DynamicObject> byPk = new LinkedHashMap<>();
        objects.forEach(obj -> byPk.put(String.valueOf(obj.getPkValue()), obj));
        String in = " in (" + String.join(",", Collections.nCopies(byPk.size(), "?")) + ")";
        List<Object> pks = new ArrayList<>();
        objects.forEach(obj -> pks.add(obj.getPkValue()));
        loadLocale(type, byPk, in, pks);
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                EntryType entryType = ((EntryProp) property).getItemType();
                load(entryType, (EntryProp) property, byPk, " where " + entryType.getParentColumn() + in + " order by "
                        + entryType.getPrimaryKey().getAlias(), pks);
            }
        }
        return objects;
    }

    private static void loadLocale(DynamicObjectType type, Map<String, DynamicObject> byPk, String in, List<Object> pks) {
        List<DynamicProperty> columns = localeColumns(type);
        if (columns.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("select fid,flocaleid");
        columns.forEach(column -> sql.append(',').append(column.getAlias()));
        sql.append(" from ").append(type.getAlias()).append("_l where fid").append(in);
        DB.query(DBRoute.basedata, sql.toString(), pks.toArray(), rs -> {
            while (rs.next()) {
                DynamicObject obj = byPk.get(rs.getString(1));
                for (int i = 0; i < columns.size(); i++) {
                    ((OrmLocaleValue) columns.get(i).getValue(obj)).setItem(rs.getString(2), rs.getString(i + 3));
                }
            }
            return null;
        });
    }

    /** 列值：大文本为字符串，二进制为字节数组，时间为 java.util.Date。 */
    private static Object value(ResultSet rs, int index) throws SQLException {
        Object value = rs.getObject(index);
        if (value instanceof Clob) {
            return rs.getString(index);
        }
        if (value instanceof Blob) {
            return rs.getBytes(index);
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }
}
