/*
 * Checks that MapServiceUtils.getMapServiceConfiguration reads the single config row with id FID
 * and falls back to defaults when the row is missing. With no row, the service name has a
 * non-empty default and the keys are empty strings. With the oem.env property set to true, the
 * service name is empty as well. Once a row is saved, its values appear under the map's keys,
 * seven entries in all.
 */
package kd.bos.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class MapServiceUtilsTest {

    @Test
    void readsTheStoredRowOrFallsBack() {
        // Deleting the row first makes the fallback path run whatever an earlier test left behind.
        DataStore.delete(MapServiceUtils.BOS_MAP_SERVICE_CONFIG, new Object[]{MapServiceUtils.FID});
        Map<String, String> config = MapServiceUtils.getMapServiceConfiguration();
        assertEquals("amap", config.get("mapService"));
        assertEquals("", config.get("baiduServerKey"));
        System.setProperty("oem.env", "true");
        // The finally block clears the property even if the assertion fails, so later calls see
        // the normal default.
        try {
            assertEquals("", MapServiceUtils.getMapServiceConfiguration().get("mapService"));
        } finally {
            System.clearProperty("oem.env");
        }

        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(MapServiceUtils.BOS_MAP_SERVICE_CONFIG);
        row.set("id", MapServiceUtils.FID);
        row.set(MapServiceUtils.MAP_SERVICE, "baidu");
        row.set(MapServiceUtils.BAIDU_SERVER_KEY, "bs-1");
        row.set(MapServiceUtils.GOOGLE_SECRET_KEY, "gk-2");
        SaveServiceHelper.save(new DynamicObject[]{row});
        config = MapServiceUtils.getMapServiceConfiguration();
        assertEquals("baidu", config.get("mapService"));
        assertEquals("bs-1", config.get("baiduServerKey"));
        assertEquals("gk-2", config.get("googleSecretKey"));
        assertEquals(7, config.size());
        // Deletes the row again so other tests start without it.
        DataStore.delete(MapServiceUtils.BOS_MAP_SERVICE_CONFIG, new Object[]{MapServiceUtils.FID});
    }
}
