package cn.cerc.mis.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * One part of an uploaded (multipart) request: a form field or a file.
 */
public class DiskFileItem {
    private final org.apache.commons.fileupload2.core.DiskFileItem item;

    public DiskFileItem(org.apache.commons.fileupload2.core.DiskFileItem item) {
        this.item = item;
    }

    public boolean isFormField() {
        return item.isFormField();
    }

    public String getFieldName() {
        return item.getFieldName();
    }

    /** The file's name as the browser sent it. */
    public String getName() {
        return item.getName();
    }

    public long getSize() {
        return item.getSize();
    }

    public String getContentType() {
        return item.getContentType();
    }

    public InputStream getInputStream() throws IOException {
        return item.getInputStream();
    }

    public byte[] get() {
        return item.get();
    }

    /**
     * The part's content as text (the value of a form field) in ISO-8859-1, the multipart default for a
     * part that names no charset; callers holding UTF-8 text re-decode its bytes.
     */
    public String getString() {
        try {
            return item.getString(StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return item.getString();
        }
    }

}
