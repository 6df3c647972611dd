package site.diteng.common.admin.other.mall;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.mvc.IMenuBar;
import site.diteng.common.admin.other.TBType;

/**
 * 菜单栏：列出当前用户正在编辑（可加入品项）的单据，每笔链接到其编辑页并显示品项数
 */
@Component
public class ShoppingMenuBar implements IMenuBar {

    @Override
    public String buildMenusBar(IForm form) {
        MysqlQuery query = new MysqlQuery(form);
        query.add("select TB_,TBNo_,Num_ from %s", ShoppingImpl.TABLE);
        query.addWhere().eq("CorpNo_", form.getCorpNo()).eq("UserCode_", form.getUserCode()).build();
        query.add("order by UpdateDate_ desc");
        query.openReadonly();
        HtmlWriter html = new HtmlWriter();
        html.print("<ul class=\"menuBar\">");
        while (query.fetch()) {
            TBType tb = TBType.of(query.getString("TB_"));
            String title = tb != null ? tb.title() : query.getString("TB_");
            String url = tb != null ? tb.detailUrl() : "";
            html.print("<li><a href=\"%s?tbNo=%s\">%s %s <span>(%s)</span></a></li>", url,
                    query.getString("TBNo_"), title, query.getString("TBNo_"), query.getInt("Num_"));
        }
        html.print("</ul>");
        return html.toString();
    }

}
