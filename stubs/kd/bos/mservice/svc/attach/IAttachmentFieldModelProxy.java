// Stand-in for the host platform's attachment-field model: where a bd_attachment file is referenced.
package kd.bos.mservice.svc.attach;

import java.util.List;
import java.util.Map;

public interface IAttachmentFieldModelProxy {
    List<Map> getAttachmentRefList(Object attachmentPk);
}
