/*
 * Marks a portal app-menu implementation; PortalAppFacade collects the implementations present.
 */
package kd.bos.portal.service;

public interface IPortalAppMenuFacade {
}
