// Stand-in for the host platform's form service: answers from the form's bos_formmeta row (appid,
// guestaccess); a form without a row takes its app from the schema and gives guests no access.
package kd.bos.mservice.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormServiceStandIn implements FormService {
    private static DynamicObject formMeta(String formId) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id", new QFilter[]{new QFilter("number", "=", formId)});
    }

    @Override
    public String getAppId(String formId) {
        DynamicObject meta = formMeta(formId);
        if (meta != null && meta.getString("appid") != null && !meta.getString("appid").isBlank()) {
            return meta.getString("appid");
        }
        try {
            return EntityMetadataCache.getDataEntityType(formId).getAppId();
        } catch (KDException e) {
            return null;
        }
    }

    @Override
    public Boolean checkGuestAccess(String formId) {
        DynamicObject meta = formMeta(formId);
        return meta != null && meta.getBoolean("guestaccess");
    }
}
