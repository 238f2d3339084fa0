// Stand-in for the host platform's metadata service, answering from seeded bos_formmeta rows
// (number, entityid, permitems as comma-separated ids): the form config names the row's
// entity (the form itself when entityid is blank); a form without a row has no config and no items.
package kd.bos.service.metadata;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MetadataServiceStandIn implements MetadataService {
    private static DynamicObject formMeta(String formId) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id", new QFilter[]{new QFilter("number", "=", formId)});
    }

    @Override
    public String loadFormConfig(String formId) {
        DynamicObject meta = formMeta(formId);
        if (meta == null) {
            return null;
        }
        String entityId = meta.getString("entityid");
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("_Type_", "FormConfig");
        config.put("entityTypeId", entityId == null || entityId.isBlank() ? formId : entityId);
        return SerializationUtils.toJsonString(config);
    }

    @Override
    public Set<String> loadPermissionItems(String entityNum) {
        Set<String> items = new LinkedHashSet<>();
        DynamicObject meta = formMeta(entityNum);
        if (meta != null && meta.getString("permitems") != null) {
            for (String item : meta.getString("permitems").split(",")) {
                if (!item.isBlank()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }
}
