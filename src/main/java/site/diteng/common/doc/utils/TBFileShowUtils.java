package site.diteng.common.doc.utils;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIA;
import cn.cerc.ui.vcl.UIDiv;

import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * Shows the attachments of a document (fileName_, url_ as MyOss lists them) on its page, each a
 * link opening the file; in one column on phones.
 */
public class TBFileShowUtils {
    private final IForm form;
    private final UICustomPage page;
    private final String formId;

    public TBFileShowUtils(IForm form, UICustomPage page, String formId) {
        this.form = form;
        this.page = page;
        this.formId = formId;
    }

    public void fileShow(boolean phone, DataSet files) {
        if (files == null || files.size() == 0)
            return;
        UIComponent content = page.getContent();
        UIDiv box = new UIDiv(content).setCssClass("tbFiles");
        box.setId(formId + "_files");
        new UIDiv(box).setText(String.format(Lang.as("附件（%s）："), files.size()));
        files.first();
        while (files.fetch()) {
            UIDiv line = new UIDiv(box);
            line.setCssStyle(phone ? "display: block;" : "display: inline-block; margin-right: 1em;");
            new UIA(line).setHref(files.getString("url_")).setTarget("_blank").setText(files.getString("fileName_"));
        }
    }
}
