// Stand-in for the platform: the registered print extension facades (none unless the host registers some).
package kd.bos.print.api.facade;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrtFacadeFactory {

    private static final List<IPrintControlModelFacade> CONTROL_MODEL_FACADES = new CopyOnWriteArrayList<>();
    private static final List<IPrtDataSourceFacade> DATA_SOURCE_FACADES = new CopyOnWriteArrayList<>();

    private PrtFacadeFactory() {
    }

    public static List<IPrintControlModelFacade> getControlModelFacades() {
        return CONTROL_MODEL_FACADES;
    }

    public static List<IPrtDataSourceFacade> getAllPrtDataSourceFacades() {
        return DATA_SOURCE_FACADES;
    }

    /** 宿主登记扩展。 */
    public static void register(IPrintControlModelFacade facade) {
        CONTROL_MODEL_FACADES.add(facade);
    }

    public static void register(IPrtDataSourceFacade facade) {
        DATA_SOURCE_FACADES.add(facade);
    }
}
