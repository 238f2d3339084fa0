/*
 * Checks that LanguageServiceImpl.switchCurUserLanguage changes the session's "language" attribute
 * only when the target language is enabled, differs from the current one, and the RequestContext
 * holds a real user. The test saves enabled-language rows and links a session to a new
 * RequestContext through its global session id. It then tries each refused case before and after
 * one successful switch.
 */
package kd.bos.login.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

class LanguageServiceImplTest {

    /**
     * Saves one inte_enabledlang row so the service sees the language as enabled or disabled; each
     * call adds a new row.
     */
    private static void enabledLang(String number, boolean enable) {
        DynamicObject lang = BusinessDataServiceHelper.newDynamicObject("inte_enabledlang");
        lang.set("number", number);
        lang.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[]{lang});
    }

    @Test
    void switchesOnlyToAnotherEnabledLanguageOfARealUser() {
        enabledLang("zh_CN", true);
        enabledLang("en_US", true);
        enabledLang("zh_TW", false);
        // A random session id keeps this session's attributes apart from those of any other run.
        String sid = UUID.randomUUID().toString();
        SessionDAO session = SessionDAOFactory.getSessionDAO(sid);
        session.setAttribute("language", "zh_CN");
        RequestContext rc = new RequestContext();
        rc.setGlobalSessionId(sid);
        rc.setCurrUserId(42L);
        rc.setLang(Lang.zh_CN);
        RequestContext.set(rc);
        LanguageServiceImpl service = new LanguageServiceImpl();

        // Switching to the language already in use and switching to a disabled language both
        // return false and leave the attribute at zh_CN.
        assertFalse(service.switchCurUserLanguage("zh_CN"));
        assertFalse(service.switchCurUserLanguage("zh_TW"));
        assertEquals("zh_CN", session.getAttribute("language"));
        assertTrue(service.switchCurUserLanguage("en_US"));
        assertEquals("en_US", session.getAttribute("language"));

        // Resetting to zh_CN here lets the final assertion show whether either of the refused
        // calls below wrote the attribute.
        session.setAttribute("language", "zh_CN");
        // A user id of -1, and after it a null context, must both refuse the switch even though
        // en_US is enabled.
        rc.setCurrUserId(-1L);
        assertFalse(service.switchCurUserLanguage("en_US"));
        RequestContext.set(null);
        assertFalse(service.switchCurUserLanguage("en_US"));
        assertEquals("zh_CN", session.getAttribute("language"));
    }
}
