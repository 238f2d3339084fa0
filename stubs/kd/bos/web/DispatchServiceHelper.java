// Stand-in for the host platform's service dispatcher: invokes a method of a service, found by
// service name and method name, by reflection. Routing by app or form reaches the same services.
package kd.bos.web;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {
    public static Object invokeBOSService(String serviceName, String methodName, Object... args) {
        Object service = ServiceFactory.getService(serviceName);
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + serviceName + "." + methodName);
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... args) {
        return invokeBOSService(serviceName, methodName, args);
    }

    public static Object invokeBOSServiceByFormId(String formId, String serviceName, String methodName, Object... args) {
        return invokeBOSService(serviceName, methodName, args);
    }
}
