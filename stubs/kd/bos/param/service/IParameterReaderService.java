// Stand-in for the host platform's parameter reader service: the fields of a public parameter form.
package kd.bos.param.service;

import java.util.Map;

public interface IParameterReaderService {
    Map<String, Object> loadPublicParameterFromCache(String formId);
}
