/*
 * Tells whether the current account was first set up on a given product version or a later one.
 * The account's initial version is kept as a row of bos_initailversion (accountid, version such
 * as "7" or "8.0.2"); only its major number counts. An account without that row predates the
 * record and is on no such version.
 */
package kd.bos.servicehelper.portal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InitailVersionServiceHelper {

    public static boolean isInitailVersion(int version) {
        String accountId = RequestContext.get().getAccountId();
        for (DynamicObject row : QueryServiceHelper.query("bos_initailversion", "version",
                new QFilter[] {new QFilter("accountid", "=", accountId)})) {
            String text = row.getString("version");
            if (text == null || text.trim().isEmpty()) {
                continue;
            }
            try {
                return Integer.parseInt(text.trim().split("\\.")[0]) >= version;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }
}
