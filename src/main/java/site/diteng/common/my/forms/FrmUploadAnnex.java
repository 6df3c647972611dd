/*
 * Serves a document's attachment page and its upload and delete requests, keeping each document's
 * files as plain files in one folder per corp and document number. execute lists that folder
 * through getFiles, and renders an upload form and delete links when editable allows. upload,
 * deleteFile and photographUpload write or remove files in that folder. upload and deleteFile end
 * by redirecting through back to the form's uploadFile page with tbNo, status and msg, so the
 * status check repeats on every round. Every request first checks tbNo with validTbNo, and every
 * stored or deleted name passes through safeName.
 */
package site.diteng.common.my.forms;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletDiskFileUpload;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.utils.FileIcon;

/**
 * The attachments of a document (request parameter tbNo), for the form named by setFormId: lists,
 * uploads and deletes them. They are kept in the object storage, under
 * &lt;oss.dir&gt;/annex/&lt;corp&gt;/&lt;tbNo&gt;/, and served at /oss/annex/&lt;corp&gt;/&lt;tbNo&gt;/&lt;name&gt;.
 * The form's own uploadFile, upload and deleteFile actions call execute, upload and deleteFile.
 */
@Component
@Scope("prototype")
public class FrmUploadAnnex extends CustomForm {
    /**
     * Prefix of the form's action URLs: execute and back build formId.upload, formId.deleteFile
     * and formId.uploadFile from it, so it must be set before any of them run.
     */
    private String formId;
    /**
     * Links that execute adds to the page header's left menu, in the order they were added.
     */
    private final List<UrlRecord> menuPath = new ArrayList<>();
    /**
     * False by default, and then editable allows changes for any status value.
     */
    private boolean newStatusEnum;
    private boolean photograph;
    /**
     * Identity by default; upload and photographUpload apply it to an already sanitized name and
     * sanitize its result again.
     */
    private UnaryOperator<String> fileNameBuilder = name -> name;
    /**
     * Null means getFiles returns every file in the folder unfiltered.
     */
    private Consumer<DataSet> dataCallBack;

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void addMenuPath(String url, String caption) {
        menuPath.add(new UrlRecord(url, caption));
    }

    /** The status parameter is an ordinal of TBStatusEnum. */
    public void isNewStatusEnum() {
        this.newStatusEnum = true;
    }

    /** Offers taking a photo on a phone besides choosing a file. */
    public void setPhotograph(boolean photograph) {
        this.photograph = photograph;
    }

    /** Gives the stored name of an uploaded file from its own name. */
    public void cusFileName(UnaryOperator<String> builder) {
        this.fileNameBuilder = builder;
    }

    /** Lets the form filter the listed files (deleting rows of the data set: fileName_, url_, size_). */
    public void dataCallBack(Consumer<DataSet> callback) {
        this.dataCallBack = callback;
    }

    /** Whether files may be added and deleted: not for a void document. */
    private boolean editable() {
        // An absent or empty status allows changes. Otherwise changes are blocked only when
        // newStatusEnum is set and the value equals the decimal ordinal string of that
        // TBStatusEnum constant.
        String status = getRequest().getParameter("status");
        if (Utils.isEmpty(status))
            return true;
        return !newStatusEnum || !String.valueOf(TBStatusEnum.已作废.ordinal()).equals(status);
    }

    private Path folder(String tbNo) {
        // Resolves under the current form's corp; the static overload lets count work from any
        // handle.
        return folder(getCorpNo(), tbNo);
    }

    private static Path folder(String corpNo, String tbNo) {
        // Falls back to target/oss when oss.dir is not configured; corp and tbNo become two nested
        // folder names, so tbNo must be a single segment.
        return Path.of(ServerConfig.getProperty("oss.dir", "target/oss"), "annex", corpNo, tbNo);
    }

    /** How many files the document of the handle's corp has. */
    public static int count(IHandle handle, String tbNo) {
        // A blank tbNo, or a folder that does not exist (listFiles then gives null), counts as 0;
        // the File::isFile filter leaves subfolders out.
        File[] files = Utils.isEmpty(tbNo) ? null : folder(handle.getCorpNo(), tbNo).toFile().listFiles(File::isFile);
        return files == null ? 0 : files.length;
    }

    private static String safeName(String name) {
        // The greedy pattern drops everything up to the last slash or backslash, then control
        // characters and :*?"<>| become underscores; e.g. "C:\docs\rep?.pdf" gives "rep_.pdf".
        String result = name == null ? "" : name.replaceAll(".*[/\\\\]", "").replaceAll("[\\x00-\\x1f:*?\"<>|]", "_");
        // An empty result, or one starting with a dot, gets a leading underscore, so ".." and
        // ".hidden" are stored as "_.." and "_.hidden"; null input gives "_".
        return result.isEmpty() || result.startsWith(".") ? "_" + result : result;
    }

