// Stand-in for the host platform's metadata service: a form's configuration (typed JSON) and the
// permission items an entity declares.
package kd.bos.service.metadata;

import java.util.Set;

public interface MetadataService {
    String loadFormConfig(String formId);

    Set<String> loadPermissionItems(String entityNum);
}
