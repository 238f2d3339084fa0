/*
 * Entry point for attachment tokens whose claims keep their JSON types; see AttachmentJWTCreator.
 */
package kd.bos.attachment.util;

public class AttachmentJWT {

    public static AttachmentJWTCreator.Builder create() {
        return new AttachmentJWTCreator.Builder();
    }
}
