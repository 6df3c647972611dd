/*
 * Lists the corp's failed queue messages from the SQL queue table, newest first, with their error
 * text and body. execute reads an optional "order" request parameter. When present, it is echoed
 * in the help and narrows the query to messages whose group code or body matches it; otherwise
 * every failed message of the corp is listed. The rows, capped at 500, go read-only into a grid,
 * and an empty result still shows the grid along with a message.
 */
package site.diteng.common.admin.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageStatus;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

/**
 * The queued tasks of the corp that failed, newest first, with their error. The documents' lists link
 * here for a document whose transfer failed, with its number as "order": then only the tasks of that
 * document are listed (its number in the task's group or content).
 */
@Component
@Scope("prototype")
@Permission(Permission.USERS)
public class FrmTaskFailedList extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("失败任务列表"));
        // "order" is null or empty when the page is opened without it; Utils.isEmpty covers both,
        // so the same test guards the help line and the filter.
        String order = getRequest().getParameter("order");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("列出本公司执行失败的后台任务及其错误原因"));
        if (!Utils.isEmpty(order))
            help.addLine(Lang.as("单号：%s"), order);

        MysqlQuery query = new MysqlQuery(this);
        query.add("select UID_,topic_,group_code_,step_,user_code_,message_,body_,create_time_,update_time_ from %s",
                SqlmqContainer.TABLE);
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", getCorpNo()).eq("status_", MessageStatus.Failed);
        if (!Utils.isEmpty(order)) {
            // The two likes go into their own sub-clause opened by AND, with or only between them,
            // so corp and status stay required and either the group code or the body may match the
            // number.
            SqlWhere sub = where.AND();
            sub.like("group_code_", order, SqlWhere.LinkOptionEnum.All);
            sub.or().like("body_", order, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query.add("order by UID_ desc");
        // With UID_ descending, the 500-row cap keeps the newest failures and leaves older ones
        // out.
        query.setMaximum(500);
        query.openReadonly();
        if (query.size() == 0)
            jspPage.setMessage(Lang.as("没有执行失败的任务"));

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), query);
        new ItField(grid);
        new StringField(grid, Lang.as("任务"), "topic_", 8);
        new StringField(grid, Lang.as("任务组"), "group_code_", 10);
        new StringField(grid, Lang.as("步骤"), "step_", 3);
        new StringField(grid, Lang.as("执行人"), "user_code_", 5);
        new StringField(grid, Lang.as("错误信息"), "message_", 16);
        new StringField(grid, Lang.as("任务内容"), "body_", 16);
        new DateField(grid, Lang.as("建立时间"), "create_time_", 8);
        new DateField(grid, Lang.as("失败时间"), "update_time_", 8);
        return jspPage;
    }
}
