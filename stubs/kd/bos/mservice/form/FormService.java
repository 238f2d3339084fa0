// Stand-in for the host platform's form service: the app a form belongs to and whether guests may open it.
package kd.bos.mservice.form;

public interface FormService {
    String getAppId(String formId);

    Boolean checkGuestAccess(String formId);
}
