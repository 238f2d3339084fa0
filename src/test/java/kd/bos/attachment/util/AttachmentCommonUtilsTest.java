/*
 * Exercises the token, avatar and form helpers of AttachmentCommonUtils against seeded platform
 * data. JWTs built from a claim map are checked for their signing key, their expiry and how their
 * claims are typed. getWpsJwtToken is checked to take its app id and secret from the
 * bos_fileserverconfig public parameter, where a secret prefixed with $$ is stored encrypted.
 * Avatar paths are resolved for the current user in the RequestContext, and the form helpers are
 * checked through captured calls on mocked views. Mobile upload turns out true only when a system
 * property and a public parameter are both true.
 */
package kd.bos.attachment.util;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AttachmentCommonUtilsTest {

    /**
     * Replaces any public parameter of that name with one row whose value is the JSON form of
     * value. Deleting first keeps a single row per name across tests, so lookups see only the
     * latest seed.
     */
    static void seedPublicParameter(String name, Object value) {
        DeleteServiceHelper.delete("bos_publicparameter", new QFilter[] {new QFilter("name", "=", name)});
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_publicparameter");
        row.set("name", name);
        row.set("value", SerializationUtils.toJsonString(value));
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    @Test
    void jwtVerifiesWithItsKeyOnlyUntilItExpires() {
        // One minute ahead of now, in epoch milliseconds; used as the expiry of tokens that must
        // still verify.
        long later = System.currentTimeMillis() + 60_000;
        Map<String, Object> claims = new HashMap<>();
        claims.put("fileId", 42);
        claims.put("preview", true);
        claims.put("tags", List.of("a", "b"));
        // The last argument picks the claim encoding. With false the claims keep their Java types;
        // with true the values are written as strings, as the decoded fileId shows (42 versus
        // "42").
        String typed = AttachmentCommonUtils.generateJWTByMapParameters(claims, "key-1", later, false);
        String plain = AttachmentCommonUtils.generateJWTByMapParameters(claims, "key-1", later, true);

        assertTrue(AttachmentCommonUtils.jwtVerify("key-1", typed));
        assertTrue(AttachmentCommonUtils.jwtVerify("key-1", plain));
        DecodedJWT typedJwt = JWT.decode(typed);
        // asString gives null for a numeric claim, which is how the typed token is shown to hold
        // 42 as a number rather than as text.
        assertNull(typedJwt.getClaim("fileId").asString());
        assertEquals(42, typedJwt.getClaim("fileId").asInt());
        assertTrue(typedJwt.getClaim("preview").asBoolean());
        assertEquals("42", JWT.decode(plain).getClaim("fileId").asString());

        // A different key fails the signature check. A token whose expiry lies one minute in the
        // past fails even with the right key.
        assertFalse(AttachmentCommonUtils.jwtVerify("key-2", typed));
        String expired = AttachmentCommonUtils.generateJWTByMapParameters(claims, "key-1", System.currentTimeMillis() - 60_000, true);
        assertFalse(AttachmentCommonUtils.jwtVerify("key-1", expired));
        // A blank key or an empty token gives false rather than an exception. An empty key makes
        // generation return an empty string instead of a token.
        assertFalse(AttachmentCommonUtils.jwtVerify(" ", typed));
        assertFalse(AttachmentCommonUtils.jwtVerify("key-1", ""));
        assertEquals("", AttachmentCommonUtils.generateJWTByMapParameters(claims, "", later, true));
    }

    @Test
    void wpsTokenCarriesConfiguredAppIdAndVerifiesWithConfiguredSecret() {
        Map<String, Object> config = new HashMap<>();
        config.put("apppackage1", "wps-preview-app");
        // Verification with the plain "preview-secret" passes, which shows the $$-prefixed value
        // is decrypted before signing. The suffix-2 secret has no prefix and is used as given.
        config.put("appsecret1", "$$" + AttachmentUrlUtil.encryptPath("preview-secret"));
        config.put("apppackage2", "wps-edit-app");
        config.put("appsecret2", "edit-secret");
        seedPublicParameter("bos_fileserverconfig", config);

        // true selects the suffix-1 keys (apppackage1 and appsecret1); false selects the suffix-2
        // keys.
        String preview = AttachmentCommonUtils.getWpsJwtToken(true);
        assertEquals("wps-preview-app", JWT.decode(preview).getClaim("appId").asString());
        assertTrue(AttachmentCommonUtils.jwtVerify("preview-secret", preview));
        String edit = AttachmentCommonUtils.getWpsJwtToken(false);
        assertEquals("wps-edit-app", JWT.decode(edit).getClaim("appId").asString());
        assertTrue(AttachmentCommonUtils.jwtVerify("edit-secret", edit));
    }

    @Test
    void avatarIsDefaultRelativeOrSessionEncrypted() {
        RequestContext ctx = new RequestContext();
        // The client full context path, including its trailing slash, is the prefix of every
        // avatar URL checked below.
        ctx.setClientFullContextPath("http://app.local/ierp/");
        ctx.setGlobalSessionId("session-h1");
        RequestContext.set(ctx);
        // No bos_user row is saved for this id, and the result is the default person image under
        // the context path.
        ctx.setCurrUserId(881_001L);
        assertEquals("http://app.local/ierp/images/pc/emotion/default_person_82_82.png",
                AttachmentCommonUtils.getCurrentUserAvatarPath(false, false));

        DynamicObject relative = BusinessDataServiceHelper.newDynamicObject("bos_user");
        relative.set("id", 881_002L);
        relative.set("picturefield", "/images/avatar/u2.png");
        DynamicObject stored = BusinessDataServiceHelper.newDynamicObject("bos_user");
        stored.set("id", 881_003L);
        stored.set("picturefield", "tenant1/avatar/u3.png");
        SaveServiceHelper.save(new DynamicObject[] {relative, stored});
        ctx.setCurrUserId(881_002L);
        assertEquals("http://app.local/ierp/images/avatar/u2.png", AttachmentCommonUtils.getCurrentUserAvatarPath(false, true));

        ctx.setCurrUserId(881_003L);
        // With the first flag true, the stored path tenant1/avatar/u3.png becomes a URL carrying a
        // kd_auth_code query parameter. Only the prefix is asserted.
        String full = AttachmentCommonUtils.getCurrentUserAvatarPath(true, true);
        assertTrue(full.startsWith("http://app.local/ierp/tenant1/avatar/u3.png?kd_auth_code="), full);
    }

    @Test
    @SuppressWarnings("unchecked")
    void qrPageButtonAndMobileUploadSwitches() {
        RequestContext.set(new RequestContext());
        IFormView view = mock(IFormView.class);
        when(view.getPageId()).thenReturn("page-h1");
        // showQRPage opens the bos_mobile_upload_qr_code form as a modal child of the calling
        // page, taking the parent id from view.getPageId.
        AttachmentCommonUtils.showQRPage(view);
        ArgumentCaptor<FormShowParameter> shown = ArgumentCaptor.forClass(FormShowParameter.class);
        verify(view).showForm(shown.capture());
        assertEquals("bos_mobile_upload_qr_code", shown.getValue().getFormId());
        assertEquals(ShowType.Modal, shown.getValue().getOpenStyle().getShowType());
        assertEquals("page-h1", shown.getValue().getParentPageId());

        IClientViewProxy proxy = mock(IClientViewProxy.class);
        // addAttOuterOprBtn passes one map argument through invokeControlMethod on the named
        // control. Its key mobUpload_img is what this check pins.
        AttachmentCommonUtils.addAttOuterOprBtn(proxy, "attachmentpanel");
        ArgumentCaptor<Object> args = ArgumentCaptor.forClass(Object.class);
        verify(proxy).invokeControlMethod(eq("attachmentpanel"), eq("addAttOuterOprBtn"), args.capture());
        Map<String, String> button = (Map<String, String>) args.getValue();
        assertEquals("mobUpload_img", button.get("key"));

        // The finally block clears the system property, so later tests see isAllowMobUpload
        // without it.
        try {
            seedPublicParameter("mobattachupload", true);
            // A true parameter with SVC_ATT_MOB_UPLOAD unset gives false. Setting the property to
            // "true" flips the result, and a false parameter then turns it off again.
            assertFalse(AttachmentCommonUtils.isAllowMobUpload());
            System.setProperty("SVC_ATT_MOB_UPLOAD", "true");
            assertTrue(AttachmentCommonUtils.isAllowMobUpload());
            seedPublicParameter("mobattachupload", false);
            assertFalse(AttachmentCommonUtils.isAllowMobUpload());
        } finally {
            System.clearProperty("SVC_ATT_MOB_UPLOAD");
        }
    }
}
