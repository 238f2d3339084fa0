/*
 * A message on the common comparison queue: its type code picks the handler (see CtMqServiceEnum)
 * and its data carries what the handler needs. Serializable for the queue and JSON-friendly for
 * the publisher's log line.
 */
package kd.bos.svc.mq;

import java.io.Serializable;
import java.util.Map;

public class CtMqCommonArgs implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String type;
    private final Map<String, Object> data;

    public CtMqCommonArgs(String type, Map<String, Object> data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
