// Stand-in for the platform: builds design metadata objects from a design table row (columns and the fdata JSON).
package kd.bos.metadata.dao;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

/**
 * 设计元数据读取器。行来自设计实体类型的表（t_meta_formdesign 得到 FormMetadata，其他得到 EntityMetadata），
 * fdata 为 JSON：{"items":[{"type":"ReportFilterAp","key":"...","items":[{"type":"FieldAp","key":"..."}]}]}，
 * type 为元素类的简单名，其余属性按 setter 赋值，容器的子元素在 items 中。
 *
 * @param <T> FormMetadata 或 EntityMetadata
 */
public class MetadataReader<T> {

    private static final List<String> PACKAGES = Arrays.asList("kd.bos.metadata.form.", "kd.bos.metadata.form.control.",
            "kd.bos.metadata.form.container.", "kd.bos.metadata.report.", "kd.bos.metadata.entity.commonfield.",
            "kd.bos.metadata.entity.businessfield.", "kd.bos.metadata.entity.");

    /** 表名 + id → { 编码, 元数据 }。 */
    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    private final boolean useCache;

    /** useCache 为 true 时先取缓存，读到的结果放入缓存。 */
    public MetadataReader(boolean useCache) {
        this.useCache = useCache;
    }

    /**
     * 读取 id 的设计元数据；withItems 为 false 时只读列（模型类型、应用），不解析元素。没有该行时为 null。
     */
    @SuppressWarnings("unchecked")
    public T readMeta(String id, IDataEntityType designType, boolean withItems) {
        String table = designType.getAlias();
        String cacheKey = table + "|" + id + "|" + withItems;
        Object[] cached = useCache ? CACHE.get(cacheKey) : null;
        if (cached == null) {
            cached = DB.query(DBRoute.meta, "select fnumber, fmodeltype, fbizappid, fdata from " + table + " where fid = ?",
                    new Object[]{id}, rs -> rs.next() ? new Object[]{rs.getString(1),
                            build(table, rs.getString(2), rs.getString(3), withItems ? rs.getString(4) : null)} : null);
            if (cached == null) {
                return null;
            }
            if (useCache) {
                CACHE.put(cacheKey, cached);
            }
        }
        return (T) cached[1];
    }

    static void removeCache(String[] numbers) {
        List<String> list = Arrays.asList(numbers);
        CACHE.values().removeIf(entry -> list.contains(entry[0]));
    }

    private static Object build(String table, String modelType, String bizappId, String data) {
        JSONArray items = data == null || data.isBlank() ? null : JSON.parseObject(data).getJSONArray("items");
        if ("t_meta_formdesign".equalsIgnoreCase(table)) {
            FormMetadata form = new FormMetadata();
            form.setBizappId(bizappId);
            addItems(form.getItems(), items);
            return form;
        }
        EntityMetadata entity = new EntityMetadata();
        entity.setModelType(modelType);
        addItems(entity.getItems(), items);
        return entity;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addItems(List list, JSONArray items) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = (JSONObject) items.getJSONObject(i).clone();
            String type = (String) item.remove("type");
            JSONArray children = (JSONArray) item.remove("items");
            Object element = item.toJavaObject(elementClass(type));
            if (element instanceof ContainerAp) {
                addItems(((ContainerAp<?>) element).getItems(), children);
            }
            list.add(element);
        }
    }

    private static Class<?> elementClass(String type) {
        for (String pkg : PACKAGES) {
            try {
                Class<?> cls = Class.forName(pkg + type);
                if (ControlAp.class.isAssignableFrom(cls) || EntityItem.class.isAssignableFrom(cls)) {
                    return cls;
                }
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new KDBizException("unknown design metadata element: " + type);
    }
}
