/*
 * Drives BillFileMappingWriter, which records the bills that reference a stored file as
 * bos_bill_file_mapping rows keyed by path. write filters a list of AttachmentInfo, saves a row
 * for each new qualifying path and returns the saved values. The syncWriteFileBillMapping
 * overloads reach the same table, either from given infos or by gathering attachment-panel and
 * attachment-field references for a path. Their rows show up later, so the assertions poll through
 * await. removeMappingRecord deletes rows by path, and createAttachInfoForPicture builds an info
 * from a form model. Each scenario puts a fresh user id into its paths so rows from other runs do
 * not collide.
 */
package kd.bos.attachment.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.id.ID;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BillFileMappingWriterTest {

    /**
     * Installs a RequestContext with a newly generated user id and returns it. Callers use the id
     * as the expected creator and as a path segment.
     */
    public static long context() {
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(ID.genLongId());
        RequestContext.set(ctx);
        return ctx.getCurrUserId();
    }

    /**
     * fieldValues alternates field name and value, so an odd count fails with an index error at
     * the last name. Returns the first element of the save result, which callers use as a primary
     * key.
     */
    public static Object seed(String entity, Object... fieldValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[] {row})[0];
    }

    /**
     * Each info targets demo_bill in app demo with attPkId 0; only the field type, download URL
     * and bill id vary.
     */
    public static AttachmentInfo info(FieldType type, String url, String billPkId) {
        AttachmentInfo info = new AttachmentInfo();
        info.setFieldType(type);
        info.setEntityNum("demo_bill");
        info.setAppId("demo");
        info.setBillPkId(billPkId);
        info.setDownloadUrl(url);
        info.setAttPkId(0L);
        return info;
    }

    public static DynamicObject[] rows(String path) {
        return BusinessDataServiceHelper.load("bos_bill_file_mapping", "id", new QFilter[] {new QFilter("path", "=", path)});
    }

    /**
     * Polls up to 100 times with 50 ms between checks, about five seconds, then asserts once more
     * so a timeout shows as a failure.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    void writeSavesQualifyingInfosOnce() throws Exception {
        long userId = context();
        String p = "/h2/write/" + userId;
        // Of the five infos only the first and the last qualify. The ones with a null field type,
        // an empty URL, or writeMapping set to false are skipped, so write returns 2 values.
        List<AttachmentInfo> infos = Arrays.asList(info(FieldType.AttachmentPanel, p + "/a.png", "1001"),
                info(null, p + "/x.png", "1001"), info(FieldType.Label, "", "1001"), info(FieldType.Label, p + "/x.png", "1"),
                info(FieldType.Button, "http://h/download.do?path=%2F%2Fh2%2Fwrite%2F" + userId + "%2F%2Fb.png", "1001"));
        infos.get(0).setFileName("named.png");
        infos.get(3).setWriteMapping(false);
        assertEquals(2, BillFileMappingWriter.write(infos).length);
        DynamicObject row = rows(p + "/a.png")[0];
        assertEquals("demo_bill", row.getDynamicObject("bizobj").getString("number"));
        // A panel upload maps to filelocation "2" and syncstatus "1", with the bill id stored as a
        // long and the explicit file name kept.
        assertEquals(List.of("demo", 1001L, userId, "1", "named.png", "2"), List.of(row.get("appid"), row.get("billpkid"),
                row.get("creator"), row.get("syncstatus"), row.get("filename"), row.get("filelocation")));
        // The button's URL is a download.do link whose path parameter is URL-encoded. It decodes
        // to //h2/write/<id>//b.png and is stored as /h2/write/<id>//b.png, with filelocation "1"
        // and the file name taken from the last segment.
        assertEquals(List.of("1", "b.png"), List.of(rows(p + "//b.png")[0].get("filelocation"), rows(p + "//b.png")[0].get("filename")));
        assertEquals(0, rows(p + "/x.png").length);
        // A second write of the same list saves nothing, because those paths already have rows.
        assertEquals(0, BillFileMappingWriter.write(infos).length);

        // With an empty bill id, each write returns a different value, yet only one row exists for
        // the path afterwards.
        List<AttachmentInfo> newBill = List.of(info(FieldType.ToolBar, p + "/c.png", ""));
        Object first = BillFileMappingWriter.write(newBill)[0];
        assertNotEquals(first, BillFileMappingWriter.write(newBill)[0]);
        assertEquals(1, rows(p + "/c.png").length);

        // The list overload of syncWriteFileBillMapping returns before the row is visible, so the
        // check polls.
        BillFileMappingWriter.syncWriteFileBillMapping(List.of(info(FieldType.AttachmentEdit, p + "/d.png", "7")));
        await(() -> rows(p + "/d.png").length == 1);
    }

    @Test
    void syncByPathGathersPanelAndFieldReferences() throws Exception {
        long userId = context();
        String path = "/h2/sync/" + userId + "/doc.pdf";
        // The panel reference is found through t_bas_filepathmapping, which ties the path to a
        // file id, plus a bos_attachment row with that id for bill 2001. The field reference comes
        // from a bd_attachment row whose url is the path and a bd_attachment_ref row pointing at
        // bill 2002.
        DB.execute(DBRoute.base, "insert into t_bas_filepathmapping (FPATH, FFILEID) values (?, ?)", path, "fid" + userId);
        seed("bos_attachment", "FBILLTYPE", "demo_bill", "FINTERID", "2001", "FFILEID", "fid" + userId, "FATTACHMENTPANEL", "attachmentpanel");
        Object attPk = seed("bd_attachment", "url", path);
        seed("bd_attachment_ref", "attpkid", attPk, "refentitykey", "demo_bill", "attkey", "attfield", "billpkid", 2002L, "entrypkid", 5L);

        BillFileMappingWriter.syncWriteFileBillMapping(path);
        // Waits until both rows exist and both are marked syncstatus "1".
        await(() -> rows(path).length == 2 && Arrays.stream(rows(path)).allMatch(r -> "1".equals(r.get("syncstatus"))));
        assertEquals(List.of(2001L, 2002L), Arrays.stream(rows(path)).map(r -> r.get("billpkid")).sorted().toList());

        String taken = "/h2/sync/" + userId + "/taken.pdf";
        BillFileMappingWriter.write(List.of(info(FieldType.AttachmentPanel, taken, "1")));
        // Here FFILEID holds the path itself and a mapping row already exists. After a fixed pause
        // there is still only one row. A sleep is used because the absence of a row cannot be
        // polled for.
        seed("bos_attachment", "FBILLTYPE", "demo_bill", "FINTERID", "2003", "FFILEID", taken);
        BillFileMappingWriter.syncWriteFileBillMapping(taken);
        Thread.sleep(300);
        assertEquals(1, rows(taken).length);
    }

    @Test
    void removeMappingRecordAndPictureInfo() {
        long userId = context();
        String path = "/h2/picture/" + userId + "/pic.png";
        BillFileMappingWriter.write(List.of(info(FieldType.Label, path, "3")));
        // The "image" type deletes the row written for a Label picture.
        BillFileMappingWriter.removeMappingRecord(path, "image");
        assertEquals(0, rows(path).length);

        IDataModel model = mock(IDataModel.class);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_bill");
        when(model.getDataEntityType()).thenReturn(EntityMetadataCache.getDataEntityType("demo_bill"));
        when(model.getDataEntity()).thenReturn(bill);
        // Before the bill is saved, the bill id comes back empty. After saving, it is the string
        // form of the bill's pk.
        assertEquals("", BillFileMappingWriter.createAttachInfoForPicture(model, "picture", FieldType.Label, path).getBillPkId());
        SaveServiceHelper.save(new DynamicObject[] {bill});
        AttachmentInfo info = BillFileMappingWriter.createAttachInfoForPicture(model, "picture", FieldType.Label, path);
        assertEquals(List.of("demo_bill", "demo", String.valueOf(bill.getPkValue()), "picture", path),
                List.of(info.getEntityNum(), info.getAppId(), info.getBillPkId(), info.getFieldKey(), info.getDownloadUrl()));
        BillFileMappingWriter.write(List.of(info));
        // The "attach" type removes the mapping row as well.
        BillFileMappingWriter.removeMappingRecord(path, "attach");
        assertEquals(0, rows(path).length);
    }
}
