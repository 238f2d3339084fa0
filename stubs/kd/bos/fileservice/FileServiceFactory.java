// Stand-in for the host platform's file-service factory: the attachment file service is the class
// named by the system property attachment.filestorage.class, by default the local-folder
// AttachmentFileService.
package kd.bos.fileservice;

import kd.bos.fileservice.impl.AttachmentFileService;

public class FileServiceFactory {
    private static final String STORAGE_CLASS = "attachment.filestorage.class";
    private static volatile FileService attachmentFileService;

    public static FileService getAttachmentFileService() {
        String className = storageClass();
        FileService service = attachmentFileService;
        if (service == null || !service.getClass().getName().equals(className)) {
            try {
                service = (FileService) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("file storage class " + className, e);
            }
            attachmentFileService = service;
        }
        return service;
    }

    public static boolean isDefaultAttachmentFileStorageClass() {
        return AttachmentFileService.class.getName().equals(storageClass());
    }

    private static String storageClass() {
        return System.getProperty(STORAGE_CLASS, AttachmentFileService.class.getName());
    }
}
