// Stand-in for the host platform's form view: the page a plug-in works on (page id, data model,
// show parameter, page cache, client services); notifications and child forms go to the client.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    String getPageId();

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    <T> T getService(Class<T> serviceClass);

    void showErrorNotification(String message);

    void showForm(FormShowParameter parameter);
}
