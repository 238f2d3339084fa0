package kd.bos.portal.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.devportal.service.DevPortalAPPMenuImpl;
import kd.bos.portal.service.IPortalAppMenuFacade;

class PortalAppFacadeTest {

    @Test
    void getFacadeImplGivesTheImplementationOnTheClassPath() {
        List<IPortalAppMenuFacade> first = new PortalAppFacade().getFacadeImpl();
        List<IPortalAppMenuFacade> second = new PortalAppFacade().getFacadeImpl();
        assertEquals(1, first.size());
        assertInstanceOf(DevPortalAPPMenuImpl.class, first.get(0));
        assertSame(first.get(0), second.get(0));
        assertNotSame(first, second);
    }

    @Test
    void getFacadeImplIsEmptyWithoutTheImplementation() throws Exception {
        String facade = PortalAppFacade.class.getName();
        ClassLoader hiding = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.equals(DevPortalAPPMenuImpl.class.getName())) {
                    throw new ClassNotFoundException(name);
                }
                if (!name.equals(facade)) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> own = findLoadedClass(name);
                    if (own == null) {
                        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                            byte[] code = in.readAllBytes();
                            own = defineClass(name, code, 0, code.length);
                        } catch (IOException e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                    return own;
                }
            }
        };
        Object isolated = hiding.loadClass(facade).getDeclaredConstructor().newInstance();
        assertEquals(List.of(), isolated.getClass().getMethod("getFacadeImpl").invoke(isolated));
    }
}
