/*
 * Switches the language stored in the current session, but only when a request context exists, the
 * user id is not the guest value -1, the requested language differs from the session's current
 * one, and it matches an enabled language; only then is the session's language attribute
 * rewritten, and the return value reports whether that happened.
 */
package kd.bos.login.service.impl;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.inte.api.EnabledLang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.ILanguageService;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.session.SessionManager;

/** * 切换语言服务 */
public class LanguageServiceImpl implements ILanguageService {

    private static Log logger = LogFactory.getLog(LanguageServiceImpl.class);

    @Override
    public boolean switchCurUserLanguage(String lang) {
        RequestContext context = RequestContext.get();
        if (context == null) {
            logger.info("context is null");
            return false;
        }
        // Appending an empty string turns the id into text, so the guest check works whatever type
        // getCurrUserId returns.
        if (("-1").equals(context.getCurrUserId()+"")) {
            logger.info("user is guest");
            return false;
        }
        boolean needChange = false;
        if (lang.equals(context.getLang().name())) {
            //session中的语言环境和当前传递过来的语言一致,不需要切换
            return false;
        }
        List<EnabledLang> languageList = InteServiceHelper.getEnabledLang();
        for (EnabledLang langObj : languageList) {
            // Enabled-language numbers are matched without regard to case, and the enabled number
            // is what the session stores; the earlier comparison with the current language is
            // case-sensitive.
            if (lang.equalsIgnoreCase(langObj.getNumber())) {
                lang = langObj.getNumber();
                needChange = true;
                break;
            }
        }
        if (needChange) {
            //更换session中语言环境
            SessionManager.editSessionValue(context.getGlobalSessionId(), "language", lang);
        }
        return needChange;
    }
}
