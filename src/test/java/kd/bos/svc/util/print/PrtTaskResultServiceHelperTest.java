/*
 * Round-trips PrtTaskResult objects through PrtTaskResultServiceHelper in its two storage modes. A
 * non-temporary result is expected as a bos_print_result row with one bos_print_result_detail
 * entry per attachment, and a second save under the same task id adds entries. A temporary result
 * is expected back from getPrtResult with its attachment path intact. loopGetPrtResult polls for a
 * task until it appears or the wait runs out.
 */
package kd.bos.svc.util.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class PrtTaskResultServiceHelperTest {

    /**
     * Fills fixed header values and one Attach per id/name pair; each file path is "/p/" plus the
     * name, so reads can be checked against it.
     */
    private static PrtTaskResult result(String taskId, boolean temp, String... attachIdAndNames) {
        PrtTaskResult result = new PrtTaskResult();
        result.setTaskId(taskId);
        result.setTemp(temp);
        result.setUserId("42");
        result.setOrgId("7");
        result.setAppId("app1");
        result.setFormId("form1");
        result.setDiskType("0");
        result.setTaskName("task-1");
        result.setPrinter("p1");
        for (int i = 0; i < attachIdAndNames.length; i += 2) {
            PrtTaskResult.Attach attach = new PrtTaskResult.Attach();
            attach.setAttachId(attachIdAndNames[i]);
            attach.setFileName(attachIdAndNames[i + 1]);
            attach.setFilePath("/p/" + attachIdAndNames[i + 1]);
            attach.setSource("src");
            result.addAttach(attach);
        }
        return result;
    }

    @Test
    void permanentResultIsStoredAsRowsAndReadBack() {
        String taskId = String.valueOf(ID.genLongId());
        // The attach id is null here, yet the read-back attach id equals the detail row's primary
        // key, so permanent results get their ids on save.
        PrtTaskResult first = result(taskId, false, null, "a.pdf");
        first.getExtMap().put("permId", "perm1");
        PrtTaskResultServiceHelper.savePrtResult(first);
        // Saving again with the same task id adds b.pdf as seq 2 instead of replacing a.pdf.
        PrtTaskResultServiceHelper.savePrtResult(result(taskId, false, null, "b.pdf"));

        DynamicObject row = BusinessDataServiceHelper.loadSingle(Long.parseLong(taskId), "bos_print_result");
        DynamicObjectCollection rows = row.getDynamicObjectCollection("bos_print_result_detail");
        assertEquals("1 a.pdf,2 b.pdf", rows.get(0).getInt("seq") + " " + rows.get(0).getString("filename") + ","
                + rows.get(1).getInt("seq") + " " + rows.get(1).getString("filename"));

        PrtTaskResult read = PrtTaskResultServiceHelper.getPrtResult(taskId, false);
        assertEquals("42|7|app1|form1|0|task-1|p1", String.join("|", read.getUserId(), read.getOrgId(), read.getAppId(),
                read.getFormId(), read.getDiskType(), read.getTaskName(), read.getPrinter()));
        // The ext map from the first save is still read back after the second save, which had an
        // empty map.
        assertEquals(Map.of("permId", "perm1"), read.getExtMap());
        assertEquals(2, read.getAttach().size());
        assertEquals(String.valueOf(rows.get(1).getPkValue()), read.getAttach().get(1).getAttachId());
        assertEquals("/p/b.pdf", read.getAttach().get(1).getFilePath());
        // The overload without the boolean returns the same stored owner.
        assertEquals(read.getUserId(), PrtTaskResultServiceHelper.getPrtResult(taskId).getUserId());
    }

    @Test
    void temporaryResultRoundTripsThroughCacheAndLoopFindsAttach() {
        String taskId = String.valueOf(ID.genLongId());
        // This temporary result reuses its task id as the attach id.
        PrtTaskResultServiceHelper.savePrtResult(result(taskId, true, taskId, "t.pdf"));

        PrtTaskResult read = PrtTaskResultServiceHelper.getPrtResult(taskId);
        assertTrue(read.isTemp());
        assertEquals("42|form1|/p/t.pdf", read.getUserId() + "|" + read.getFormId() + "|" + read.getAttach().get(0).getFilePath());
        // An unknown id gives null rather than an exception.
        assertNull(PrtTaskResultServiceHelper.getPrtResult("h4-none", true));

        // The Tuple pairs the result with its attachment; item2 is the very Attach held in item1's
        // list, as assertSame checks.
        Tuple<PrtTaskResult, PrtTaskResult.Attach> found = PrtTaskResultServiceHelper.loopGetPrtResult(taskId, 2000);
        assertEquals(taskId, found.item1.getTaskId());
        assertSame(found.item1.getAttach().get(0), found.item2);

        // For a task that never appears, the call must block for at least the whole 300 ms and
        // then return a Tuple with both items null.
        long start = System.currentTimeMillis();
        Tuple<PrtTaskResult, PrtTaskResult.Attach> none = PrtTaskResultServiceHelper.loopGetPrtResult("h4-missing", 300);
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertNull(none.item1);
        assertNull(none.item2);
    }
}
