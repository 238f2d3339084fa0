// Stand-in for the host platform's multilingual text: a map of language code to text; the
// current language is zh_CN.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    private static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(DEFAULT_LANG, value);
    }

    public String getLocaleValue() {
        return get(DEFAULT_LANG);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
