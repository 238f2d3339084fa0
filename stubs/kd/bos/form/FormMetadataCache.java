// Stand-in for the host platform's form metadata cache: a form's configuration, built from the
// entity of the same number in the schema file (stubs/entities.json); unknown form -> KDException.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        FormConfig config = new FormConfig();
        config.setEntityTypeId(type.getName());
        config.setAppId(type.getAppId());
        config.setCaption(new LocaleString(type.getDisplayName().getLocaleValue()));
        return config;
    }
}
