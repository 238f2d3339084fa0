// Stand-in for the host platform's attachment-field model: the references of a bd_attachment row
// are the seeded bd_attachment_ref rows with its key (entity, field, bill and entry keys).
package kd.bos.mservice.svc.attach;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AttachmentFieldModelProxyStandIn implements IAttachmentFieldModelProxy {
    @Override
    public List<Map> getAttachmentRefList(Object attachmentPk) {
        List<Map> refs = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("bd_attachment_ref", "id",
                new QFilter[]{new QFilter("attpkid", "=", attachmentPk)})) {
            Map<String, Object> ref = new HashMap<>();
            ref.put("refEntityKey", row.getString("refentitykey"));
            ref.put("attKey", row.getString("attkey"));
            ref.put("billPkId", row.get("billpkid"));
            ref.put("entryPkId", row.get("entrypkid"));
            refs.add(ref);
        }
        return refs;
    }
}
