package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.UrlRecord;
import site.diteng.common.my.forms.FrmUploadAnnex;

/**
 * A toolbar link to the attachments of a document, with their number as a badge.
 */
public class NumBadgeItem {

    public static UrlRecord get(UICustomPage page, String caption, String site, String tbNo) {
        int count = FrmUploadAnnex.count(page.getForm(), tbNo);
        String name = count > 0 ? String.format("%s<span class=\"badge\">%d</span>", caption, count) : caption;
        return new UrlRecord(site, name).putParam("tbNo", tbNo);
    }
}
