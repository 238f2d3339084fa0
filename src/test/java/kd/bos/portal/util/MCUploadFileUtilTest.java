/*
 * Checks MCUploadFileUtil.setWebClientFiles against a local HTTP server object that records every
 * request it gets. The MC address, and the tenant's login app id and encoded secret, come from
 * system properties whose names include the tenant; clear() removes them after each test. When an
 * app id is set, the first upload logs in and the next one reuses its access token. Without an app
 * id, the login goes to the upgrade endpoint. The DTO overload throws KDException on bad input,
 * while the MCUploadFileInfo overload returns false for a blank path.
 */
package kd.bos.portal.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.mockito.MockedStatic;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.mc.MCServerStandIn;
import kd.bos.portal.dto.MCUploadFileDto;
import kd.bos.portal.model.MCUploadFileInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;

class MCUploadFileUtilTest {
    /**
     * A random tenant per test instance keeps the tenant-named properties of one test apart from
     * another's.
     */
    private final String tenant = "t" + UUID.randomUUID();

    @AfterEach
    void clear() {
        System.clearProperty("mc.server.url");
        System.clearProperty(tenant + "_mc_auth_login_appId");
        System.clearProperty(tenant + "_mc_auth_login_appVal");
    }

    /**
     * Binds a context with the same tenant that the info and the property names use.
     */
    private MCUploadFileInfo info(String destPath) {
        RequestContext rc = new RequestContext();
        rc.setTenantId(tenant);
        RequestContext.set(rc);
        MCUploadFileInfo info = new MCUploadFileInfo();
        info.setInputStream(new ByteArrayInputStream("console.log(1)".getBytes(StandardCharsets.UTF_8)));
        info.setName("app.js");
        info.setIsv("isv1");
        info.setTenantId(tenant);
        info.setDcid("dc1");
        info.setDestPath(destPath);
        info.setNeedUpdate(true);
        return info;
    }

    @Test
    void uploadsWithTheCachedAppIdToken() throws Exception {
        // Saves the connection and read timeouts as custom parameters; the verify call at the end
        // checks that postFormData received 3000 and 4000.
        for (String[] p : new String[][]{{"mcupload_connectionTimeout", "3000"}, {"mcupload_readTimeout", "4000"}}) {
            DynamicObject param = BusinessDataServiceHelper.newDynamicObject("bos_customparam");
            param.set("number", p[0]);
            param.set("value", p[1]);
            SaveServiceHelper.save(new DynamicObject[]{param});
        }
        // Keeps any existing encrypt.key and sets one only when none exists; the finally block
        // removes it only in that case.
        String key = System.getProperty("encrypt.key");
        System.setProperty("encrypt.key", key == null ? "mc-test-key" : key);
        // The static mock uses CALLS_REAL_METHODS, so requests still reach the server while calls
        // to HttpClientUtils can be counted.
        try (MCServerStandIn server = new MCServerStandIn(Map.of("app9", "s3cret"));
             MockedStatic<HttpClientUtils> http = Mockito.mockStatic(HttpClientUtils.class, Mockito.CALLS_REAL_METHODS)) {
            System.setProperty("mc.server.url", server.getUrl());
            System.setProperty(tenant + "_mc_auth_login_appId", "app9");
            // The secret is stored encoded, and the login request must carry it decoded as the
            // appSecuret field.
            System.setProperty(tenant + "_mc_auth_login_appVal", Encrypters.encode("s3cret"));

            assertTrue(MCUploadFileUtil.setWebClientFiles(new MCUploadFileDto(info("/web/js"))));
            assertTrue(MCUploadFileUtil.setWebClientFiles(new MCUploadFileDto(info("/web/js"))));

            List<MCServerStandIn.Request> requests = server.getRequests();
            // Two uploads produce only one login: the second upload reuses the token, so exactly
            // three requests reach the server.
            assertEquals(List.of("/api/login.do", "/kapi/v2/mc/webClient/uploadFile", "/kapi/v2/mc/webClient/uploadFile"),
                    requests.stream().map(r -> r.path).toList());
            assertEquals("s3cret", requests.get(0).fields.get("appSecuret"));
            MCServerStandIn.Request upload = requests.get(2);
            assertEquals("true", upload.headers.get("api"));
            // Both uploads send the same accesstoken header, the token from the single login.
            assertEquals(requests.get(1).headers.get("accesstoken"), upload.headers.get("accesstoken"));
            assertArrayEquals("console.log(1)".getBytes(StandardCharsets.UTF_8), upload.file);
            assertEquals("app.js", upload.fileName);
            // Every form field of the upload must match the info, with needupdate sent as the
            // string "true".
            Map.of("isv", "isv1", "tenantid", tenant, "dcId", "dc1", "destPath", "/web/js", "name", "app.js", "needupdate", "true")
                    .forEach((field, value) -> assertEquals(value, upload.fields.get(field), field));
            // Both uploads go through postFormData with the saved timeouts, and the login does
            // not.
            http.verify(() -> HttpClientUtils.postFormData(anyString(), anyMap(), anyList(), eq(3000), eq(4000)), Mockito.times(2));
        } finally {
            if (key == null) {
                System.clearProperty("encrypt.key");
            }
        }
    }

    @Test
    void upgradeLoginAndFailures() throws Exception {
        try (MCServerStandIn server = new MCServerStandIn(Map.of())) {
            System.setProperty("mc.server.url", server.getUrl());
            // No app id property is set here, so the login goes to the upgrade endpoint with
            // tenantId "0".
            assertTrue(MCUploadFileUtil.setWebClientFiles(info("/web")));
            assertEquals("0", server.getRequests().get(0).fields.get("tenantId"));
            assertEquals("/api/upgradeLogin.do", server.getRequests().get(0).path);

            // A blank destPath throws through the DTO overload but only returns false through the
            // info overload.
            KDException rejected = assertThrows(KDException.class, () -> MCUploadFileUtil.setWebClientFiles(new MCUploadFileDto(info(" "))));
            assertEquals("destPath is empty", rejected.getMessage());
            assertFalse(MCUploadFileUtil.setWebClientFiles(info(" ")));
        }
        System.clearProperty("mc.server.url");
        // Without the server address, the DTO call throws, and so does a null DTO.
        assertThrows(KDException.class, () -> MCUploadFileUtil.setWebClientFiles(new MCUploadFileDto(info("/web"))));
        assertThrows(KDException.class, () -> MCUploadFileUtil.setWebClientFiles((MCUploadFileDto) null));
    }
}
