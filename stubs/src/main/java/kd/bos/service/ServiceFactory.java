// Stand-in for the platform: the registry of services, by interface and by service name.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.inte.api.IInteService;
import kd.bos.inte.api.LocalInteService;
import kd.bos.mservice.form.FormService;
import kd.bos.mservice.form.LocalFormService;
import kd.bos.mservice.print.BosPrintService;
import kd.bos.mservice.print.LocalPrintService;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.api.LocalWorkflowService;

/**
 * 服务工厂。服务以接口登记，服务名为接口的简单类名（DispatchServiceHelper 按服务名调用）。
 * 预先登记本地的打印、表单、工作流和多语言服务；宿主可用 register 替换。
 */
public class ServiceFactory {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register(BosPrintService.class, new LocalPrintService());
        register(FormService.class, new LocalFormService());
        register(IWorkflowService.class, new LocalWorkflowService());
        register(IInteService.class, new LocalInteService());
    }

    private ServiceFactory() {
    }

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type.getSimpleName(), service);
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type.getSimpleName()));
    }

    /** 按服务名取服务，没有时为 null。 */
    public static Object getService(String serviceName) {
        return SERVICES.get(serviceName);
    }
}
