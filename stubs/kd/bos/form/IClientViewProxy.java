// Stand-in for the host platform's client view proxy: sends control method calls to the browser.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
