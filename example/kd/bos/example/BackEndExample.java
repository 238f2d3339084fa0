/*
 * Runs one pass through several library areas from a single main method. First it installs a
 * request context. Next it saves a password strategy and the file-server parameter, plus a user
 * whose id is the context's current user id. Then, in order, it checks two passwords, builds a
 * one-time attachment link, reads the preview type and prints a weekly cron expression. Last it
 * writes a print temp file, finds that file's task again from the returned URL and reads the bytes
 * back.
 */
package kd.bos.example;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.id.ID;
import kd.bos.portal.util.PswStrategyCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.svc.schedule.RunCycle;
import kd.bos.svc.schedule.runcycle.RunCyclePeriod;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

/**
 * A short run of the library on the host stand-ins: the caller seeds a request context, a user
 * with a password strategy and the file-server parameter, then calls jobs of several areas.
 */
public class BackEndExample {

    public static void main(String[] args) throws IOException {
        long userId = ID.genLongId();
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(userId);
        ctx.setTenantId("t1");
        ctx.setAccountId("a1");
        ctx.setClientFullContextPath("http://localhost:8080/ierp/");
        // The context is installed before any service-helper call below, so every later step runs
        // with this user, tenant and account.
        RequestContext.set(ctx);

        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("perm_pswstrategy");
        strategy.set("minlength", 8);
        strategy.set("isletter", true);
        strategy.set("isnumber", true);
        strategy.set("isspecial", true);
        // The strategy gets its own save, ahead of the user that references it through
        // pswstrategy.
        SaveServiceHelper.save(new DynamicObject[]{strategy});
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", userId);
        user.set("pswstrategy", strategy);
        DynamicObject fileServer = BusinessDataServiceHelper.newDynamicObject("bos_publicparameter");
        fileServer.set("name", "bos_fileserverconfig");
        // The parameter value is JSON text of a one-entry map, previewbuttongroup to "3", which
        // getPreviewType later reads.
        fileServer.set("value", SerializationUtils.toJsonString(Collections.singletonMap("previewbuttongroup", "3")));
        SaveServiceHelper.save(new DynamicObject[]{user, fileServer});

        // "Zebra#7Kite" has 11 characters with letters, a digit and '#', so it meets each rule of
        // the strategy; "abc" has 3 letters only, short of minlength 8 and with no digit or
        // special character.
        for (String password : new String[]{"Zebra#7Kite", "abc"}) {
            Map<String, Object> result = PswStrategyCommonUtil.verifyPwdByStrategy(userId, password);
            System.out.println("password " + password + ": success=" + result.get("success") + " msg=" + result.get("msg"));
        }

        System.out.println("one-time link: " + AttachmentUrlUtil.generateDisposableUrl(
                "http://localhost:8080/ierp/attachment/download.do?path=t1/a1/report.docx", "bos_svc_attachbill", 1001L));
        System.out.println("preview type from the file-server parameter: " + ParamUtil.getPreviewType());

        RunCycle weekly = new RunCycle();
        weekly.setPeriodType("week");
        weekly.setPeriodValues(RunCyclePeriod.getList("Monday,Friday"));
        // The run time is given in seconds: 9 × 3600 + 30 × 60 = 34200, which is 09:30.
        weekly.setRunTime(9 * 3600 + 30 * 60);
        System.out.println("weekly cron: " + weekly.getCronExpression() + " (" + weekly.getMonitorFrequency() + ")");

        byte[] pdf = "%PDF-1.4 example".getBytes(StandardCharsets.UTF_8);
        String url = PrintFileUtil.saveAsPrintTempUrl(new ByteArrayInputStream(pdf), "report.pdf", true);
        // The returned URL carries the task id in its taskId parameter; looking that id up gives
        // the stored task result.
        PrtTaskResult task = PrtTaskResultServiceHelper.getPrtResult(AttachmentUrlUtil.parseUrl(url).get("taskId"), true);
        // get(0) expects the task to hold at least one attachment; an empty list would throw
        // IndexOutOfBoundsException here.
        String path = task.getAttach().get(0).getFilePath();
        // try-with-resources closes the stream even if reading or printing fails.
        try (InputStream in = PrintFileUtil.getFileInputStream(path)) {
            System.out.println("print temp url: " + url);
            System.out.println("read back from " + path + ": " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
