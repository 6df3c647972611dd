package site.diteng.common.my.forms.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import site.diteng.common.my.forms.ui.utils.FileIcon;

/**
 * The attachments of a document on its page (rows name_ and url_ of the data set), with a form
 * uploading more to uploadUrl and a link to the attachment page (manageUrl).
 */
public class UIFilesList extends UIComponent {
    private final String uploadUrl;
    private final String manageUrl;
    private final Map<String, String> hiddens = new LinkedHashMap<>();
    private final UrlRecord downloadUrl = new UrlRecord();
    private String formId;
    private DataSet dataSet = new DataSet();

    public UIFilesList(UIComponent owner, String uploadUrl, String manageUrl) {
        super(owner);
        this.uploadUrl = uploadUrl;
        this.manageUrl = manageUrl;
    }

    public void setFormId(String formId) {
        this.formId = formId;
        downloadUrl.setSite(formId + ".uploadFile");
    }

    public void addHidden(String name, String value) {
        hiddens.put(name, value);
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** The link to the attachment page of the form (parameters to add). */
    public UrlRecord getDonwloadUrl() {
        return downloadUrl;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"files-list\">");
        html.println("<div class=\"files-caption\">%s <a href=\"%s\">%s</a></div>", Lang.as("附件"),
                htmlEncode(formId != null ? downloadUrl.getUrl() : manageUrl), Lang.as("管理"));
        html.println("<ul>");
        dataSet.first();
        while (dataSet.fetch()) {
            String name = dataSet.getString("name_");
            String url = dataSet.getString("url_");
            html.println("<li><img class=\"annex-icon\" src=\"%s\"> <a href=\"%s\" target=\"_blank\">%s</a></li>",
                    htmlEncode(FileIcon.isImage(url) ? url : FileIcon.getIcon(name)), htmlEncode(url), htmlEncode(name));
        }
        html.println("</ul>");
        // a multipart post carries its values in the address, where the upload reads them
        html.println("<form method=\"post\" action=\"%s\" enctype=\"multipart/form-data\">",
                htmlEncode(UrlRecord.buildUrl(uploadUrl, hiddens)));
        html.println("<input type=\"file\" name=\"file\" multiple><button type=\"submit\">%s</button>", Lang.as("上传"));
        html.println("</form>");
        html.println("</div>");
    }
}
