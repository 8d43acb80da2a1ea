// Stand-in for the platform: saves data entities in one transaction.
package kd.bos.servicehelper.operation;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** 保存对象（主键为空时生成），返回这些对象。 */
    public static Object[] save(DynamicObject[] dataEntities) {
        return BusinessDataWriter.save(dataEntities);
    }
}
