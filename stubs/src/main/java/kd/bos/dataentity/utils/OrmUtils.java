// Stand-in for the platform: the entity type of a data class, defined by the entity definition named after the class.
package kd.bos.dataentity.utils;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class OrmUtils {

    private OrmUtils() {
    }

    /** 数据类的实体类型：实体定义 entity/&lt;类的简单名&gt;.xml（如 entity/DesignFormMeta.xml）。 */
    public static MainEntityType getDataEntityType(Class<?> cls) {
        return EntityMetadataCache.getDataEntityType(cls.getSimpleName());
    }
}
