// Stand-in for the host platform's operation-log service: each entry becomes a bos_log_operation
// row (bizappid, bizobjid, opkey, opname, opdescription).
package kd.bos.log.api;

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
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
