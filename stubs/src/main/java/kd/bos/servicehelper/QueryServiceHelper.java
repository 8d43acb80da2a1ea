// Stand-in for the platform: queries that return plain rows whose properties are the selected field expressions.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * 查询服务。每行的属性名就是所选的字段表达式（如 "printtplid.number"，不区分大小写）；
 * 基础资料字段取被引用的主键，多语言文本取当前语言的文本。
 */
public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !BusinessDataReader.read(EntityMetadataCache.getDataEntityType(entityName), filters, null, 1).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        return exists(entityName, new QFilter[]{new QFilter(type.getPrimaryKey().getName(), "=", pk)});
    }

    /** 第一行；没有数据时为 null。 */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, 0);
    }

    /** top 大于 0 时至多 top 行。 */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> objects = BusinessDataReader.read(EntityMetadataCache.getDataEntityType(entityName), filters, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String field : selectFields.split(",")) {
            if (!field.isBlank() && rowType.getProperty(field.trim()) == null) {
                rowType.registerProperty(new DynamicSimpleProperty(field.trim(), Object.class));
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : objects) {
            DynamicObject row = rows.addNew();
            rowType.getProperties().forEach(field -> {
                // a basedata field gives the referenced pk without loading the referenced object
                Object value = obj.containsProperty(field.getName() + "_id") ? obj.get(field.getName() + "_id") : obj.get(field.getName());
                if (value instanceof DataEntityBase) {
                    value = ((DataEntityBase) value).getPkValue();
                } else if (value instanceof ILocaleString) {
                    value = ((ILocaleString) value).getLocaleValue();
                }
                field.setValue(row, value);
            });
        }
        return rows;
    }
}
