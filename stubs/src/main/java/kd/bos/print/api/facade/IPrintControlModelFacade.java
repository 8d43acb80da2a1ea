// Stand-in for the platform: an extension point that may change control properties before the print designer's control model takes them.
package kd.bos.print.api.facade;

import java.util.List;
import java.util.Map;

public interface IPrintControlModelFacade {

    /** 一组继承的公共属性加入前调用。 */
    void beforeAddProps(List<Map> props);

    /** 一个属性加入前调用；清空 prop 则不加入。 */
    void beforeAddProp(Map prop);
}
