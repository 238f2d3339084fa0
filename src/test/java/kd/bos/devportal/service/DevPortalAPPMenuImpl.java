package kd.bos.devportal.service;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.portal.service.IPortalAppMenuFacade;

/** The app-menu implementation the host hands in, defined here to drive PortalAppFacade. */
public class DevPortalAPPMenuImpl implements IPortalAppMenuFacade {
    /** When set, each construction waits up to a second for a second one to start. */
    public static volatile CountDownLatch overlap;

    public DevPortalAPPMenuImpl() throws InterruptedException {
        CountDownLatch latch = overlap;
        if (latch != null) {
            latch.countDown();
            latch.await(1, TimeUnit.SECONDS);
        }
    }
}
