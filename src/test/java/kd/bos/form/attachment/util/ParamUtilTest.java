/*
 * Checks ParamUtil, which reads file-server settings from the JSON value of the
 * bos_fileserverconfig public parameter. From those settings it derives preview and edit type
 * codes and per-service parameter maps. config replaces that parameter with the given pairs, so
 * each step reads only what it seeded. The default edit type depends on whether the current
 * account has a bos_initailversion row. getParamByType picks the config key to read from the
 * current preview or edit code, so the codes and the lookups are checked together.
 */
package kd.bos.form.attachment.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ParamUtilTest {

    /**
     * Pairs are key then value, so an odd count fails at the last key. Deleting first leaves a
     * single bos_fileserverconfig row.
     */
    private static void config(String... keysAndValues) {
        Map<String, Object> fields = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            fields.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        DeleteServiceHelper.delete("bos_publicparameter", new QFilter[] {new QFilter("name", "=", "bos_fileserverconfig")});
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_publicparameter");
        row.set("name", "bos_fileserverconfig");
        row.set("value", SerializationUtils.toJsonString(fields));
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    @Test
    void previewAndEditTypeCodes() {
        // The account id ties the context to the bos_initailversion row saved next, whose version
        // 7.0.3 shapes the edit defaults checked below.
        RequestContext ctx = new RequestContext();
        ctx.setAccountId("acct-h1-v7");
        RequestContext.set(ctx);
        DynamicObject version = BusinessDataServiceHelper.newDynamicObject("bos_initailversion");
        version.set("accountid", "acct-h1-v7");
        version.set("version", "7.0.3");
        SaveServiceHelper.save(new DynamicObject[] {version});

        // With an empty config, preview defaults to "0" and edit to "12".
        config();
        assertEquals("0", ParamUtil.getPreviewType());
        assertEquals("12", ParamUtil.getEditType());
        // Preview group 2 without a parsing group stays "2". Edit group 1 is followed by
        // file_edit_mode, giving "11".
        config("previewbuttongroup", "2", "editbuttongroup", "1", "file_edit_mode", "1");
        assertEquals("2", ParamUtil.getPreviewType());
        assertEquals("11", ParamUtil.getEditType());
        // Parsing groups supply the second digit for group 2: "2" followed by "1" gives "21" for
        // both preview and edit.
        config("previewbuttongroup", "2", "previewparsingbuttongroup", "1", "editbuttongroup", "2", "editparsingbuttongroup", "1");
        assertEquals("21", ParamUtil.getPreviewType());
        assertEquals("21", ParamUtil.getEditType());
        // Edit group 2 without a parsing group falls back to a second digit of 2, whereas preview
        // group 2 stayed "2" alone.
        config("previewbuttongroup", "2", "previewparsingbuttongroup", "2", "editbuttongroup", "2");
        assertEquals("22", ParamUtil.getPreviewType());
        assertEquals("22", ParamUtil.getEditType());
        // With file_edit_mode absent, edit group 1 takes its second digit from getDefaultEditType,
        // which is "2" for this account.
        config("previewbuttongroup", "3", "editbuttongroup", "1");
        assertEquals("3", ParamUtil.getPreviewType());
        assertEquals("12", ParamUtil.getEditType());
        assertEquals("2", ParamUtil.getDefaultEditType());

        // An account with no bos_initailversion row gets a default edit type of "1". Here the edit
        // code is "11", and it stays "11" after the config is deleted.
        ctx.setAccountId("acct-h1-old");
        assertEquals("11", ParamUtil.getEditType());
        DeleteServiceHelper.delete("bos_publicparameter", new QFilter[] {new QFilter("name", "=", "bos_fileserverconfig")});
        assertEquals("11", ParamUtil.getEditType());
        assertEquals("1", ParamUtil.getDefaultEditType());
    }

    @Test
    void perServiceParameterMaps() {
        // The getters return the decrypted "jwt-secret" for the $$-prefixed value, while the
        // unprefixed "plain" passes through unchanged.
        String secret = "$$" + AttachmentUrlUtil.encryptPath("jwt-secret");
        config("onlyofficeserviceaddress1", "http://oo-view", "onlyofficeserviceaddress2", "http://oo-edit",
                "previewstyle", "p1", "editstyle", "e1", "wpsappid1", "SX20240101", "wpsappsecret1", secret,
                "wpsappid2", "pub-edit", "wpsappsecret2", "plain",
                "tidsecret", "ts", "url", "http://yzj", "custompreviewext", "dwg",
                "tomcatintranetaddress1", "http://yozo1", "tomcatintranetaddress2", "http://yozo2", "jwtsecret", secret);

        // Suffix-1 keys feed the preview maps (true) and suffix-2 keys the edit maps (false). Each
        // map also carries previewstyle or editstyle under its own key.
        assertEquals(Map.of("onlyOfficeServerUrl", "http://oo-view", "onlyoffice.preview.mode", "p1"), ParamUtil.getOnlyOfficeParam(true));
        assertEquals(Map.of("onlyOfficeServerUrl", "http://oo-edit", "onlyoffice.edit.mode", "e1"), ParamUtil.getOnlyOfficeParam(false));
        assertEquals(Map.of("wps.appid", "SX20240101", "wps.appsecret", "jwt-secret", "wps.previewstyle", "p1"), ParamUtil.getWpsPublicParam(true));
        assertEquals(Map.of("wps.appid", "pub-edit", "wps.appsecret", "plain", "wps.public.edit.style", "e1"), ParamUtil.getWpsPublicParam(false));
        assertEquals("ts", ParamUtil.getYzjParam().get("yunHome.apiGateway.tidSecret"));
        assertEquals("http://yzj", ParamUtil.getYzjParam().get("yunHome.serverUrl"));
        assertEquals(Map.of("customPreviewType", "dwg"), ParamUtil.getCustomParam());
        assertEquals("http://yozo1", ParamUtil.getYozoPreviewServerAddress());
        assertEquals("http://yozo2", ParamUtil.getYozoEditServerAddress());
        assertEquals("jwt-secret", ParamUtil.getOnlyOfficeJwtKey());
        // isWpsV3 is true for SX20240101 and for a 16-character hex id, and false for old-app.
        assertTrue(ParamUtil.isWpsV3());

        // A jwtsecret without the $$ prefix is returned as stored.
        config("wpsappid1", "0123456789abcdef", "jwtsecret", "plain-jwt");
        assertTrue(ParamUtil.isWpsV3());
        assertEquals("plain-jwt", ParamUtil.getOnlyOfficeJwtKey());
        config("wpsappid1", "old-app");
        assertFalse(ParamUtil.isWpsV3());
    }

    @Test
    void paramByTypeFollowsPreviewAndEditCodes() {
        RequestContext.set(new RequestContext());
        // Preview code "22" reads the unsuffixed wpspri keys. Edit code "21" reads the wpspub keys
        // with suffix 1, where no url-replace key is read, so edit type "1" gives null.
        config("previewbuttongroup", "2", "previewparsingbuttongroup", "2", "editbuttongroup", "2", "editparsingbuttongroup", "1",
                "wpspridowndomain", "pd", "wpspriurlreplace", "pu", "wpspricallbackparam", "pc",
                "wpspubdowndomain1", "ed", "wpspubcallbackparam1", "ec");
        // Type "0" returns the download domain, "1" the URL replacement and "2" the callback
        // parameter.
        assertEquals("pd", ParamUtil.getParamByType("0", true));
        assertEquals("pu", ParamUtil.getParamByType("1", true));
        assertEquals("pc", ParamUtil.getParamByType("2", true));
        assertEquals("ed", ParamUtil.getParamByType("0", false));
        assertNull(ParamUtil.getParamByType("1", false));
        assertEquals("ec", ParamUtil.getParamByType("2", false));

        // Preview group 3 reads onlyofficedowndomain, and edit group 4 reads the yozo keys with
        // suffix 1. An unknown type "9" gives null.
        config("previewbuttongroup", "3", "editbuttongroup", "4", "onlyofficedowndomain", "od", "yozodowndomain1", "yd", "yozourlreplace1", "yu");
        assertEquals("od", ParamUtil.getParamByType("0", true));
        assertEquals("yd", ParamUtil.getParamByType("0", false));
        assertEquals("yu", ParamUtil.getParamByType("1", false));
        assertNull(ParamUtil.getParamByType("9", true));

        // Swapping the codes to preview "21" and edit "22" swaps the key sets: unsuffixed wpspub
        // keys for preview and suffix-1 wpspri keys for edit.
        config("previewbuttongroup", "2", "previewparsingbuttongroup", "1", "editbuttongroup", "2", "editparsingbuttongroup", "2",
                "wpspubdowndomain", "a", "wpspubcallbackparam", "b", "wpspridowndomain1", "c", "wpspriurlreplace1", "d", "wpspricallbackparam1", "e");
        assertEquals(List.of("a", "b", "c", "d", "e"), Arrays.asList(ParamUtil.getParamByType("0", true), ParamUtil.getParamByType("2", true),
                ParamUtil.getParamByType("0", false), ParamUtil.getParamByType("1", false), ParamUtil.getParamByType("2", false)));
        // Likewise, preview group 4 reads the unsuffixed yozo keys and edit group 3 reads
        // onlyofficedowndomain1.
        config("previewbuttongroup", "4", "editbuttongroup", "3", "yozodowndomain", "f", "yozourlreplace", "g", "onlyofficedowndomain1", "h");
        assertEquals(List.of("f", "g", "h"), Arrays.asList(ParamUtil.getParamByType("0", true), ParamUtil.getParamByType("1", true),
                ParamUtil.getParamByType("0", false)));
    }
}
