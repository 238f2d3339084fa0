/*
 * Carries an enum constant's default text with its resource id and module, so the text is looked
 * up in the current language each time it is read rather than fixed when the enum loads.
 */
package kd.bos.svc.schedule;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceId;
    private final String module;

    public MultiLangEnumBridge(String description, String resourceId, String module) {
        this.description = description;
        this.resourceId = resourceId;
        this.module = module;
    }

    public String getDescription() {
        return loadKDString();
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, module);
    }
}
