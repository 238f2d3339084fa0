// Stand-in for the host platform's login-user service: a secure guest URL is the URL plus a random
// kdedcba token; the token's parameter (name and value), use count and URL are kept in the cache
// region "secureGuestUrl" for the link's expiry (seconds), where the login check would read them.
package kd.bos.login.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.login.service.dto.BuildSecureUrlParam;

public class LoginUserServiceStandIn implements ILoginUserService {
    @Override
    public String buildSecureGuestUrl(BuildSecureUrlParam param) {
        String token = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> grant = new LinkedHashMap<>();
        grant.put("paramName", param.getParamName());
        grant.put("paramValue", param.getParamValue());
        grant.put("allowUseTimes", param.getAllowUseTimes());
        grant.put("url", param.getUrl());
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("secureGuestUrl")
                .put(token, SerializationUtils.toJsonString(grant), param.getExpireTime());
        String url = param.getUrl();
        return url + (url.contains("?") ? "&" : "?") + "kdedcba=" + token;
    }
}
