// Stand-in for the platform: the cache of the data entities of one table or entity.
package kd.bos.orm.datamanager;

/**
 * 数据实体缓存管理。替身的"从缓存加载"每次都从库中读取，不保留对象，所以清除时没有需要丢弃的内容。
 */
public class DataEntityCacheManager {

    /** @param name 表名或实体名 */
    public DataEntityCacheManager(String name) {
    }

    /** 清除这些主键的缓存对象。 */
    public void removeByPrimaryKey(Object[] pks) {
        // nothing is kept: the next load reads the store
    }

    /** 清除该表或实体的全部缓存对象。 */
    public void removeByDt() {
        // nothing is kept: the next load reads the store
    }
}
