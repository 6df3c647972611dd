package site.diteng.common.my.forms.ui;

/**
 * Marks a form whose documents take attachments (kept by FrmUploadAnnex).
 */
public interface IFilesUpload {
}
