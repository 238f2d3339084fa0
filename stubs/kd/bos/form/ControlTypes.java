// Stand-in for the host platform's typed metadata serializer: reads a JSON object whose "_Type_"
// names a class of this package (e.g. "FormConfig") into that class; untyped JSON is refused.
package kd.bos.form;

import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ControlTypes {
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static Object fromJsonStringToObj(String json) throws Exception {
        Map<?, ?> map = MAPPER.readValue(json, Map.class);
        Object type = map.get("_Type_");
        if (type == null) {
            throw new IllegalArgumentException("no _Type_ in " + json);
        }
        return MAPPER.convertValue(map, Class.forName(ControlTypes.class.getPackageName() + "." + type));
    }
}
