package site.diteng.common.my.forms.ui;

import java.io.IOException;

import org.apache.commons.fileupload2.core.FileUploadException;

import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;

import site.diteng.common.my.forms.FrmUploadAnnex;

/**
 * Marks a form whose documents take attachments (kept by FrmUploadAnnex). The defaults serve the
 * attachment page, the upload and the removal under the form's id; a form may write its own.
 */
public interface IFilesUpload extends IForm {

    default IPage uploadFile() {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId(filesFormId());
        return build.execute();
    }

    default IPage upload() throws IOException, FileUploadException {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId(filesFormId());
        return build.upload();
    }

    default IPage deleteFile() {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId(filesFormId());
        return build.deleteFile();
    }

    private String filesFormId() {
        String id = getId();
        return id == null || id.isEmpty() ? getClass().getSimpleName() : id;
    }
}
