package site.diteng.common.admin.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoFieldNew.TBStatus;

/**
 * HTML of document values for list blocks: a document number linked to its page, a status icon.
 */
public class SsrTemplateUtils {

    /** The document number of the field, linked to the page of the document when its type has one. */
    public static String getTBlinkField(DataRow row, String field) {
        return link(TBLinkField.getUrl(row, field), row.getString(field));
    }

    /** The document number and line ("TBNo-It"), linked to the page of the document at that line. */
    public static String getTBlinkField(DataRow row, String field, String itField) {
        String tbNo = row.getString(field);
        if (Utils.isEmpty(tbNo))
            return "";
        String url = TBLinkField.getUrl(row, field);
        String text = tbNo + "-" + row.getString(itField);
        return link(Utils.isEmpty(url) ? "" : url + "&it=" + row.getString(itField), text);
    }

    private static String link(String url, String text) {
        if (Utils.isEmpty(url))
            return UIComponent.htmlEncode(text);
        return String.format("<a href=\"%s\">%s</a>", UIComponent.htmlEncode(url), UIComponent.htmlEncode(text));
    }

    /** The icon of the row's Status_ (an ordinal of TBStatusEnum), with the sign-off user of FlowUser_. */
    public static String getTBNoFieldStatusNew(DataRow row) {
        return statusIcon(row, "Status_");
    }

    /** The status icon of the row's statusField (an ordinal of TBStatusEnum). */
    public static String statusIcon(DataRow row, String statusField) {
        TBStatus status = new TBStatus(row.getInt(statusField));
        if (row.exists("FlowUser_"))
            status.setFlowUser(row.getString("FlowUser_"));
        return String.format("<img src=\"%s\" alt=\"%s\" title=\"%s\" class=\"tb-status\">", status.getImage(),
                status.getName(), UIComponent.htmlEncode(status.getTitle()));
    }

    /** The status icon, then the document number linked to url (when given). */
    public static String tbNoWithStatus(DataRow row, String field, String statusField, String url) {
        return statusIcon(row, statusField) + link(url, row.getString(field));
    }
}
