package cn.cerc.mis.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletDiskFileUpload;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The parts of a multipart request, parsed once and kept on the request for later readers.
 */
public final class UploadFiles {
    private static final String ATTRIBUTE = UploadFiles.class.getName();

    private UploadFiles() {
    }

    @SuppressWarnings("unchecked")
    public static List<DiskFileItem> parse(HttpServletRequest request) throws FileUploadException {
        Object cached = request.getAttribute(ATTRIBUTE);
        if (cached instanceof List<?> list)
            return (List<DiskFileItem>) list;
        List<DiskFileItem> items = new ArrayList<>();
        if (JakartaServletFileUpload.isMultipartContent(request)) {
            JakartaServletDiskFileUpload upload = new JakartaServletDiskFileUpload(
                    DiskFileItemFactory.builder().get());
            upload.setHeaderCharset(java.nio.charset.StandardCharsets.UTF_8);
            for (org.apache.commons.fileupload2.core.DiskFileItem item : upload.parseRequest(request))
                items.add(new DiskFileItem(item));
        }
        request.setAttribute(ATTRIBUTE, items);
        return items;
    }

}
