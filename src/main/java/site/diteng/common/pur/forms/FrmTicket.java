package site.diteng.common.pur.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.page.ResultMessage;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.pur.services.CredentialTicket;
import site.diteng.common.pur.services.TicketFactory;

/**
 * The copy of a document (the pages' saveTicket): remembers the document tb, tbNo the user copied, which
 * the pages of that kind then offer to paste.
 */
@Component
@Scope("prototype")
@Permission(Permission.USERS)
public class FrmTicket extends CustomForm {

    @Override
    public IPage execute() {
        CredentialTicket ticket = TicketFactory.create(getRequest().getParameter("tb"));
        ticket.setTBNo(getRequest().getParameter("tbNo"));
        TicketFactory.save(this, ticket);
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        rm.setResult(true);
        rm.setMessage(Lang.as("复制成功，请到要粘贴的单据点击粘贴"));
        jsonPage.setData(rm);
        return jsonPage;
    }
}
