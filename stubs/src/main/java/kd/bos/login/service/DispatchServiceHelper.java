// Stand-in for the platform: calls a named service of an app; every app is served in this process.
package kd.bos.login.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.ServiceFactory;

/**
 * 按服务名找到 ServiceFactory 中登记的服务，调用同名且参数个数相同的公共方法。
 * 所有应用都在本进程中提供服务，appId 只用于出错信息。
 */
public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... args) {
        Object service = ServiceFactory.getService(serviceName);
        if (service == null) {
            throw new KDException(new ErrorCode("bos.serviceNotFound", "应用 %s 没有服务 %s。"), appId, serviceName);
        }
        int count = args == null ? 0 : args.length;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new KDException(e.getCause(), new ErrorCode("bos.serviceError", "%s"), e.getCause().getMessage());
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new KDException(e, new ErrorCode("bos.serviceError", "%s"), e.getMessage());
                }
            }
        }
        throw new KDException(new ErrorCode("bos.serviceNotFound", "服务 %s 没有方法 %s。"), serviceName, methodName);
    }
}
