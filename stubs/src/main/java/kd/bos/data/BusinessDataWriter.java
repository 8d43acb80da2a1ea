// Stand-in for the platform: writes and deletes data entities in the store (header row, language rows, entry rows).
package kd.bos.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * 业务数据写入。保存：主键为空时生成（long 或文本），已存在的行更新、否则插入；多语言文本与分录行整体重写。
 * 删除：连同多语言行和分录行。每次调用在一个事务内完成。
 */
public class BusinessDataWriter {

    private BusinessDataWriter() {
    }

    /** 保存对象，返回这些对象。 */
    public static Object[] save(DynamicObject[] objects) {
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject obj : objects) {
                    save(obj, null, null);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return objects;
    }

    /** 删除实体中满足全部条件的数据，返回删除的行数。 */
    public static int delete(String entityName, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        List<Object> params = new ArrayList<>();
        String where = BusinessDataReader.where(type, filters, params);
        return delete(type, where, params.toArray());
    }

    /** 按主键删除，返回删除的行数。 */
    public static int delete(IDataEntityType type, Object[] pks) {
        if (pks == null || pks.length == 0) {
            return 0;
        }
        return delete((DynamicObjectType) type, type.getPrimaryKey().getAlias() + in(pks.length), pks);
    }

    /** 写入库中的值：引用对象为其主键，多语言文本为当前语言的文本，布尔为 "1"/"0"。 */
    public static Object toDbValue(Object value) {
        if (value instanceof DataEntityBase) {
            return ((DataEntityBase) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value;
    }

    private static String in(int count) {
        return " in " + marks(count);
    }

    private static String marks(int count) {
        return "(" + String.join(",", Collections.nCopies(count, "?")) + ")";
    }

    private static int delete(DynamicObjectType type, String where, Object[] params) {
        try (TXHandle tx = TX.required()) {
            try {
                return deleteRows(type, where, params);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static int deleteRows(DynamicObjectType type, String where, Object[] params) {
        String pks = "select " + type.getPrimaryKey().getAlias() + " from " + type.getAlias() + " where " + where;
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                EntryType entry = ((EntryProp) property).getItemType();
                deleteRows(entry, entry.getParentColumn() + " in (" + pks + ")", params);
            }
        }
        if (!BusinessDataReader.localeColumns(type).isEmpty()) {
            DB.update(DBRoute.basedata, "delete from " + type.getAlias() + "_l where fid in (" + pks + ")", params);
        }
        return DB.update(DBRoute.basedata, "delete from " + type.getAlias() + " where " + where, params);
    }

    /**
     * Every statement in this stub goes to DBRoute.basedata whatever the entity, while the
     * platform sends each entity's reads and writes through that entity's own database route key.
     */
    private static void save(DynamicObject obj, String parentColumn, Object parentPk) {
        DynamicObjectType type = obj.getDynamicObjectType();
        String table = type.getAlias();
        String pkColumn = type.getPrimaryKey().getAlias();
        Object pk = obj.getPkValue();
        boolean exists = false;
        if (DynamicComplexProperty.isEmptyPk(pk)) {
            pk = type.getPrimaryKey().getPropertyType() == String.class ? DB.genStringId(table) : (Object) DB.genLongId(table);
            type.getPrimaryKey().setValue(obj, pk);
        } else {
            exists = DB.query(DBRoute.basedata, "select 1 from " + table + " where " + pkColumn + " = ?", new Object[]{pk},
                    rs -> rs.next());
        }
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (DynamicProperty column : BusinessDataReader.columns(type)) {
            names.add(column.getAlias());
            values.add(toDbValue(column.getValue(obj)));
        }
        if (parentColumn != null) {
            names.add(parentColumn);
            values.add(parentPk);
        }
        if (exists) {
            values.add(pk);
            DB.update(DBRoute.basedata, "update " + table + " set " + String.join(" = ?,", names) + " = ? where " + pkColumn + " = ?",
                    values.toArray());
        } else {
            DB.update(DBRoute.basedata, "insert into " + table + "(" + String.join(",", names) + ") values" + marks(names.size()),
                    values.toArray());
        }
        saveLocale(obj, pk);
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                EntryType entry = ((EntryProp) property).getItemType();
                deleteRows(entry, entry.getParentColumn() + " = ?", new Object[]{pk});
                for (DynamicObject row : (DynamicObjectCollection) property.getValue(obj)) {
                    save(row, entry.getParentColumn(), pk);
                }
            }
        }
    }

    /** 多语言文本：删除原有语言行，每种语言写一行（fpkid, fid, flocaleid, 各文本列）。 */
    private static void saveLocale(DynamicObject obj, Object pk) {
        List<DynamicProperty> columns = BusinessDataReader.localeColumns(obj.getDynamicObjectType());
        if (columns.isEmpty()) {
            return;
        }
        String table = obj.getDynamicObjectType().getAlias() + "_l";
        DB.update(DBRoute.basedata, "delete from " + table + " where fid = ?", pk);
        Set<String> langs = new LinkedHashSet<>();
        columns.forEach(column -> langs.addAll(((ILocaleString) column.getValue(obj)).keySet()));
        StringBuilder sql = new StringBuilder("insert into ").append(table).append("(fpkid,fid,flocaleid");
        columns.forEach(column -> sql.append(',').append(column.getAlias()));
        sql.append(") values").append(marks(columns.size() + 3));
        for (String lang : langs) {
            List<Object> values = new ArrayList<>();
            values.add(DB.genStringId(table));
            values.add(pk);
            values.add(lang);
            columns.forEach(column -> values.add(((ILocaleString) column.getValue(obj)).getItem(lang)));
            DB.update(DBRoute.basedata, sql.toString(), values.toArray());
        }
    }
}
