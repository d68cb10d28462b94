package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the application platform's service dispatcher: calls the method on the in-process service
 * registered under the service name in the classpath file services.properties (service name = class name).
 * An unknown service or method is logged and null returned.
 */
public class DispatchServiceHelper {

    private static final Log log = LogFactory.getLog(DispatchServiceHelper.class);

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Properties services = new Properties();
        try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream("services.properties")) {
            if (in != null) {
                services.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // cloudId and appId only appear in the warning; this stub finds the service by its name
        // alone, while the platform routes the call to the service of that cloud and app.
        String className = services.getProperty(serviceName);
        if (className == null) {
            log.warn("no service registered: " + cloudId + "." + appId + "." + serviceName);
            return null;
        }
        try {
            Object service = Class.forName(className).getDeclaredConstructor().newInstance();
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), params)) {
                    return method.invoke(service, params);
                }
            }
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
        log.warn("no method " + methodName + " on service " + serviceName);
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] params) {
        if (types.length != params.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (params[i] != null && !wrap(types[i]).isInstance(params[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return type == long.class ? Long.class : type == int.class ? Integer.class : type == boolean.class ? Boolean.class
                : type == double.class ? Double.class : Object.class;
    }
}
