package kd.bos.devportal.service;

import kd.bos.portal.service.IPortalAppMenuFacade;

/** The app-menu implementation the host hands in, defined here to drive PortalAppFacade. */
public class DevPortalAPPMenuImpl implements IPortalAppMenuFacade {
}
