/*
 * Checks PswStrategyCommonUtil's password-policy rules, using a perm_pswstrategy row attached to a
 * saved bos_user. verifyPwdByStrategy returns a map with success and msg, and msg() folds both
 * into one value, adding "|false" on failure. The tests cover length, character classes, repeated
 * and sequential characters from pswparam, and reuse of recent passwords from the salted history
 * string. They also cover the weak-password table, a user without a strategy, and the daily change
 * limit kept in a per-user cache.
 */
package kd.bos.portal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.login.util.PasswordUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

class PswStrategyCommonUtilTest {
    /**
     * At most 2 identical characters in a row, at most 3 sequential characters, and 2 changes per
     * day; both the strategy row and the direct checks use this JSON.
     */
    private static final String PARAM = "{\"max_same_chars\":2,\"max_seq_chars\":3,\"daily_changepsw_limit\":2}";

    private static DynamicObject save(DynamicObject row) {
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /**
     * Builds a user with an optional strategy (minimum length 8, letters in both cases, digits,
     * special characters, weak-password check, last 2 passwords barred) and a comma-separated
     * history of salted hashes in the order given.
     */
    private static long user(boolean withStrategy, String... oldPasswords) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        long id = ID.genLongId();
        user.set("id", id);
        if (withStrategy) {
            DynamicObject s = BusinessDataServiceHelper.newDynamicObject("perm_pswstrategy");
            s.set("minlength", 8);
            for (String flag : new String[]{"isletter", "hascaseletter", "isnumber", "isspecial", "weakpsw"}) {
                s.set(flag, true);
            }
            s.set("repeattimes", 2);
            s.set("pswparam", PARAM);
            user.set("pswstrategy", save(s));
        }
        // History entries are hashed with the user's salt, so a candidate hashed the same way can
        // match one of them.
        String salt = PasswordUtil.getCorrectUserIDSalt(String.valueOf(id));
        StringBuilder his = new StringBuilder();
        for (String old : oldPasswords) {
            his.append(his.length() == 0 ? "" : ",").append(PasswordEncryptUtil.getPasswordWithSalt(salt, old));
        }
        user.set("pswhisstr", his.toString());
        save(user);
        return id;
    }

    private static Object msg(long userId, String psw) {
        Map<String, Object> result = PswStrategyCommonUtil.verifyPwdByStrategy(userId, psw);
        // On success the raw msg is returned, which is null for a valid password.
        return result.get("success").equals(true) ? result.get("msg") : result.get("msg") + "|false";
    }

    @Test
    void verifyPwdByStrategyAppliesEveryRuleOfTheUsersStrategy() {
        DynamicObject weak = BusinessDataServiceHelper.newDynamicObject("perm_weakpsw");
        weak.set("psw", "Welcome#2O24");
        save(weak);
        long id = user(true, "Ancient#81x", "Old#pass91", "Prev#pass82");
        RequestContext rc = new RequestContext();
        rc.setCurrUserId(id);
        RequestContext.set(rc);

        // Only the failing rules are named: "Ab1#" fails length alone, while "abc" fails length
        // and character classes in one message.
        assertEquals("新密码长度不能小于8个字符。|false", msg(id, "Ab1#"));
        assertEquals("新密码长度不能小于8个字符，需要包含数字、大小写字母、特殊字符。|false", msg(id, "abc"));
        assertEquals("新密码需要包含数字、大小写字母、特殊字符。|false", msg(id, "Zebra#Kite"));
        // "aaa" is three identical characters, over the limit of 2; "1234" is four sequential
        // digits, over the limit of 3.
        assertEquals("新密码不能包含3位连续相同字符。|false", msg(id, "Zeb#7Kaaa"));
        assertEquals("新密码不能包含4位正序和倒序数字。|false", msg(id, "Zeb#1234K"));
        // With repeattimes 2, only the last two history entries count, so Old#pass91 is refused
        // while the older Ancient#81x is accepted.
        assertEquals("新密码不能与前2次旧密码一致。|false", msg(id, "Old#pass91"));
        assertNull(msg(id, "Ancient#81x"));
        assertEquals("新密码不能是弱口令。|false", msg(id, "Welcome#2O24"));
        assertNull(msg(id, "Zebra#7Kite"));
        // The one-argument overload takes the user from the current RequestContext.
        assertEquals("新密码长度不能小于8个字符。|false", PswStrategyCommonUtil.verifyPwdByStrategy("Ab1#").get("msg") + "|false");

        // A user without a strategy fails with its own message, while an id with no user row
        // passes with no message.
        assertEquals("保存失败，用户未设置密码策略，请返回上一步设置密码策略后再操作。|false", msg(user(false), "Zebra#7Kite"));
        assertNull(msg(ID.genLongId(), "x"));
    }

    @Test
    void dailyChangeLimitCountsOwnChangesUntilCleared() {
        long id = user(true);
        RequestContext rc = new RequestContext();
        rc.setCurrUserId(id);
        RequestContext.set(rc);
        String user = String.valueOf(id);

        // After one recorded change the limit of 2 is not reached; the second change reaches it,
        // and verifyPwdByStrategy then fails too.
        PswStrategyCommonUtil.setChangePswTimesCache(user);
        assertNull(PswStrategyCommonUtil.checkDailyChangepswLimit(user, PARAM));
        PswStrategyCommonUtil.setChangePswTimesCache(user);
        assertEquals("修改失败，已达到每天允许修改密码的次数上限", PswStrategyCommonUtil.checkDailyChangepswLimit(user, PARAM));
        assertEquals(false, PswStrategyCommonUtil.verifyPwdByStrategy("Zebra#7Kite").get("success"));

        // With a different current user, the check passes for the same user id, and clearing the
        // cache resets the count.
        rc.setCurrUserId(id + 1);
        assertNull(PswStrategyCommonUtil.checkDailyChangepswLimit(user, PARAM));
        rc.setCurrUserId(id);
        PswStrategyCommonUtil.clearChangePswTimesCache(user);
        assertNull(PswStrategyCommonUtil.checkDailyChangepswLimit(user, PARAM));
    }

    @Test
    void checkPwdCharsUsesPswparam() {
        // max_same_chars 2 refuses "AaA", so case is ignored; max_seq_chars 2 refuses the keyboard
        // run "qwe" and 3 allows it; a blank or unparsable pswparam turns these checks off.
        assertEquals("不能包含3位连续相同字符", PswStrategyCommonUtil.checkPwdChars("xAaA1", "{\"max_same_chars\":2,\"max_seq_chars\":0}"));
        assertEquals("不能包含3位键盘相邻字母", PswStrategyCommonUtil.checkPwdChars("1qwe9", "{\"max_same_chars\":0,\"max_seq_chars\":2}"));
        assertNull(PswStrategyCommonUtil.checkPwdChars("1qwe9", "{\"max_same_chars\":0,\"max_seq_chars\":3}"));
        assertNull(PswStrategyCommonUtil.checkPwdChars("aaaa", " "));
        assertNull(PswStrategyCommonUtil.checkPwdChars("aaaa", "{bad json"));
    }
}
