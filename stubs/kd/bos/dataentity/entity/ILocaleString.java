// Stand-in for the host platform's multilingual text: language code to text.
package kd.bos.dataentity.entity;

import java.util.Collection;

public interface ILocaleString {
    Collection<String> values();

    String getLocaleValue();
}
