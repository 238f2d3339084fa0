// Stand-in for the host platform's list view: a form view listing the bills of one bill form.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();
}
