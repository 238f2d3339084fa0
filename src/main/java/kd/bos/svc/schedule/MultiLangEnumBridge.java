/*
 * Carries an enum constant's default text with its resource id and module, so the text is looked
 * up in the current language each time it is read rather than fixed when the enum loads.
 */
package kd.bos.svc.schedule;

public class MultiLangEnumBridge extends kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge {

    public MultiLangEnumBridge(String description, String resourceId, String module) {
        super(description, resourceId, module);
    }

    public String getDescription() {
        return loadKDString();
    }
}
