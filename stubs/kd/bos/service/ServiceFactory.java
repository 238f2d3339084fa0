// Stand-in for the host platform's service locator: services by interface simple name, created
// once from the stand-in implementations listed in services.properties (stubs/).
package kd.bos.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Properties IMPLEMENTATIONS = new Properties();
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        try (InputStream in = ServiceFactory.class.getResourceAsStream("/services.properties")) {
            IMPLEMENTATIONS.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) getService(type.getSimpleName());
    }

    public static Object getService(String serviceName) {
        return SERVICES.computeIfAbsent(serviceName, name -> {
            String implementation = IMPLEMENTATIONS.getProperty(name);
            if (implementation == null) {
                throw new IllegalArgumentException("no service " + name);
            }
            try {
                return Class.forName(implementation).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
