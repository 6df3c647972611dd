package site.diteng.common.ord.other;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.page.JspPageDialog;

/**
 * A document page whose lines are added from a selection page: the page posts the checked codes
 * (chkPartCode) and a quantity (num) to &lt;form&gt;.appendBody, the document adds them
 * (appendBody with the picked items), and the user goes back to the document's page with the
 * outcome as its message.
 */
public interface ShoppingForm extends IForm {

    /** Adds the picked items to the document being edited. */
    void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException;

    /** The page of the document being edited, where the picked items go back to. */
    IPage modify() throws Exception;

    /** Removes the posted lines from the document being edited. */
    IPage deleteBody() throws Exception;

    default IPage appendBody() throws IOException {
        List<ShopRecord> items = new ArrayList<>();
        int num = 1;
        String text = getRequest().getParameter("num");
        if (text != null && !text.isBlank()) {
            try {
                num = (int) Double.parseDouble(text.trim());
            } catch (NumberFormatException e) {
                num = 1;
            }
        }
        String[] values = getRequest().getParameterValues("chkPartCode");
        if (values == null)
            values = getRequest().getParameterValues("chkPartCode[]");
        if (values != null) {
            for (String value : values) {
                for (String code : value.split(",")) {
                    if (!code.isBlank())
                        items.add(new ShopRecord(code.trim(), num));
                }
            }
        }
        ShoppingHandle sh = new ShoppingHandle();
        appendBody(new JspPageDialog(this), sh, items);
        String target = sh.getRedirectPage() != null ? sh.getRedirectPage() : getId() + ".modify";
        String message;
        if (!sh.getMessages().isEmpty())
            message = String.join("<br/>", sh.getMessages());
        else if (sh.isResult())
            message = String.format(Lang.as("已添加 %d 项，单据共 %d 项"), items.size(), sh.getNum() == null ? 0 : sh.getNum());
        else
            message = Lang.as("没有添加任何资料");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
            buff.setValue("msg", message);
        }
        return new RedirectPage(this, target);
    }
}
