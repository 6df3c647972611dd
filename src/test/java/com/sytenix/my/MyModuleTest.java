/*
 * Drives the my module end to end against a started test server and checks each outcome in the
 * returned pages and in database rows read back through TestServer.value. The setup signs in as
 * admin once and rewrites the workflow scheme for type AO, and the tests reuse the client and
 * Spring context it keeps in static fields. Records are keyed by names and numbers from unique(),
 * so each test finds its own rows among those left by earlier runs. startSignOff and erpSignOff
 * create the sign-offs that the workflow tests then pass or fail through the FrmMyWorkFlow pages,
 * while a few tests call the workflow bean or services in-process instead of over HTTP.
 */
package com.sytenix.my;

import static com.sytenix.TestServer.update;
import static com.sytenix.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SimpleSession;
import cn.cerc.mis.client.ServiceSign;
import com.sytenix.TestServer;
import com.sytenix.my.forms.workflow.WorkFlowAO;

/**
 * The jobs of the my module through the real start: kanban contents and devices entered on their pages, a
 * document's sign-off started by its workflow and passed or failed from the user's sign-off list, and the
 * approval view of a bill signed elsewhere.
 */
class MyModuleTest {
    /**
     * Spring context of the started server, used to fetch the workflow bean that startSignOff runs
     * directly.
     */
    private static AnnotationConfigApplicationContext context;
    /**
     * Root address of the server, prefixed onto paths for requests that are built by hand rather
     * than through get or post.
     */
    private static String base;
    /**
     * Shared HTTP client that made the admin sign-in; the get and post helpers and the hand-built
     * requests all go through it, so they run as that signed-in user.
     */
    private static HttpClient client;

    /**
     * Runs once before all tests: it signs in, then resets the AO workflow scheme so that
     * startSignOff always meets a single approval step for admin, whatever earlier runs left
     * behind.
     */
    @BeforeAll
    static void start() throws Exception {
        context = TestServer.context();
        base = TestServer.base();
        client = TestServer.client();
        HttpResponse<String> resp = TestServer.signIn(client, "100001", "admin", "admin123");
        // A successful sign-in ends on the default form; any other landing path means the session
        // is not usable and every later request would fail.
        assertTrue(resp.uri().getPath().endsWith("/forms/FrmDefault"), resp.uri().toString());
        // a scheme of other stock-in documents: admin approves
        update("DELETE FROM wf_scheme_step WHERE CorpNo_='100001' AND SchemeUID_ IN (SELECT UID_ FROM wf_scheme"
                + " WHERE CorpNo_='100001' AND TB_='AO')");
        // The steps are deleted first because their subquery finds them through the scheme's UID_;
        // with the scheme row gone, its old steps would no longer be reachable.
        update("DELETE FROM wf_scheme WHERE CorpNo_='100001' AND TB_='AO'");
        update("INSERT INTO wf_scheme (CorpNo_, TB_, It_, SchemeClass_, Condition_) VALUES ('100001', 'AO', 1, '', '')");
        // INSERT ... SELECT takes the UID_ the database gave the new scheme row, so the step does
        // not need that key read back first; Type_ 1 is the value the approving step uses here, as
        // erpSignOff's admin step also shows.
        update("INSERT INTO wf_scheme_step (CorpNo_, SchemeUID_, It_, RuleClass_, Value_, Type_) SELECT '100001', UID_,"
                + " 1, 'WorkflowUser', 'admin', 1 FROM wf_scheme WHERE CorpNo_='100001' AND TB_='AO'");
    }

    /**
     * Wraps TestServer.get with the shared signed-in client.
     */
    private static HttpResponse<String> get(String path) throws Exception {
        return TestServer.get(client, path);
    }

    /**
     * Passes the form fields on as pairs, which every call here lists name first and value second.
     */
    private static HttpResponse<String> post(String path, String... pairs) throws Exception {
        return TestServer.post(client, path, pairs);
    }

