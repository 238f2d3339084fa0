// Stand-in for the host platform's kinds of controls that hold a file (stored as their code).
package kd.bos.mservice.attachment;

public enum FieldType {
    AttachmentPanel("1"), AttachmentEdit("2"), Button("3"), ToolBar("4"), Label("5"), ReportExportButton("6");

    private final String value;

    FieldType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
