/*
 * Resolves which bill form a view belongs to: list views report their bill form id, bill views
 * their own form id, anything else null.
 */
package kd.bos.svc.util.imp;

import kd.bos.bill.IBillView;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;

public class ImportCommonUtil {
	public static String getBillId(IFormView view) {
		String curFormId = null;
		if (view instanceof IListView) {
			IListView listview = (IListView) view;
			curFormId = listview.getBillFormId();
		} else if (view instanceof IBillView) {
			curFormId = view.getFormShowParameter().getFormId();
		}
		return curFormId;
	}

}
