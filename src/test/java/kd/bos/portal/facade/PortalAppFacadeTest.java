/*
 * Checks how PortalAppFacade.getFacadeImpl finds IPortalAppMenuFacade implementations. Each call
 * returns a new list but the same instance inside it. The list is empty when the implementation
 * class can't be loaded, and it holds one instance even when two threads make the first call
 * together. For the last two cases, isolatedFacade defines a second copy of the facade class in
 * its own class loader, so that copy's static state starts empty and is separate from the copy the
 * first test uses.
 */
package kd.bos.portal.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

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
        // Same element but a different list: the implementation is kept between calls while the
        // list is built anew each time.
        assertSame(first.get(0), second.get(0));
        assertNotSame(first, second);
    }

    @Test
    void getFacadeImplIsEmptyWithoutTheImplementation() throws Exception {
        Object isolated = isolatedFacade(true);
        // Reflection is needed because the isolated class is not the PortalAppFacade type this
        // test was compiled against.
        assertEquals(List.of(), isolated.getClass().getMethod("getFacadeImpl").invoke(isolated));
    }

    @Test
    void concurrentFirstCallsLoadTheImplementationOnce() throws Exception {
        Object isolated = isolatedFacade(false);
        Method get = isolated.getClass().getMethod("getFacadeImpl");
        // Sets the DevPortalAPPMenuImpl.overlap latch to a count of two for the concurrent first
        // calls; the finally block clears it again.
        DevPortalAPPMenuImpl.overlap = new CountDownLatch(2);
        try {
            // One call runs on another thread while this thread makes the same first call;
            // other.get() waits for it and passes on any failure as an ExecutionException.
            FutureTask<Object> other = new FutureTask<>(() -> get.invoke(isolated));
            new Thread(other).start();
            get.invoke(isolated);
            other.get();
        } finally {
            DevPortalAPPMenuImpl.overlap = null;
        }
        // Only one implementation must end up in the list after the two concurrent first calls.
        assertEquals(1, ((List<?>) get.invoke(isolated)).size());
    }

    /** A PortalAppFacade with its own empty cache, optionally unable to see the implementation. */
    private Object isolatedFacade(boolean hide) throws Exception {
        String facade = PortalAppFacade.class.getName();
        // Passes every class to the parent except the facade, which it defines itself from the
        // parent's class bytes; when hide is true, loading the implementation class fails instead.
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (hide && name.equals(DevPortalAPPMenuImpl.class.getName())) {
                    throw new ClassNotFoundException(name);
                }
                if (!name.equals(facade)) {
                    return super.loadClass(name, resolve);
                }
                // Taking the loading lock and checking findLoadedClass first stops a second
                // defineClass for the same name, which would throw LinkageError.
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
        return loader.loadClass(facade).getDeclaredConstructor().newInstance();
    }
}
