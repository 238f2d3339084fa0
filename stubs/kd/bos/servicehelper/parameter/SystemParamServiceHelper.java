// Stand-in for the host platform's system parameters. Public parameters are rows of
// bos_publicparameter (name, value as JSON text, e.g. "true" or an object of a parameter form's
// fields); custom parameters are rows of bos_customparam (number, value).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.CustomParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static Object loadPublicParameterFromCache(String name) {
        for (DynamicObject row : QueryServiceHelper.query("bos_publicparameter", "value", new QFilter[] {new QFilter("name", "=", name)})) {
            String value = row.getString("value");
            try {
                return value == null ? null : MAPPER.readValue(value, Object.class);
            } catch (Exception e) {
                return value;
            }
        }
        return null;
    }

    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        QFilter[] filters = customParam.getSearchKeySet().isEmpty() ? null
                : new QFilter[] {new QFilter("number", "in", customParam.getSearchKeySet())};
        Map<String, String> values = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_customparam", "number, value", filters)) {
            values.put(row.getString("number"), row.getString("value"));
        }
        return values;
    }
}
