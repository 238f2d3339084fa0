/*
 * Login-user service: builds secure guest links, which let a request without a login use one
 * parameter of a URL a limited number of times within a limited time.
 */
package kd.bos.login.service;

import kd.bos.login.service.dto.BuildSecureUrlParam;

public interface ILoginUserService {

    String buildSecureGuestUrl(BuildSecureUrlParam param);
}