    private boolean validTbNo(String tbNo) {
        // tbNo is joined as one folder name and written into links and HTML as is, so only word
        // characters and hyphens pass: "AB-12_3" passes, "../x" and "a b" fail.
        return !Utils.isEmpty(tbNo) && tbNo.matches("[\\w\\-]+");
    }

    /** The files of the document: fileName_, url_, size_. */
    public DataSet getFiles(String tbNo) {
        DataSet dataSet = new DataSet();
        // A missing folder gives null and so an empty data set; File's natural order sorts by
        // path, which here means by name.
        File[] files = folder(tbNo).toFile().listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                dataSet.append();
                dataSet.setValue("fileName_", file.getName());
                // URLEncoder does form encoding and turns spaces into '+', so '+' is swapped for
                // %20 to suit a path segment: "my file+1.pdf" becomes "my%20file%2B1.pdf", because
                // a literal plus has already become %2B.
                dataSet.setValue("url_", String.format("/oss/annex/%s/%s/%s", getCorpNo(), tbNo,
                        URLEncoder.encode(file.getName(), StandardCharsets.UTF_8).replace("+", "%20")));
                dataSet.setValue("size_", file.length());
            }
        }
        if (dataCallBack != null) {
            // The cursor is put on the first row before the callback sees the data set.
            dataSet.first();
            dataCallBack.accept(dataSet);
        }
        return dataSet;
    }

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        for (UrlRecord item : menuPath)
            header.addLeftMenu(item.getSite(), item.getName());
        header.setPageTitle(Lang.as("附件管理"));
        String tbNo = getRequest().getParameter("tbNo");
        // An invalid tbNo ends with just the message and no content, so no upload form is offered.
        if (!validTbNo(tbNo))
            return page.setMessage(Lang.as("单号不能为空"));
        // status is carried into the upload action and the delete links so that upload and
        // deleteFile repeat the editable check for the same status.
        String status = Utils.isEmpty(getRequest().getParameter("status")) ? "" : getRequest().getParameter("status");
        boolean editable = editable();
        DataSet files = getFiles(tbNo);
        String message = getRequest().getParameter("msg");
        // msg arrives from back's redirect and is HTML-encoded before it is displayed.
        if (!Utils.isEmpty(message))
            page.setMessage(UIComponent.htmlEncode(message));
        page.appendContent(html -> {
            html.println("<div class=\"annex\">");
            html.println("<div class=\"annex-title\">%s %s</div>", Lang.as("单号"), tbNo);
            if (editable) {
                // upload reads tbNo and status with getParameter before it parses the multipart
                // body, so they travel in the query string.
                html.println("<form method=\"post\" action=\"%s.upload?tbNo=%s&status=%s\" enctype=\"multipart/form-data\">",
                        formId, tbNo, UIComponent.htmlEncode(status));
                html.print("<input type=\"file\" name=\"file\" multiple");
                if (photograph)
                    html.print(" accept=\"image/*\" capture=\"environment\"");
                html.println(">");
                html.println("<button type=\"submit\">%s</button>", Lang.as("上传"));
                html.println("</form>");
            }
            outputFiles(html, files, tbNo, status, editable);
            html.println("</div>");
        });
        return page;
    }

    private void outputFiles(HtmlWriter html, DataSet files, String tbNo, String status, boolean editable) {
        // An empty list shows a placeholder and skips the list markup.
        if (files.size() == 0) {
            html.println("<div class=\"annex-empty\">%s</div>", Lang.as("暂无附件"));
            return;
        }
        html.println("<ul class=\"annex-files\">");
        // Rewinds first, since the callback in getFiles may have moved the cursor.
        files.first();
        while (files.fetch()) {
            String name = files.getString("fileName_");
            String url = files.getString("url_");
            // Image files show themselves as their icon; other types get FileIcon's icon for the
            // name.
            html.print("<li><img src=\"%s\" class=\"annex-icon\"> ", FileIcon.isImage(name) ? url : FileIcon.getIcon(name));
            html.print("<a href=\"%s\" target=\"_blank\">%s</a>", url, name);
            if (editable) {
                UrlRecord delete = new UrlRecord();
                // The delete link repeats tbNo and status so deleteFile can recheck both, and it
                // sends the stored name, which deleteFile resolves in the same folder.
                delete.setSite(formId + ".deleteFile").putParam("tbNo", tbNo).putParam("status", status)
                        .putParam("fileName", name);
                html.print(" <a href=\"%s\" onclick=\"return confirm('%s')\">%s</a>", delete.getUrl(),
                        Lang.as("确定要删除此附件吗？"), Lang.as("删除"));
            }
            html.println("</li>");
        }
        html.println("</ul>");
    }

    private RedirectPage back(String tbNo, String message) {
        // Redirects to the uploadFile action, which the class notes map to execute; with an empty
        // tbNo, execute answers with its own empty-number message before it reads msg.
        RedirectPage page = new RedirectPage(this, formId + ".uploadFile").put("tbNo", tbNo);
        String status = getRequest().getParameter("status");
        // status is passed on only when the current request had one, so the next page reaches the
        // same editable outcome.
        if (!Utils.isEmpty(status))
            page.put("status", status);
        if (!Utils.isEmpty(message))
            page.put("msg", message);
        return page;
    }

    /** Stores the files posted (multipart, field "file") with the document tbNo. */
    public IPage upload() throws IOException, FileUploadException {
        String tbNo = getRequest().getParameter("tbNo");
        if (!validTbNo(tbNo))
            return back("", Lang.as("单号不能为空"));
        if (!editable())
            return back(tbNo, Lang.as("当前状态不允许上传附件"));
        Path folder = folder(tbNo);
        // Creates the document folder on the first upload and leaves an existing folder as it is.
        Files.createDirectories(folder);
        int count = 0;
        // Parses with default settings into disk-backed items; form fields in the same body are
        // skipped below.
        List<DiskFileItem> items = new JakartaServletDiskFileUpload().parseRequest(getRequest());
        for (DiskFileItem item : items) {
            // Skips plain fields and file inputs left empty, which post a part with no file name.
            if (item.isFormField() || Utils.isEmpty(item.getName()))
                continue;
            // Sanitized before and after the builder: the builder sees a bare name such as "a.pdf"
            // from "C:\docs\a.pdf", and whatever it returns cannot name another folder.
            String name = safeName(fileNameBuilder.apply(safeName(item.getName())));
            try (InputStream in = item.getInputStream()) {
                // A file of the same name replaces the stored one.
                Files.copy(in, folder.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            }
            // Removes the item's temporary storage once it has been copied.
            item.delete();
            count++;
        }
        // A post with no chosen file counts 0 and asks the user to choose one.
        return back(tbNo, count == 0 ? Lang.as("请选择要上传的文件") : Lang.as("上传成功"));
    }

    /** Deletes the file fileName of the document tbNo. */
    public IPage deleteFile() {
        String tbNo = getRequest().getParameter("tbNo");
        String fileName = getRequest().getParameter("fileName");
        if (!validTbNo(tbNo) || Utils.isEmpty(fileName))
            return back(validTbNo(tbNo) ? tbNo : "", Lang.as("参数错误"));
        if (!editable())
            return back(tbNo, Lang.as("当前状态不允许删除附件"));
        // safeName keeps only the last segment, so "../x.pdf" targets x.pdf inside this document's
        // folder.
        File file = folder(tbNo).resolve(safeName(fileName)).toFile();
        // A missing file and a failed delete give the same not-found message.
        return back(tbNo, file.isFile() && file.delete() ? Lang.as("删除成功") : Lang.as("文件不存在"));
    }

    /** Stores a photo taken on a phone: parameter image, a data URL of a JPEG or PNG; answers JSON. */
    public void photographUpload() {
        String tbNo = getRequest().getParameter("tbNo");
        String image = getRequest().getParameter("image");
        boolean result = false;
        String message;
        try {
            // Needs a valid tbNo and a value starting with data:image/; a failure ends up as the
            // JSON message with result false.
            if (!validTbNo(tbNo) || Utils.isEmpty(image) || !image.startsWith("data:image/"))
                throw new IllegalArgumentException(Lang.as("参数错误"));
            // Only a PNG data URL gets .png; every other image type, such as data:image/webp, is
            // written as .jpg.
            String ext = image.startsWith("data:image/png") ? ".png" : ".jpg";
            // Decodes what follows the first comma. Without a comma, indexOf gives -1 and the
            // whole string is decoded; its ':' makes the decoder throw IllegalArgumentException,
            // which is caught below.
            byte[] data = Base64.getDecoder().decode(image.substring(image.indexOf(',') + 1));
            Path folder = folder(tbNo);
            Files.createDirectories(folder);
            // The name is photo_ plus the current milliseconds, e.g. photo_123.png at millisecond
            // 123, passed through the builder and then safeName.
            Files.write(folder.resolve(safeName(fileNameBuilder.apply("photo_" + System.currentTimeMillis() + ext))), data);
            result = true;
            message = Lang.as("上传成功");
        } catch (IOException | IllegalArgumentException e) {
            // The exception's message becomes the reply text.
            message = e.getMessage();
        }
        try {
            getResponse().setContentType("application/json;charset=UTF-8");
            // Only backslashes and double quotes are escaped for the JSON string; the reply has
            // the form {"result":true,"message":"..."} or the same with false.
            getResponse().getWriter().print(String.format("{\"result\":%s,\"message\":\"%s\"}", result,
                    message == null ? "" : message.replace("\\", "\\\\").replace("\"", "\\\"")));
        } catch (IOException e) {
            // A failure to write the reply is rethrown unchecked, since the method declares no
            // checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
