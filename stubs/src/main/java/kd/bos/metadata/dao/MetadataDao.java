// Stand-in for the platform: reads form and entity design metadata from the design tables (t_meta_formdesign, t_meta_entitydesign).
package kd.bos.metadata.dao;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.form.DesignFormMeta;

/**
 * 设计元数据访问。表单与其实体共用 id 和编码，分别存于表单设计表和实体设计表。
 */
public class MetadataDao {

    private MetadataDao() {
    }

    /** 编码：先查表单设计表，再查实体设计表；都没有时为 null。 */
    public static String getNumberById(String id) {
        String number = queryOne("select fnumber from t_meta_formdesign where fid = ?", id);
        return number != null ? number : queryOne("select fnumber from t_meta_entitydesign where fid = ?", id);
    }

    /** 该类元数据中此编码的 id；没有时为 null。 */
    public static String getIdByNumber(String number, MetaCategory category) {
        return queryOne("select fid from " + table(category) + " where fnumber = ?", number);
    }

    /** 读取（经缓存）设计元数据：表单为 FormMetadata，实体为 EntityMetadata；不存在时为 null。 */
    public static Object readMeta(String id, MetaCategory category) {
        Class<?> designClass = category == MetaCategory.Form ? DesignFormMeta.class : DesignEntityMeta.class;
        return new MetadataReader<>(true).readMeta(id, OrmUtils.getDataEntityType(designClass), true);
    }

    private static String table(MetaCategory category) {
        return category == MetaCategory.Form ? "t_meta_formdesign" : "t_meta_entitydesign";
    }

    private static String queryOne(String sql, String param) {
        return DB.query(DBRoute.meta, sql, new Object[]{param}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
