// Stand-in for the host platform's bill view: a form view editing one bill.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
}
