// Stand-in for the host platform's operation-log service: each entry becomes a bos_log_operation
// row (bizappid, bizobjid, opkey, opname, opdescription, user, time) with the current request's user.
package kd.bos.log.api;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogServiceStandIn implements ILogService {
    @Override
    public void addLog(AppLogInfo logInfo) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        row.set("bizappid", logInfo.getBizAppID());
        row.set("bizobjid", logInfo.getBizObjID());
        row.set("opkey", logInfo instanceof OpLogAppInfo ? ((OpLogAppInfo) logInfo).getOpKey() : null);
        row.set("opname", logInfo.getOpName());
        row.set("opdescription", logInfo.getOpDescription());
        row.set("user", RequestContext.get() == null ? 0L : RequestContext.get().getCurrUserId());
        row.set("time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
