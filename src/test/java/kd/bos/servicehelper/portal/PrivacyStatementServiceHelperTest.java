/*
 * Checks that PrivacyStatementServiceHelper reports which of the requested privacy types the
 * current user has no bos_privacysign row for. With a login signature saved for a new user id,
 * asking for login and register gives needSign true with only register listed. The list overload
 * given only login gives needSign false and an empty list.
 */
package kd.bos.servicehelper.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PrivacyStatementServiceHelperTest {

    @Test
    void needsSignatureForTypesTheCurrentUserHasNotSigned() {
        // A new id keeps signature rows from other tests out of the result.
        long userId = ID.genLongId();
        DynamicObject sign = BusinessDataServiceHelper.newDynamicObject("bos_privacysign");
        sign.set("user", userId);
        sign.set("privacytype", "login");
        SaveServiceHelper.save(new DynamicObject[]{sign});
        RequestContext rc = new RequestContext();
        rc.setCurrUserId(userId);
        RequestContext.set(rc);

        assertEquals(Map.of("needSign", true, "privacyTypes", List.of("register")),
                PrivacyStatementServiceHelper.checkNeedSignPrivacy(new String[]{"login", "register"}));
        assertEquals(Map.of("needSign", false, "privacyTypes", List.of()),
                PrivacyStatementServiceHelper.checkNeedSignPrivacyByList(List.of("login")));
    }
}
