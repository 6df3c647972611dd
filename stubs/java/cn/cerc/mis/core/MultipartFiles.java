package cn.cerc.mis.core;

import java.util.List;

import org.apache.commons.fileupload2.core.FileUploadException;

/**
 * The parts (fields and files) of the form's multipart request.
 */
public class MultipartFiles {

    public static List<DiskFileItem> get(IForm form) throws FileUploadException {
        return UploadFiles.parse(form.getRequest());
    }

}
