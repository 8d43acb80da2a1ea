// Stand-in for the platform: an extension point that supplies entity types and hides fields in print data sources.
package kd.bos.print.api.facade;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;

public interface IPrtDataSourceFacade {

    MainEntityType getDataEntityType(String number);

    /** 字段是否作为数据源节点显示。 */
    boolean isShowFieldNode(IDataEntityType dataEntityType, IDataEntityProperty property, String parentKey);
}
