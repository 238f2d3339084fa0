/*
 * Holds the string keys under which attachment code stores and reads mobile-upload state in a
 * cache, such as page ids, an auth code and the attachment row being edited; every value is a
 * plain literal with nothing computed.
 */
package kd.bos.form.attachment.util;

public class AttachmentConstant {

    public static final String REDIS_KEY_UPLOAD_CONTROL_KEY = "redis_key_mobile_upload_control_key";

    public static final String REDIS_KEY_UPLOAD_SOURCE = "redis_key_upload_source";
    public static String REDIS_KEY_QR_PAGE_ID = "redis_key_mobile_upload_qr_pageId";
    public static String REDIS_KEY_SOURCE_PAGE_ID = "redis_key_mobile_upload_source_pageId";
    public static String REDIS_KEY_AUTH_CODE = "redis_key_mobile_upload_auth_code";
    // 正在操作的附件编辑行号
    public static String REDIS_KEY_ATTACHMENT_EDIT_ROW = "redis_key_mobile_upload_attach_edit_row";
    // 正在操作的附件编辑父行号
    public static String REDIS_KEY_ATTACHMENT_EDIT_PARENT_ROW = "redis_key_mobile_upload_attach_edit_prow";

    public static String CACHE_KEY_SYNC_ATTACH = "cache_key_sync_attach";
}
