// Stand-in for the platform's service dispatch: calls the registered service of another application by name.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    private static Properties registry;

    /** Finds the service registered as cloudId.appId.serviceName and calls its public method of that name. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... params) {
        String className = registry().getProperty(cloudId + "." + appId + "." + serviceName);
        if (className == null) {
            throw new KDBizException("no service registered as " + cloudId + "." + appId + "." + serviceName);
        }
        try {
            Class<?> type = Class.forName(className);
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(type.getDeclaredConstructor().newInstance(), params);
                }
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                : new KDBizException(e.getCause().toString());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.toString());
        }
        throw new KDBizException("service " + serviceName + " has no method " + methodName);
    }

    private static synchronized Properties registry() {
        if (registry == null) {
            registry = new Properties();
            try (InputStream in = DispatchServiceHelper.class.getResourceAsStream("/dispatch-services.properties")) {
                registry.load(in);
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
        }
        return registry;
    }
}
