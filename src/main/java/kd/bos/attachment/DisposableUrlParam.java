/*
 * Deprecated one-time URL parameter type; both constructors just delegate to the
 * kd.bos.mservice.attachment superclass.
 */
package kd.bos.attachment;

/**
 * 一次性Url参数
 */
@Deprecated
public class DisposableUrlParam extends kd.bos.mservice.attachment.DisposableUrlParam {

    public DisposableUrlParam() {
    }

    public DisposableUrlParam(String path, String entityNum, Object pkId, String permItem) {
        super(path, entityNum, pkId, permItem);
    }

}
