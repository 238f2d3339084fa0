/*
 * Declares switching the current user's language; the default implementation always refuses.
 */
package kd.bos.login.service;

public interface ILanguageService {

    /** * 切换当前用户的语言 * @param lang 语言标识 * @return 切换是否成功 */
    default boolean switchCurUserLanguage(String lang) {
        return false;
    }
}
