/*
 * Builds permission-parameter maps for attachment and import/export log downloads and stores them
 * as JSON in a distributed cache. Each map is stored under a random id that expires two hours
 * after each write. The genAttacId overloads and genCustomAttacId each build a map and pass it to
 * cachePermissionParam, which returns the id. Callers later hand that id to getPermissionParam,
 * updatePermissionParam or removePermissionParam. isClearImpExpFiles reads a tenant property for
 * the current request.
 */
package kd.bos.svc.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.attachment.DisposableUrlParam;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.session.SystemPropertyUtils;

public class PermissionParam {

    /**
     * One cache client shared by every static method here; each put through it sets a 7200-second
     * expiry.
     */
    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    /**
     * 生成缓存key
     */
    public static String genAttacId(String appId, String entityNum, String logEntityNum, Object logPkId, String fileType) {
        // hasPerm is false, so permItem is chosen from logEntityNum, and any entity other than the
        // two log entities throws.
        Map<String, Object> permissionParam = createPermissionParam(appId, entityNum, logEntityNum, logPkId, fileType, null, false);
        return cachePermissionParam(permissionParam);
    }

    public static String genAttacId(String appId, String entityNum, String logEntityNum, Object logPkId, String fileType, String permId) {
        // hasPerm is true, so permId is stored as permItem exactly as passed, even when null, and
        // logEntityNum is not checked.
        Map<String, Object> permissionParam = createPermissionParam(appId, entityNum, logEntityNum, logPkId, fileType, permId, true);
        return cachePermissionParam(permissionParam);
    }

    public static String genCustomAttacId(DisposableUrlParam disposableUrlParam) {
        Map<String, Object> permissionParam = createPermissionParam(disposableUrlParam);
        // Ids from this method start with "customAttachId" rather than "AttachId".
        return cachePermissionParam(permissionParam, "customAttachId");
    }

    /**
     * Copies six values from the argument; unlike the other overload it stores no appId or
     * fileType, and count comes from the argument instead of the fixed 3.
     */
    public static Map<String, Object> createPermissionParam(DisposableUrlParam disposableUrlParam) {
        Map<String, Object> permissionParam = new HashMap<>();
        permissionParam.put("entityNum", disposableUrlParam.getEntityNum());
        permissionParam.put("permItem", disposableUrlParam.getPermItem());
        permissionParam.put("billPkId", disposableUrlParam.getPkId());
        permissionParam.put("path", disposableUrlParam.getPath());
        permissionParam.put("count", disposableUrlParam.getCount());
        permissionParam.put("disableTime", disposableUrlParam.getDisableTime());
        return permissionParam;
    }

    /**
     * 创建权限参数
     */
    private static Map<String, Object> createPermissionParam(String appId, String entityNum, String logEntityNum,
                                                             Object logPkId, String fileType, String permId, boolean hasPerm) {
        Map<String, Object> permissionParam = new HashMap<>();
        permissionParam.put("appId", appId);
        permissionParam.put("entityNum", entityNum);
        permissionParam.put("logEntityNum", logEntityNum);
        // 如果是日志下载，由于没有实体，这里给默认权限点
        if (hasPerm) {
            permissionParam.put("permItem", permId);
        } else if ("bos_importlog".equals(logEntityNum)) {
            permissionParam.put("permItem", "4730fc9f000003ae");
        } else if ("bos_exportlog".equals(logEntityNum)) {
            permissionParam.put("permItem", "4730fc9f000004ae");
        } else {
            // Reached only when no explicit permission id was given and logEntityNum matches
            // neither log entity, so nothing is cached.
            throw new KDException(new ErrorCode("parameter is illegal", ResManager.loadKDString("参数不合法！", "AttachmentAction_12", "bos-webactions", new Object[0])));
        }
        permissionParam.put("logPkId", logPkId);
        permissionParam.put("fileType", fileType);
        // Every map built by this overload carries count 3.
        permissionParam.put("count", 3);
        return permissionParam;
    }

    public static String cachePermissionParam(Map<String, Object> permissionParam) {
        return cachePermissionParam(permissionParam, "AttachId");
    }

    private static String cachePermissionParam(Map<String, Object> permissionParam, String keyPrefix) {

        // The id is the prefix followed by the 32 hex characters of a random UUID with its four
        // hyphens removed, for example "AttachId" plus 32 characters.
        String attachId = keyPrefix + java.util.UUID.randomUUID().toString().replace("-", "");
        // For a null or empty map, an id is still returned but nothing is cached, so
        // getPermissionParam on it later yields an empty map.
        if (CollectionUtils.isEmpty(permissionParam)) {
            return attachId;
        }
        // 2 * 60 * 60 = 7200 seconds, so the entry lives two hours from this write.
        redisCache.put(attachId, SerializationUtils.toJsonString(permissionParam), 2 * 60 * 60);
        return attachId;
    }

    public static void updatePermissionParam(String attachId, Map<String, Object> permissionParam) {
        // Overwrites whatever is under attachId and restarts the two-hour expiry; it also writes
        // when the id was never cached or has already expired.
        redisCache.put(attachId, SerializationUtils.toJsonString(permissionParam), 2 * 60 * 60);
    }

    public static Map<String, Object> getPermissionParam(String attachId) {
        String permissionParamJson = redisCache.get(attachId);
        // A missing or expired id gives no JSON, so the method returns a new empty map rather than
        // null.
        if (StringUtils.isNotBlank(permissionParamJson)) {
            Map<String, Object> permissionParam = SerializationUtils.fromJsonString(permissionParamJson, Map.class);
            return permissionParam;
        }
        return new HashMap<>();
    }

    /**
     * 获取权限参数列表
     */
    public static List<Map<String, Object>> getPermissionParamList(String attachId) {
        List<Map<String, Object>> permissionParamList = new ArrayList<>();
        // The list always holds exactly one map, which is empty when the id is not cached.
        permissionParamList.add(getPermissionParam(attachId));
        return permissionParamList;
    }

    public static Boolean removePermissionParam(String attachId) {
        redisCache.remove(attachId);
        // Returns true whether or not the key existed.
        return true;
    }

    public static boolean isClearImpExpFiles() {
        // Returns true unless the current tenant sets impexpfiles.persistence to true; the default
        // is false, so clearing is the default. This needs a RequestContext on the current thread.
        return !SystemPropertyUtils.getBooleanExt(RequestContext.get().getTenantId(), "impexpfiles.persistence", false);
    }

}
