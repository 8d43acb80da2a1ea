// Stand-in for the platform: loads whole data entities (header, language texts, entries) of an entity and makes new ones.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * 业务数据服务。对象总是整体加载（selectProperties 只说明调用方要用的属性），"FromCache" 的方法同样从库中读取；
 * 基础资料属性在首次取值时加载被引用的对象。结果的 Map 以主键为键，按加载顺序排列。
 */
public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** 主键对应的对象；不存在时为 null。 */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        return first(BusinessDataReader.read(type, new QFilter[]{new QFilter(type.getPrimaryKey().getName(), "=", pk)}, null, 1));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    /** 满足条件的第一个对象；没有时为 null。 */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return first(BusinessDataReader.read(EntityMetadataCache.getDataEntityType(entityName), filters, null, 1));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return BusinessDataReader.read(EntityMetadataCache.getDataEntityType(entityName), filters, orderBy, 0)
                .toArray(new DynamicObject[0]);
    }

    /** 按给定主键的顺序排列；不存在的主键没有对应项。 */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, DynamicObject> loaded = new LinkedHashMap<>();
        for (DynamicObject obj : BusinessDataReader.read(type, new QFilter[]{new QFilter(type.getPrimaryKey().getName(), "in", pks)}, null, 0)) {
            loaded.put(String.valueOf(obj.getPkValue()), obj);
        }
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = loaded.get(String.valueOf(pk));
            if (obj != null) {
                result.put(obj.getPkValue(), obj);
            }
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, selectProperties, filters, orderBy)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    private static DynamicObject first(List<DynamicObject> objects) {
        return objects.isEmpty() ? null : objects.get(0);
    }
}
