/*
 * Reads the map-service provider choice and its keys from one configuration record and returns
 * them as a map of strings. getMapServiceConfiguration queries the bos_mapservice_config entity
 * for the row whose id equals FID and copies each selected column into a fixed set of camel-case
 * map keys. When the row is absent or the query fails, every value falls back to an empty string.
 * The provider value is the exception: outside an OEM environment it falls back to a default
 * provider key instead.
 */
package kd.bos.map;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;

/**
 * 地图服务API工具类.
 *
 **/
public class MapServiceUtils {

	private static final Log log = LogFactory.getLog(MapServiceUtils.class);
    public static final String BOS_MAP_SERVICE_CONFIG = "bos_mapservice_config";
    /**
     * Id of the only configuration row that is read; any other rows in the entity are never
     * consulted.
     */
    public static final long FID = 1738629370681140224L;
    public static final String MAP_SERVICE = "mapservice";
    public static final String AMAP_JS_API_KEY = "amap_jsapikey";
    public static final String AMAP_SECURITY_KEY = "amap_securitykey";
    public static final String AMAP_API_KEY = "amap_apikey";
    public static final String BAIDU_BROWSER_KEY = "baidu_browserkey";
    public static final String BAIDU_SERVER_KEY = "baidu_serverkey";
    public static final String GOOGLE_SECRET_KEY = "google_secret_key";

    public static Map<String, String> getMapServiceConfiguration() {
    	Map<String, String> mapServiceConfig = new HashMap<>(8);
    	boolean isOEM = DevVerifyServiceHelper.isOEMEnv();
        // Outside OEM the provider falls back to MapServiceEnum.DEFAULT's key, while in OEM it
        // falls back to empty, so an OEM environment without a stored record reports no provider.
        String mapService = isOEM ? "" : MapServiceEnum.DEFAULT.getMapKey();
        String aMapJsApiKey = "";
        String aMapSecurityKey = "";
        String aMapApiKey = "";
        String baiduBrowserKey = "";
        String baiduServerKey = "";
        String googleSecretKey = "";
        try {
        	// These column names are the same strings as the constants used to read the result row
        	// below, so adding a key means updating both places.
        	String selectFields = "mapservice,amap_jsapikey,amap_securitykey,amap_apikey,baidu_browserkey,baidu_serverkey,google_secret_key";
            DynamicObjectCollection coll = QueryServiceHelper.query(BOS_MAP_SERVICE_CONFIG, selectFields,
            		new QFilter("id", "=", FID).toArray());
            // Only the first returned row is used; with no rows the defaults set above stay in
            // place.
            if(coll != null && coll.size() > 0) {
                DynamicObject config = coll.get(0);
                mapService = config.getString(MAP_SERVICE);
                aMapJsApiKey = config.getString(AMAP_JS_API_KEY);
                aMapSecurityKey = config.getString(AMAP_SECURITY_KEY);
                aMapApiKey = config.getString(AMAP_API_KEY);
                baiduBrowserKey = config.getString(BAIDU_BROWSER_KEY);
                baiduServerKey = config.getString(BAIDU_SERVER_KEY);
                googleSecretKey = config.getString(GOOGLE_SECRET_KEY);
            }
        } catch (Exception e) {
            // Any query failure is logged and swallowed, so callers always get a fully populated
            // map holding the defaults rather than an exception.
            log.error(e);
        }
        // All seven keys are always put, whatever the query returned, so callers can look them up
        // without checking for presence.
        mapServiceConfig.put("mapService", mapService);
        mapServiceConfig.put("aMapJsApiKey", aMapJsApiKey);
        mapServiceConfig.put("aMapSecurityKey", aMapSecurityKey);
        mapServiceConfig.put("aMapApiKey", aMapApiKey);
        mapServiceConfig.put("baiduBrowserKey", baiduBrowserKey);
        mapServiceConfig.put("baiduServerKey", baiduServerKey);
        mapServiceConfig.put("googleSecretKey", googleSecretKey);
        return mapServiceConfig;
    }
}
