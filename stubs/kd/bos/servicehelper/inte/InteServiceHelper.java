// Stand-in for the host platform's internationalization service: the enabled languages, read from
// the inte_enabledlang rows whose enable flag is set.
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InteServiceHelper {
    public static List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("inte_enabledlang", "number,enable", null)) {
            if (row.getBoolean("enable")) {
                langs.add(new EnabledLang(row.getString("number")));
            }
        }
        return langs;
    }
}
