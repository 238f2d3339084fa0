// Stand-in for the host platform's file-source codes: where an uploaded file comes from.
package kd.bos.service.attachment;

public enum FileSource {
    PRINT_TPL
}
