// Stand-in for the platform: deletes the data entities of an entity that match filters.
package kd.bos.servicehelper.operation;

import kd.bos.data.BusinessDataWriter;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** 删除满足全部条件的数据（连同多语言行和分录行），返回删除的数据条数。 */
    public static int delete(String entityName, QFilter[] filters) {
        return BusinessDataWriter.delete(entityName, filters);
    }
}
