// Stand-in for the host platform's parameter reader: a public parameter form's fields are the JSON
// object stored under the form's number in bos_publicparameter (see SystemParamServiceHelper);
// null when none is stored.
package kd.bos.param.service;

import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ParameterReaderServiceStandIn implements IParameterReaderService {
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> loadPublicParameterFromCache(String formId) {
        Object value = SystemParamServiceHelper.loadPublicParameterFromCache(formId);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }
}
