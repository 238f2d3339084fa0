/*
 * Checks how ImportCommonUtil.getBillId picks a bill form id, depending on which kind of view it
 * is given.
 */
package kd.bos.svc.util.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.junit.jupiter.api.Test;

import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;

class ImportCommonUtilTest {

    @Test
    void billIdOfListBillAndOtherViews() {
        IListView list = mock(IListView.class);
        when(list.getBillFormId()).thenReturn("sal_order");
        assertEquals("sal_order", ImportCommonUtil.getBillId(list));

        FormShowParameter param = new FormShowParameter();
        param.setFormId("pur_order");
        IBillView bill = mock(IBillView.class);
        when(bill.getFormShowParameter()).thenReturn(param);
        assertEquals("pur_order", ImportCommonUtil.getBillId(bill));

        // A plain form view yields null even though its show parameter carries the same form id
        // that worked for the bill view, so the result follows the view's type rather than the
        // parameter alone.
        IFormView other = mock(IFormView.class);
        when(other.getFormShowParameter()).thenReturn(param);
        assertNull(ImportCommonUtil.getBillId(other));
    }
}