    /**
     * Naive byte search that reports whether part occurs anywhere in data. The outer bound keeps i
     * + j inside data, and on the first mismatch continue outer moves to the next start position.
     * For example, data {1,2,3,4} and part {3,4} fail at i = 0 and 1 and match at i = 2; an empty
     * part matches at i = 0.
     */
    private static boolean contains(byte[] data, byte[] part) {
        outer: for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j])
                    continue outer;
            }
            return true;
        }
        return false;
    }

    /**
     * Adds the nanosecond clock modulo 10^8 to the prefix, so a key carries at most eight digits
     * and has no zero padding. For example, a clock of 123456789012 gives "AO56789012". Keys stay
     * apart only while calls are not in the same nanosecond modulo that range.
     */
    private static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime() % 100000000L);
    }

    /** An other stock-in document sent to sign-off: its workflow starts the sign-off. */
    private static String startSignOff() throws Exception {
        // Status_ 2 is the state that check is handed below, and that signOffOfOtherStepRefused
        // later expects the document to keep.
        String tbNo = unique("AO");
        update("INSERT INTO TranC2H (CorpNo_, TBNo_, TB_, Status_, AppUser_, TOriAmount_, Remark_) VALUES ('100001', ?,"
                + " 'AO', 2, 'admin', 1500, 'test')", tbNo);
        WorkFlowAO flow = context.getBean(WorkFlowAO.class);
        // The bean needs a session before check; a fresh SimpleSession for corp 100001 and admin
        // matches the scheme written in start().
        flow.setSession(new SimpleSession("100001", "admin"));
        DataRow head = DataRow.of("TBNo_", tbNo, "Status_", 2, "TOriAmount_", 1500, "WHCode_", "W01", "Remark_", "test");
        // check returns false because the single admin step is still open, and it leaves a
        // wf_flowh row for the document with Status_ 0, which the sign-off tests then pass or
        // fail.
        assertFalse(flow.check(head), "the sign-off waits for its approver");
        assertEquals("0", value("SELECT Status_ FROM wf_flowh WHERE CorpNo_='100001' AND TBNo_=?", tbNo));
        return tbNo;
    }

    @Test
    void kanbanContentAndDevice() throws Exception {
        // 看板内容: added on its page, then shown on its edit page
        String name = unique("大厅看板");
        // The post returns after a redirect, so added.uri() is the final page; reaching the modify
        // page with an advertNo shows that the append succeeded.
        HttpResponse<String> added = post("/forms/FrmAdvertContent.append", "advert_name_", name, "type_", "0",
                "summary_", "http://example.com/board", "remark_", "test", "opera", "append");
        assertTrue(added.uri().toString().contains("FrmAdvertContent.modify?advertNo="), added.uri().toString());
        // The advert number is looked up by the unique name, since the content's key is given by
        // the server and does not appear in the form fields.
        String advertNo = value("SELECT advert_no_ FROM s_advert_content_h WHERE corp_no_='100001' AND advert_name_=?",
                name);
        assertTrue(added.body().contains(name), added.body());

        // its lines: a picture added, then changed to a video
        HttpResponse<String> line = post("/forms/FrmAdvertContent.appendBody?advertNo=" + advertNo, "advert_no_",
                advertNo, "media_nature_", "0", "summary_", "第一张", "pic_", "http://example.com/1.png", "opera",
                "append");
        assertTrue(line.body().contains("第一张"), line.body());
        // The content has only one line at this point, so this value is that picture's line
        // number; modifyBody needs it in both the query string and the body.
        String it = value("SELECT it_ FROM s_advert_content_b WHERE corp_no_='100001' AND advert_no_=?", advertNo);
        post("/forms/FrmAdvertContent.modifyBody?advertNo=" + advertNo + "&it=" + it, "advert_no_", advertNo, "it_",
                it, "sort_", "1", "media_nature_", "1", "summary_", "视频", "video_", "http://example.com/1.mp4",
                "opera", "modify");
        // media_nature_ goes from 0 to 1 here, and reading it back shows the change was saved to
        // the existing line and did not add a new one.
        assertEquals("1", value("SELECT media_nature_ FROM s_advert_content_b WHERE corp_no_='100001' AND"
                + " advert_no_=? AND it_=?", advertNo, it));

        // 看板设备: bound to the content, then listed
        String deviceNo = unique("DEV");
        HttpResponse<String> device = post("/forms/FrmAdvertDevice.append", "device_no_", deviceNo, "device_name_",
                "Lobby", "location_", "1F", "status_", "1", "advert_no_", advertNo, "remark_", "", "opera", "append");
        // Only the status is checked on the page; the binding itself is proved by the advert_no_
        // stored for the device.
        assertEquals(200, device.statusCode());
        assertEquals(advertNo, value("SELECT advert_no_ FROM s_advert_device WHERE corp_no_='100001' AND device_no_=?",
                deviceNo));
        // The search filters by location 1F and status 1, the values the device was created with,
        // so it appears among the results.
        HttpResponse<String> list = post("/forms/FrmAdvertDevice", "submit", "search", "location_", "1F",
                "device_name_", "", "status_", "1");
        // Only the last six characters are sought, so the check holds even if the page shows part
        // of the number; for "DEV56789012" it looks for "789012".
        assertTrue(list.body().contains(deviceNo.substring(deviceNo.length() - 6)), list.body());
        assertTrue(list.body().contains(name), list.body());

        // 配置方案: three cards chosen, the first taken out and another chosen: each card keeps its own line number
        String scheme = unique("方案");
        // type_ 2 makes a scheme entry whose lines are data cards chosen by menu code instead of
        // media.
        post("/forms/FrmAdvertContent.append", "advert_name_", scheme, "type_", "2", "remark_", "", "opera", "append");
        String schemeNo = value("SELECT advert_no_ FROM s_advert_content_h WHERE corp_no_='100001' AND advert_name_=?",
                scheme);
        // The fourth post repeats the first card and takes it out, and the fifth adds a new one,
        // so three cards remain. Counting DISTINCT it_ finds 3 only if every remaining card has
        // its own number; a new card given a number already in use would bring the count below 3.
        for (String card : new String[] { "SvrCardCpInvoiceAmount", "SvrCardCpOffsetAmount", "SvrCardCashSummary",
                "SvrCardCpInvoiceAmount", "SvrCardARAmountTop" })
            post("/services/SvrAdvertContent.modifyDataCard", "dataIn", "{\"head\":{\"advert_no_\":\"" + schemeNo
                    + "\",\"menu_code_\":\"" + card + "\"}}");
        assertEquals("3", value("SELECT count(DISTINCT it_) FROM s_advert_content_b WHERE corp_no_='100001' AND"
                + " advert_no_=?", schemeNo));
    }

    @Test
    void kanbanBoundByScanThenPlays() throws Exception {
        // a content in force, and a user the kanban logs in as
        String name = unique("车间看板");
        post("/forms/FrmAdvertContent.append", "advert_name_", name, "type_", "0", "summary_", "http://example.com/w",
                "opera", "append");
        String advertNo = value("SELECT advert_no_ FROM s_advert_content_h WHERE corp_no_='100001' AND advert_name_=?",
                name);
        DataSet data = new DataSet();
        // old_advert_name_ equal to advert_name_ posts an unchanged name, and status_ 1 puts the
        // content in force so the kanban page offers it.
        data.head().setValue("advert_no_", advertNo).setValue("old_advert_name_", name).setValue("advert_name_", name)
                .setValue("type_", 0).setValue("status_", 1).setValue("play_interval_", 10)
                .setValue("summary_", "http://example.com/w");
        HttpResponse<String> saved = post("/forms/FrmAdvertContent.savaData", "data", data.json());
        assertTrue(saved.body().contains("\"result\":true"), saved.body());
        // INSERT IGNORE leaves an existing kb01 row untouched, so reruns against the same database
        // do not fail on the duplicate key; SHA2(..., 256) stores a hash of the password, not the
        // plain text.
        update("INSERT IGNORE INTO sys_user (CorpNo_, Code_, Name_, Password_, SuperUser_, Enabled_) VALUES ('100001',"
                + " 'kb01', 'Kanban', SHA2('kb123', 256), 0, 1)");

        // kanban -> selectUser -> bindToken
        String deviceNo = unique("QR");
        // The scan page, given a device number, lists contents in force with links to choose a
        // user for each; the link for this content must carry its advertNo.
        HttpResponse<String> pick = get("/forms/kanban?deviceType=0&deviceName=TV&deviceNo=" + deviceNo);
        assertTrue(pick.body().contains("kanban.selectUser?advertNo=" + advertNo), pick.body());
        HttpResponse<String> users = get("/forms/kanban.selectUser?deviceName=TV&deviceNo=" + deviceNo + "&advertNo="
                + advertNo);
        assertTrue(users.body().contains("userCode=kb01"), users.body());
        // kb04's name holds &, < and >, so the next page shows whether user names are escaped: the
        // escaped form must appear and the raw form must not.
        update("INSERT IGNORE INTO sys_user (CorpNo_, Code_, Name_, Password_, SuperUser_, Enabled_) VALUES ('100001',"
                + " 'kb04', 'R&D <Lab>', SHA2('kb123', 256), 0, 1)");
        String named = get("/forms/kanban.selectUser?deviceName=TV&deviceNo=" + deviceNo + "&advertNo=" + advertNo).body();
        assertTrue(named.contains("R&amp;D &lt;Lab&gt;") && !named.contains("R&D <Lab>"), named);
        // Binding kb01 to the device stores a token on the device row and an authorize token row
        // for kb01; the two lookups below follow that link from the device number to the user.
        HttpResponse<String> bound = get("/forms/kanban.bindToken?deviceName=TV&userCode=kb01&deviceNo=" + deviceNo
                + "&advertNo=" + advertNo);
        assertTrue(bound.body().contains("操作成功，请重启看板设备！"), bound.body());
        String token = value("SELECT bind_token_ FROM s_advert_device WHERE corp_no_='100001' AND device_no_=?",
                deviceNo);
        assertEquals("kb01", value("SELECT UserCode_ FROM t_authorize_token WHERE CorpNo_='100001' AND Token_=?",
                token));

        // the device (its client id) fetches its playlist
        HttpResponse<String> play = client.send(HttpRequest.newBuilder(URI.create(base
                + "/forms/FrmAdvertPlay.getPlayList")).header("Cookie", "CLIENTID=" + deviceNo).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        assertTrue(play.body().contains("\"result\":true"), play.body());
        assertTrue(play.body().contains(advertNo), play.body());

        // unbound on the device page: the playlist stops
        HttpResponse<String> unbound = post("/forms/FrmAdvertDevice.modify?deviceNo=" + deviceNo, "device_no_",
                deviceNo, "device_name_", "TV", "location_", "2F", "status_", "1", "advert_no_", advertNo, "scale_",
                "1", "remark_", "", "opera", "unbind");
        assertEquals(200, unbound.statusCode());
        // ifnull maps a NULL token to an empty string, so the check passes whether unbinding
        // empties the column or nulls it.
        assertEquals("", value("SELECT ifnull(bind_token_,'') FROM s_advert_device WHERE corp_no_='100001' AND"
                + " device_no_=?", deviceNo));
    }

    @Test
    void addressBookGroupAndContact() throws Exception {
        String group = unique("组");
        // The group form is posted with opera "modify" even though it adds a group; its
        // server-given number is then read back by the unique name.
        post("/forms/TFrmCorpContacts.appendGroup", "Name_", group, "Remark_", "", "opera", "modify");
        String groupNo = value("SELECT Group_ FROM s_phone_group WHERE CorpNo_='100001' AND Name_=?", group);
        String phone = unique("139");
        HttpResponse<String> added = post("/forms/TFrmCorpContacts.append", "Contact_", "张三", "Code_", phone,
                "Group_", groupNo, "Sex_", "男", "opera", "append");
        assertTrue(added.body().contains("新增联系人成功！"), added.body());
        // Type_ 4 is the type stored for a contact added from this page.
        assertEquals("4", value("SELECT Type_ FROM s_phone_info WHERE CorpNo_='100001' AND Code_=?", phone));

        HttpResponse<String> list = post("/forms/TFrmCorpContacts", "submit", "search", "group", groupNo,
                "SearchText_", phone, "MaxRecord_", "100");
        assertTrue(list.body().contains(phone) && list.body().contains(group), list.body());

        // the list exports to a workbook with its rows, written by the export queue
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("TFrmCorpContacts\\.exportExcel\\?[^\"]*")
                .matcher(list.body());
        assertTrue(link.find(), list.body());
        HttpResponse<String> export = get("/forms/" + link.group().replace("&amp;", "&"));
        assertEquals(200, export.statusCode());
        // The export request only queues the job; runPending runs the queued work in this thread,
        // so the file and its s_export_file row exist before they are read.
        cn.cerc.mis.queue.QueueConsumers.runPending();
        // The newest export row for this function is taken, which is the one just written because
        // runPending ran just before.
        String key = value("SELECT ObjectKey_ FROM s_export_file WHERE CorpNo_='100001' AND FuncCode_="
                + "'TFrmCorpContacts.exportExcel' ORDER BY UID_ DESC LIMIT 1");
        // The object key is resolved under the oss.dir setting, or target/oss when that setting is
        // unset, where the export wrote the workbook.
        byte[] book = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                cn.cerc.db.core.ServerConfig.getProperty("oss.dir", "target/oss")).resolve(key));
        // The phone's digits are sought both as UTF-16LE bytes and as single-byte text, so the
        // check passes whichever form the workbook stores them in.
        assertTrue(contains(book, phone.getBytes(StandardCharsets.UTF_16LE))
                || contains(book, phone.getBytes(StandardCharsets.ISO_8859_1)), key);

        // the group still holds a contact: it is not deleted
        get("/forms/TFrmCorpContacts.deleteGroup?group=" + groupNo);
        assertEquals(group, value("SELECT Name_ FROM s_phone_group WHERE CorpNo_='100001' AND Group_=?", groupNo));
    }

    @Test
    void addressBookImportedFromExcel() throws Exception {
        // the template downloads as a workbook
        HttpResponse<byte[]> template = client.send(HttpRequest.newBuilder(URI.create(base
                + "/forms/TFrmCorpContacts.importExcel?exportTemplate=true")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, template.statusCode());
        assertTrue(template.body().length > 512, new String(template.body(), StandardCharsets.UTF_8));

        // a filled sheet imports its rows
        String phone = unique("136");
        DataSet rows = new DataSet();
        rows.append().setValue("Contact_", "李四").setValue("Code_", phone).setValue("CorpName_", "某公司");
        java.io.ByteArrayOutputStream sheet = new java.io.ByteArrayOutputStream();
        // The upload is built with the same template class the server offers, filled with one row,
        // so its columns match what the import expects.
        new site.diteng.common.my.forms.CorpContactsImportTemplate().setDataSet(rows).output(sheet);
        // Sent as a multipart upload, with importFile=true as a form field next to the file part.
        HttpResponse<String> imported = TestServer.upload(client, "/forms/TFrmCorpContacts.importExcel",
                Map.of("importFile", "true"), "file", "contacts.xls", sheet.toByteArray());
        assertTrue(imported.body().contains("企业通讯录导入完成！"), imported.body());
        assertEquals("李四", value("SELECT Contact_ FROM s_phone_info WHERE CorpNo_='100001' AND Code_=?", phone));
    }

    @Test
    void addressBookContactWithoutNameRefused() throws Exception {
        String phone = unique("137");
        HttpResponse<String> resp = post("/forms/TFrmCorpContacts.append", "Contact_", "", "Code_", phone, "opera",
                "append");
        assertTrue(resp.body().contains("联系姓名不允许为空！"), resp.body());
        // value returns null when no row matches, so this proves that the refused contact was not
        // saved.
        assertEquals(null, value("SELECT Code_ FROM s_phone_info WHERE CorpNo_='100001' AND Code_=?", phone));
    }

    @Test
    void addressBookBirthDayTakesTheDateAsItsPlaceholderShows() throws Exception {
        // the browser checks the field against its pattern before the form is posted
        String page = get("/forms/TFrmCorpContacts.append").body();
        // The regex expects the attributes of the BirthDay_ input in this order: name,
        // placeholder, then pattern, and it captures the pattern's value.
        java.util.regex.Matcher input = java.util.regex.Pattern
                .compile("<input[^>]*name=\"BirthDay_\"[^>]*placeholder=\"yyyy-MM-dd\"[^>]*pattern=\"([^\"]*)\"").matcher(page);
        assertTrue(input.find(), page);
        // String.matches needs the whole string to match, as the browser's pattern check does, so
        // a sample date in the placeholder's yyyy-MM-dd format must pass the page's own pattern.
        assertTrue("1990-05-01".matches(input.group(1)), input.group());
    }

    @Test
    void kanbanStatisticsAndStaffSearchAnswerTheirSigns() throws Exception {
        // Services are called in-process through a Handle on an admin session, with no HTTP, and
        // each answer is checked for isOk before its data is read.
        Handle handle = new Handle(new SimpleSession("100001", "admin"));
        ServiceSign stat = new ServiceSign("SvrKanbanStatis.getData").callLocal(handle, new DataRow());
        assertTrue(stat.isOk(), stat.message());
        DataSet counts = stat.dataOut();
        // Each statistic is one row keyed by code_; locate moves the current row, so the getInt
        // that follows reads the device count.
        assertTrue(counts.locate("code_", "device_num_"));
        // counted devices in use (kept for five minutes)
        assertTrue(counts.getInt("value_") >= 0, counts.json());
        assertTrue(counts.locate("code_", "content_num_"), counts.json());

        // A search for "admin" with type 0 must return admin's own row among the staff found.
        ServiceSign staff = new ServiceSign("SvrAddressBookSearch.search").callLocal(handle,
                DataRow.of("search", "admin", "type", 0));
        assertTrue(staff.isOk(), staff.message());
        assertTrue(staff.dataOut().locate("user_code_", "admin"), staff.dataOut().json());
    }

    @Test
    void kanbanScanWithoutDeviceToldOnTheHomePage() throws Exception {
        // A scan without a deviceNo still reaches the home page, which shows the parse error.
        assertTrue(get("/forms/kanban").body().contains("二维码解析失败，deviceNo 为空"));
    }

    @Test
    void kanbanDeviceWithoutNumberRefused() throws Exception {
        // Opening the device modify page without a device number is refused with its message
        // instead of showing an empty form.
        HttpResponse<String> resp = get("/forms/FrmAdvertDevice.modify");
        assertTrue(resp.body().contains("设备编号 不允许为空"), resp.body());
    }

    @Test
    void newKanbanDeviceRegisteredByItsFirstPlaylist() throws Exception {
        // A separately signed-in client without a bound device; its first playlist request makes
        // the server add a device row with the default name counted below.
        HttpClient device = TestServer.signedIn();
        HttpResponse<String> play = TestServer.get(device, "/forms/FrmAdvertPlay.getPlayList");
        assertTrue(play.body().contains("\"result\":true"), play.body());
        assertTrue(Integer.parseInt(value("SELECT count(*) FROM s_advert_device WHERE corp_no_='100001' AND device_name_='新添加设备'")) > 0);
    }

    @Test
    void signOffPassedFromMyList() throws Exception {
        String tbNo = startSignOff();
        HttpResponse<String> list = get("/forms/FrmMyWorkFlow");
        // The sign-off made by startSignOff is waiting on admin, so it must be in admin's to-do
        // list.
        assertTrue(list.body().contains(tbNo), list.body());

        HttpResponse<String> passed = get("/forms/FrmMyWorkFlow.pass?tbNo=" + tbNo + "&it=1");
        assertTrue(passed.body().contains("已同意"), passed.body());
        // Passing the one step closes the whole sign-off: both the workflow header and the
        // document itself move to status 1.
        assertEquals("1", value("SELECT Status_ FROM wf_flowh WHERE CorpNo_='100001' AND TBNo_=?", tbNo));
        assertEquals("1", value("SELECT Status_ FROM TranC2H WHERE CorpNo_='100001' AND TBNo_=?", tbNo));
        // The pass link for step 1 appears &amp;-escaped in the page; once passed it must be gone
        // from the list.
        assertFalse(get("/forms/FrmMyWorkFlow").body().contains("tbNo=" + tbNo + "&amp;it=1"));

        HttpResponse<String> detail = get("/forms/FrmMyWorkFlow.detail?tbNo=" + tbNo);
        assertTrue(detail.body().contains("已核准"), detail.body());
        assertTrue(detail.body().contains("进行了审核"), detail.body());
    }

    /** A bill signed in the ERP: its sign-off comes in with its steps (admin approves, kb02 is told). */
    private static String erpSignOff() throws Exception {
        String tbNo = unique("UR");
        // The header is written directly with IsERP_ 1 and SynchroStatus_ 1, as a sign-off
        // arriving from the ERP would be; its UID_ is then read back because the step rows point
        // to it through HUID_.
        update("INSERT INTO wf_flowh (CorpNo_, TB_, TBNo_, Subject_, FlowClass_, Status_, IsERP_, SynchroStatus_,"
                + " AppUser_, AppDate_) VALUES ('100001', 'UR', ?, 'erp bill', 'WorkFlowERP', 0, 1, 1, 'admin', now())",
                tbNo);
        String uid = value("SELECT UID_ FROM wf_flowh WHERE CorpNo_='100001' AND TBNo_=?", tbNo);
        // Step 1 is admin's approving step (Type_ 1, IsSubCheck_ 1), and step 2 is kb02's step of
        // Type_ 0, which does not approve; both start at status 0.
        update("INSERT INTO wf_flowb (CorpNo_, HUID_, TBNo_, It_, FlowUser_, Type_, Status_, IsSubCheck_, CheckUser_,"
                + " ProxyUser_, CheckRemark_) VALUES ('100001', ?, ?, 1, 'admin', 1, 0, 1, '', '', '')", uid, tbNo);
        update("INSERT INTO wf_flowb (CorpNo_, HUID_, TBNo_, It_, FlowUser_, Type_, Status_, IsSubCheck_, CheckUser_,"
                + " ProxyUser_, CheckRemark_) VALUES ('100001', ?, ?, 2, 'kb02', 0, 0, 0, '', '', '')", uid, tbNo);
        return tbNo;
    }

    @Test
    void erpSignOffPassedAndFailed() throws Exception {
        String tbNo = erpSignOff();
        assertTrue(get("/forms/FrmMyWorkFlow").body().contains(tbNo));
        // Passing step 1 ends the sign-off and resets SynchroStatus_ to 0, so the result waits to
        // go back to the ERP.
        HttpResponse<String> passed = get("/forms/FrmMyWorkFlow.pass?tbNo=" + tbNo + "&it=1");
        assertTrue(passed.body().contains("已同意"), passed.body());
        assertEquals("1", value("SELECT Status_ FROM wf_flowh WHERE CorpNo_='100001' AND TBNo_=?", tbNo));
        assertEquals("0", value("SELECT SynchroStatus_ FROM wf_flowh WHERE CorpNo_='100001' AND TBNo_=?", tbNo));
        // kb02 is told through a user message whose content links to the ERP detail view; the LIKE
        // on the bill number picks out this sign-off's message.
        assertTrue(value("SELECT content_ FROM s_user_message WHERE corp_no_='100001' AND user_code_='kb02' AND"
                + " content_ LIKE ? ORDER BY create_time_ DESC LIMIT 1", "%" + tbNo + "%").contains("detailERP"));

        String other = erpSignOff();
        get("/forms/FrmMyWorkFlow.fail?tbNo=" + other + "&it=1&remark=" + URLEncoder.encode("不同意",
                StandardCharsets.UTF_8));
        assertEquals("2", value("SELECT Status_ FROM wf_flowh WHERE CorpNo_='100001' AND TBNo_=?", other));
        assertTrue(value("SELECT CheckRemark_ FROM wf_flowb WHERE CorpNo_='100001' AND TBNo_=? AND It_=1", other)
                .contains("不同意"));

        // a subject and a remark with markup characters show as text; the subject's own line break and bold span stay
        String third = erpSignOff();
        // The subject is rewritten to hold the same bold span that the list uses for a user's
        // name, plus a raw <i> tag and a <br>.
        String bold = "<span style=\"color:blue;font-weight:bold;padding-right:0em\">";
        update("UPDATE wf_flowh SET Subject_=? WHERE CorpNo_='100001' AND TBNo_=?", bold + "admin</span> <i>x</i><br>y",
                third);
        String todo = get("/forms/FrmMyWorkFlow").body();
        // In the list the <i> tag must come out escaped while the span and the <br> stay as
        // markup, so only that known markup is let through.
        assertTrue(todo.contains(bold + "admin</span> &lt;i&gt;x&lt;/i&gt;<br>y"), todo);
        get("/forms/FrmMyWorkFlow.fail?tbNo=" + third + "&it=1&remark=" + URLEncoder.encode("数量 <5",
                StandardCharsets.UTF_8));
        String detail = get("/forms/FrmMyWorkFlow.detail?tbNo=" + third).body();
        assertTrue(detail.contains("&lt;i&gt;x&lt;/i&gt;<br>y") && detail.contains("数量 &lt;5"), detail);
        assertFalse(detail.contains("数量 <5"), detail);
    }

    @Test
    void signOffFailedNeedsRemark() throws Exception {
        String tbNo = startSignOff();
        // A refusal without a remark is turned back, and the sign-off stays open with status 0.
        HttpResponse<String> refused = get("/forms/FrmMyWorkFlow.fail?tbNo=" + tbNo + "&it=1");
        assertTrue(refused.body().contains("请输入拒签备注！"), refused.body());
        assertEquals("0", value("SELECT Status_ FROM wf_flowh WHERE CorpNo_='100001' AND TBNo_=?", tbNo));

        HttpResponse<String> failed = get("/forms/FrmMyWorkFlow.fail?tbNo=" + tbNo + "&it=1&remark="
                + URLEncoder.encode("数量不对", StandardCharsets.UTF_8));
        assertTrue(failed.body().contains("已拒签"), failed.body());
        assertEquals("2", value("SELECT Status_ FROM wf_flowh WHERE CorpNo_='100001' AND TBNo_=?", tbNo));
        // the document goes back to draft, and its maker is told why
        assertEquals("0", value("SELECT Status_ FROM TranC2H WHERE CorpNo_='100001' AND TBNo_=?", tbNo));
        // The message to the document's maker is found by the bill number in its subject, and its
        // content must carry the refusal remark.
        assertTrue(value("SELECT content_ FROM s_user_message WHERE corp_no_='100001' AND subject_ LIKE ? ORDER BY"
                + " create_time_ DESC LIMIT 1", "%" + tbNo + "%").contains("数量不对"));
    }

    @Test
    void signOffOfOtherStepRefused() throws Exception {
        String tbNo = startSignOff();
        // The AO scheme written in start() has a single step, so asking to pass step 2 is refused,
        // and the document keeps the status 2 it had while waiting.
        HttpResponse<String> resp = get("/forms/FrmMyWorkFlow.pass?tbNo=" + tbNo + "&it=2");
        assertTrue(resp.body().contains("没有第 2 级签核"), resp.body());
        assertEquals("2", value("SELECT Status_ FROM TranC2H WHERE CorpNo_='100001' AND TBNo_=?", tbNo));
    }

    /**
     * Runs once for each of the 23 bill types listed, each getting its own bill number and its own
     * sign-off row.
     */
    @ParameterizedTest
    @ValueSource(strings = { "AA", "AK", "BC", "CB", "CC", "DC", "ER", "ES", "FA", "FB", "HA", "HB", "JM", "LA", "LB",
            "LD", "OD", "OV", "TE", "TF", "UD", "UO", "UR" })
    void approvalViewOfEachType(String tb) throws Exception {
        String tbNo = unique(tb);
        DataSet data = new DataSet();
        // The bill's head and one line are stored as DataSet JSON in Data_, which the approval
        // view reads instead of a bill table.
        data.head().setValue("TBNo_", tbNo).setValue("TBDate_", "2026-12-01").setValue("AppDate_", "2026-12-01")
                .setValue("Remark_", "head-remark");
        data.append().setValue("It_", 1).setValue("PartCode_", "P01").setValue("Desc_", "line-desc").setValue("Num_", 2)
                .setValue("OriAmount_", 20).setValue("Remark_", "line-remark");
        update("INSERT INTO wf_flowh (CorpNo_, TB_, TBNo_, Subject_, Status_, IsERP_, AppUser_, Data_) VALUES ('100001',"
                + " ?, ?, 'change', 0, 1, 'admin', ?)", tb, tbNo, data.json());
        HttpResponse<String> detail = get("/forms/FrmMyWorkFlow.detailERP?tbNo=" + tbNo);
        assertEquals(200, detail.statusCode(), detail.body());
        // approvalHead and approvalBody mark the two parts of the view, so both must be drawn for
        // every type, not only a 200 status.
        assertTrue(detail.body().contains("approvalHead") && detail.body().contains("approvalBody"), detail.body());
    }

    @Test
    void approvalViewShowsTheBill() throws Exception {
        String tbNo = unique("AA");
        DataSet data = new DataSet();
        data.head().setValue("TBNo_", tbNo).setValue("TBDate_", "2026-12-01").setValue("SupName", "供应商甲");
        data.append().setValue("It_", 1).setValue("PartCode_", "P01").setValue("Desc_", "螺丝").setValue("Num_", 3)
                .setValue("OriAmount_", 30);
        update("INSERT INTO wf_flowh (CorpNo_, TB_, TBNo_, Subject_, Status_, IsERP_, AppUser_, Data_) VALUES ('100001',"
                + " 'AA', ?, 'change', 0, 1, 'admin', ?)", tbNo, data.json());
        HttpResponse<String> detail = get("/forms/FrmMyWorkFlow.detailERP?tbNo=" + tbNo);
        // Shows that the view draws the head's supplier name, the line's description and the
        // quantity total row from the stored bill data.
        assertTrue(detail.body().contains("供应商甲"), detail.body());
        assertTrue(detail.body().contains("螺丝"), detail.body());
        assertTrue(detail.body().contains("数量合计"), detail.body());
    }
}
