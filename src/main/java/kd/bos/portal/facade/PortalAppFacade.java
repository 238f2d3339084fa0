/*
 * Supplies the portal app-menu implementations, creating them by reflection from class names
 * registered in the static initializer. getFacadeImpl loads each name with Class.forName and a
 * no-arg constructor, then keeps the successful instances in a shared static list, loading and
 * copying it under that list's lock so concurrent first calls load it once. Each caller receives a
 * copy of that list.
 */
package kd.bos.portal.facade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.service.IPortalAppMenuFacade;

public class PortalAppFacade {
    private static Log log = LogFactory.getLog(PortalAppFacade.class);
    private static List<String> facadeImplClassName = new ArrayList<>();
    private static List<IPortalAppMenuFacade> facadeImpls = new ArrayList<>();

    static {
        initFacadeImpl();
    }

    private static void initFacadeImpl() {
        facadeImplClassName.add("kd.bos.devportal.service.DevPortalAPPMenuImpl");
    }

    public List<IPortalAppMenuFacade> getFacadeImpl() {
        synchronized (facadeImpls) {
            // Loading runs only while the cache is empty, so if every class fails the list stays
            // empty and loading is retried on the next call.
            if (facadeImpls.isEmpty()) {
                for (String className : facadeImplClassName) {
                    try {
                        Class<?> classz = Class.forName(className);
                        Object obj = classz.newInstance();
                        facadeImpls.add((IPortalAppMenuFacade)obj);
                    } catch (Exception e) {
                        // A class that cannot be loaded or instantiated is skipped and logged at
                        // info level; the others are still added.
                        log.info("class error：" + className+ e.getMessage());
                    }
                }
            }
            // A new list is returned so callers cannot alter the shared cached list.
            return new ArrayList<>(facadeImpls);
        }
    }
}
