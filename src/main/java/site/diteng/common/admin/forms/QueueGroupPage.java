/*
 * Fills a page supplied by the caller with the progress of one queued message group. It shows a
 * message that the document is still being processed, the percentage as text and as a bar width,
 * the counts by state, the current and maximum step, and the start time. It also adds a script
 * that reloads the page every three seconds. It keeps no state of its own and returns the page it
 * was given.
 */
package site.diteng.common.admin.forms;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.mis.core.IPage;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * Shows the progress of a group of queued messages (a document being transferred), in place of the
 * page of the document, which refreshes until the group is done.
 */
@Component
public class QueueGroupPage {

    public IPage execute(UICustomPage page, SqlmqGroupData group) {
        page.setMessage(Lang.as("单据正在后台处理中，请稍后再操作"));
        page.appendContent(html -> {
            html.println("<div class=\"queue-group\">");
            html.println("<div>%s：%s</div>", Lang.as("处理进度"), group.getPercent() + "%");
            // %d%% prints the number followed by a literal percent sign, e.g. 40 gives width:40%.
            html.println("<div class=\"progress\"><div class=\"progress-bar\" style=\"width:%d%%\"></div></div>",
                    group.getPercent());
            html.println("<ul>");
            html.println("<li>%s：%d</li>", Lang.as("总数"), group.getTotal());
            html.println("<li>%s：%d</li>", Lang.as("已完成"), group.getDone());
            html.println("<li>%s：%d</li>", Lang.as("执行中"), group.getRunning());
            html.println("<li>%s：%d</li>", Lang.as("等待中"), group.getWaiting());
            html.println("<li>%s：%d</li>", Lang.as("失败"), group.getFailed());
            html.println("<li>%s：%d/%d</li>", Lang.as("步骤"), group.getCurrentStep(), group.getMaxStep());
            html.println("<li>%s：%s</li>", Lang.as("开始时间"), group.getCreateTime());
            html.println("</ul>");
            html.println("</div>");
        });
        page.addScriptCode(html -> html.println("setTimeout(function() { location.reload(); }, 3000);"));
        return page;
    }
}
