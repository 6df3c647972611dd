/*
 * Inserts three failed tasks into the queue table, then opens FrmTaskFailedList filtered by a
 * document number. Only the task of corp 100001 whose group code holds that number may be listed;
 * the other corp's failure and the task without a group code stay hidden, although the unfiltered
 * list shows the latter.
 */
package site.diteng.common.admin.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.sytenix.TestServer;

/**
 * A document whose transfer failed links to FrmTaskFailedList with its number: the failed task of that
 * document is listed with its error, a failure of another corp is not.
 */
class FrmTaskFailedListTest {

    @Test
    void failedTasksOfTheDocument() throws Exception {
        HttpClient client = TestServer.signedIn();
        String tbNo = "AP" + System.currentTimeMillis();
        failed("100001", "单据抛转" + tbNo + "(100001)#" + UUID.randomUUID().toString().substring(0, 8), "科目不存在：2202");
        failed("100002", "单据抛转" + tbNo + "(100002)#x", "其他公司的错误" + tbNo);
        // This message contains the number without its "AP" prefix and the row has an empty group
        // code, so it must match only the unfiltered list.
        failed("100001", "", "别的任务错误" + tbNo.substring(2));

        String page = TestServer.get(client, "/forms/FrmTaskFailedList?order=" + tbNo).body();
        assertTrue(page.contains("科目不存在：2202") && page.contains("单据抛转" + tbNo), page);
        assertFalse(page.contains("其他公司的错误"), page);
        assertFalse(page.contains("别的任务错误"), page);
        assertTrue(TestServer.get(client, "/forms/FrmTaskFailedList").body().contains("别的任务错误" + tbNo.substring(2)));
    }

    /**
     * Each row gets a random 32-character id, the QueueAccSourceAP topic, step 1 and status 3, and
     * the given corp, group code and error message.
     */
    private static void failed(String corpNo, String groupCode, String message) throws Exception {
        String sql = "insert into s_mis_queue (msg_id_,topic_,corp_no_,user_code_,body_,group_code_,step_,status_,"
                + "message_,create_time_,update_time_) values (?,'QueueAccSourceAP',?,'admin','{}',?,1,3,?,now(),now())";
        TestServer.update(sql, UUID.randomUUID().toString().replace("-", ""), corpNo, groupCode, message);
    }
}
