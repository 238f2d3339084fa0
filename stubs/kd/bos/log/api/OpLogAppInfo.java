// Stand-in for the host platform's localizable operation-log entry: the operation name (with its
// key) and the description (filled with its arguments) come from localizable texts.
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {
    private String opKey;

    public String getOpKey() {
        return opKey;
    }

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        this.opKey = opKey;
        setOpName(opName.loadKDString());
    }

    public void setOpDesc(MultiLangEnumBridge opDesc, String... args) {
        String text = opDesc.loadKDString();
        setOpDescription(args == null || args.length == 0 ? text : String.format(text, (Object[]) args));
    }
}
