/*
 * Tests the path from business documents to vouchers. Documents are inserted directly, sent to the
 * accounting queue for their type, and the resulting draft lines, source records and vouchers are
 * checked in the tables. Several tests also change templates, draft lines, presets or module
 * switches through pages on a newly signed-in client, then regenerate drafts and check the effect.
 * RUN makes codes unique per run. The FT tests turn RUN into a month with a different century
 * prefix per test, so their cost totals and FT numbers stay apart. start makes sure three accounts
 * exist before any test, and draft and account are shared helpers.
 */
package com.sytenix.accounting;

import static com.sytenix.TestServer.update;
import static com.sytenix.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sytenix.TestServer;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import site.diteng.common.accounting.entity.AcSourceDataEntity.TbStateEnum;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.admin.other.TBType;

/**
 * A confirmed purchase receipt goes to the books through its voucher template: the draft voucher
 * lines (ac_tran_draft) follow the template's formulas, and the transfer makes an unconfirmed voucher
 * whose number is written back to the receipt.
 */
class VoucherTemplateTest {
    private static final String CORP = TestServer.CORP_NO;
    /**
     * Padded to six digits, so a clock ending 042517 gives "042517"; the FT tests read its first
     * three characters.
     */
    private static final String RUN = String.format("%06d", System.currentTimeMillis() % 1000000);

    @BeforeAll
    static void start() throws Exception {
        TestServer.context();
        // These are the accounts the purchase receipt's drafts post to; each is created only when
        // missing.
        account("1403", "在途物资");
        account("222101", "进项税额");
        account("2202", "应付账款");
    }

    @Test
    void confirmedReceiptLeavesDraftVoucherThenVoucher() throws Exception {
        String tbNo = "AB" + RUN;
        String sup = "SV" + RUN;
        update("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,AccCode_,ObjCode_,Disable_) values (?,?,?,?,?,'',0)",
                CORP, sup, "供应商" + RUN, "供应商" + RUN, "2202");
        // A receipt of 113 with 13 tax; the Remark_ value carries text unique to this run.
        update("insert into TranA2H (CorpNo_,TBNo_,TB_,SupCode_,TBDate_,TaxRate_,BoxAmount_,TOriAmount_,Tax_,"
                + "Remark_,Status_,Final_,ToAcc_,ToAccNo_) values (?,?,'AB',?,now(),0.13,113,113,13,?,1,1,0,'')",
                CORP, tbNo, sup, "进货" + RUN);
        update("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values (?,?,1,'P1',1,113,113)",
                CORP, tbNo);

        Handle handle = new Handle(TestServer.session());
        // The bean is chosen by AB and CP together, but the receipt is sent as AB with
        // TbStateEnum.生效.
        ITransferAcc.getBean(TBType.AB, TBType.CP).sendToAccQueue(handle, tbNo, new FastDate(), TBType.AB, TbStateEnum.生效);

        String draft = "select %s from ac_tran_draft where corp_no_=? and source_class_='QueueAccSourceAB_Default' and tb_no_=? and acc_code_=?";
        // The template splits 113 into stock 1403 debit 100 and input tax 222101 debit 13, against
        // a credit of 113 to the supplier's 2202.
        assertEquals(100.0, Double.parseDouble(value(String.format(draft, "dr_amount_"), CORP, tbNo, "1403")));
        assertEquals(13.0, Double.parseDouble(value(String.format(draft, "dr_amount_"), CORP, tbNo, "222101")));
        assertEquals(113.0, Double.parseDouble(value(String.format(draft, "cr_amount_"), CORP, tbNo, "2202")));
        // The source data row starts at state 0, meaning no voucher has been made from it yet.
        assertEquals("0", value("select state_ from ac_source_data where corp_no_=? and src_no_=?", CORP, tbNo));

        // the voucher source records page lists the receipt waiting for its voucher
        String today = new FastDate().getDate();
        // Filtered to today's AB receipts with state_=0, the list must show this receipt; the
        // whole page is passed as the failure message.
        String page = TestServer.get(TestServer.signedIn(), "/forms/FrmSourceRecords?submit=1&tbType=AB"
                + "&tb_state_=1&state_=0&rule_=0&tb_date_from=" + today + "&tb_date_to=" + today).body();
        assertTrue(page.contains(tbNo), page);
        // The supplier view of the source records must list the receipt too, along with the
        // supplier's name.
        page = TestServer.get(TestServer.signedIn(), "/forms/FrmSourceRecords.execute_sup?submit=1&state_=0"
                + "&tb_date_from=" + today + "&tb_date_to=" + today).body();
        assertTrue(page.contains(tbNo) && page.contains("供应商" + RUN), page);

        // posted from the page: the checked receipt gets its voucher
        HttpClient client = TestServer.signedIn();
        // state_ is left open here and filled per call: 0 when posting and 1 when undoing.
        String list = "/forms/FrmSourceRecords?submit=1&tbType=AB&tb_state_=1&rule_=0&tb_date_from=" + today
                + "&tb_date_to=" + today + "&state_=";
        // The checked item is the source class, receipt number and date joined by backticks, in
        // the form the page posts them.
        String item = "QueueAccSourceAB_Default`" + tbNo + "`" + today;
        // opera 0 posts the item; afterwards the receipt must carry the voucher number with ToAcc_
        // 1, and the source record must hold the same number.
        assertTrue(TestServer.post(client, list + "0", Map.of("opera", "0", "tbNos", item)).body().contains("操作成功！"));
        String accNo = value("select ToAccNo_ from TranA2H where CorpNo_=? and TBNo_=?", CORP, tbNo);
        assertNotNull(accNo);
        assertEquals("1", value("select ToAcc_ from TranA2H where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertEquals(accNo, value("select acc_no_ from ac_source_data where corp_no_=? and src_no_=?", CORP, tbNo));
        // The voucher is unconfirmed (Final_ 0) and carries the receipt as BusNo_; it has three
        // lines balancing at 113 on each side.
        assertEquals("0", value("select Final_+0 from AC_TranH where CorpNo_=? and TBNo_=? and BusNo_=?", CORP, accNo, tbNo));
        assertEquals("3", value("select count(*) from AC_TranB where CorpNo_=? and TBNo_=?", CORP, accNo));
        assertEquals(113.0, Double.parseDouble(value("select sum(DrAmount_) from AC_TranB where CorpNo_=? and TBNo_=?", CORP, accNo)));
        assertEquals(113.0, Double.parseDouble(value("select sum(CrAmount_) from AC_TranB where CorpNo_=? and TBNo_=?", CORP, accNo)));

        // the voucher page leads back to the receipt it came from
        TestServer.get(client, "/forms/TFrmAccBook.modify?tbNo=" + accNo + "-1");
        // sourceRecords carries no number of its own, so it is called on the same client right
        // after the voucher page is opened; the address its response ends at must name the
        // receipt.
        String source = TestServer.get(client, "/forms/TFrmAccBook.sourceRecords").uri().toString();
        assertTrue(source.contains("tbNo=" + tbNo), source);

        // undoing the transfer takes the voucher away and leaves the receipt waiting again
        assertTrue(TestServer.post(client, list + "1", Map.of("opera", "1", "tbNos", item)).body().contains("操作成功！"));
        assertEquals("0", value("select ToAcc_ from TranA2H where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertEquals("0", value("select count(*) from AC_TranH where CorpNo_=? and TBNo_=?", CORP, accNo));
        assertEquals("", value("select acc_no_ from ac_source_data where corp_no_=? and src_no_=?", CORP, tbNo));
    }

    @Test
    void draftLineQuantityReachesTheVoucherLine() throws Exception {
        // The N suffix keeps this receipt apart from the first test's receipt, which uses the same
        // RUN.
        String tbNo = "AB" + RUN + "N";
        String sup = "SN" + RUN;
        update("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,AccCode_,ObjCode_,Disable_) values (?,?,?,?,?,'',0)",
                CORP, sup, "供应商N" + RUN, "供应商N" + RUN, "2202");
        update("insert into TranA2H (CorpNo_,TBNo_,TB_,SupCode_,TBDate_,TaxRate_,BoxAmount_,TOriAmount_,Tax_,"
                + "Remark_,Status_,Final_,ToAcc_,ToAccNo_) values (?,?,'AB',?,now(),0.13,226,226,26,'',1,1,0,'')",
                CORP, tbNo, sup);
        update("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values (?,?,1,'P1',2,113,226)",
                CORP, tbNo);
        ITransferAcc.getBean(TBType.AB, TBType.CP).sendToAccQueue(new Handle(TestServer.session()), tbNo, new FastDate(),
                TBType.AB, TbStateEnum.生效);
        // Quantity is set by hand on the 1403 draft line before posting; the voucher line for 1403
        // must then carry 2, which shows the draft quantity is copied into the voucher.
        update("update ac_tran_draft set num_=2 where corp_no_=? and source_class_='QueueAccSourceAB_Default' and tb_no_=? "
                + "and acc_code_='1403'", CORP, tbNo);
        String today = new FastDate().getDate();
        assertTrue(TestServer.post(TestServer.signedIn(), "/forms/FrmSourceRecords?submit=1&tbType=AB&tb_state_=1&rule_=0"
                + "&tb_date_from=" + today + "&tb_date_to=" + today + "&state_=0", Map.of("opera", "0", "tbNos",
                "QueueAccSourceAB_Default`" + tbNo + "`" + today)).body().contains("操作成功！"));
        String accNo = value("select ToAccNo_ from TranA2H where CorpNo_=? and TBNo_=?", CORP, tbNo);
        assertEquals(2.0, Double.parseDouble(value("select Num_ from AC_TranB where CorpNo_=? and TBNo_=? and AccCode_='1403'",
                CORP, accNo)));
    }

    @Test
    void confirmedSalesDeliverySplitsTaxFromRevenue() throws Exception {
        String tbNo = "BC" + RUN;
        String cus = "CV" + RUN;
        update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,AccCode_,ObjCode_,Disable_) values (?,?,?,?,'1122','',0)",
                CORP, cus, "客户" + RUN, "客户" + RUN);
        // A sales delivery of two units, 226 with 26 tax.
        update("insert into TranB1H (CorpNo_,TBNo_,TB_,CusCode_,TBDate_,TaxRate_,BoxAmount_,TOriAmount_,Tax_,Amount_,"
                + "Remark_,Status_,Final_,ToAcc_,ToAccNo_,RDCode_) values (?,?,'BC',?,now(),0.13,226,226,26,226,?,1,1,0,'','')",
                CORP, tbNo, cus, "销售" + RUN);
        update("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values (?,?,1,'P1',2,113,226)",
                CORP, tbNo);
        ITransferAcc.getBean(TBType.BC).sendToAccQueue(new Handle(TestServer.session()), tbNo, new FastDate(),
                TBType.BC, TbStateEnum.生效);
        // Split the same way as a retail sale: 226 debited to the customer, and 26 tax and 226 -
        // 26 = 200 revenue credited.
        assertEquals(226.0, draft("QueueAccSourceBC_Default", tbNo, "1122", "dr_amount_"));
        assertEquals(26.0, draft("QueueAccSourceBC_Default", tbNo, "222102", "cr_amount_"));
        assertEquals(200.0, draft("QueueAccSourceBC_Default", tbNo, "51001030", "cr_amount_"));
        String today = new FastDate().getDate();
        // The customer view of the source records must list the delivery along with the customer's
        // name.
        String page = TestServer.get(TestServer.signedIn(), "/forms/FrmSourceRecords.execute_cus?submit=1&state_=0"
                + "&tb_date_from=" + today + "&tb_date_to=" + today).body();
        assertTrue(page.contains(tbNo) && page.contains("客户" + RUN), page);
    }

    @Test
    void receivableTransferBetweenCustomersTakesBothCustomersAccounts() throws Exception {
        String tbNo = "RP" + RUN;
        // Two customers, G and E, both on 1122 but each with its own object code, OG and OE.
        for (String side : new String[] { "G", "E" })
            update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,AccCode_,ObjCode_,Disable_) values (?,?,?,?,'1122',?,0)",
                    CORP, "C" + side + RUN, "客户" + side + RUN, "客户" + side + RUN, "O" + side + RUN);
        // An RP offset of 40 from customer CG (obj_code_) to CE (offset_code_), with offset_type_
        // 0.
        update("insert into t_arap_offseth (corp_no_,tb_no_,tb_,tb_date_,amount_,status_,final_,to_acc_,to_acc_no_,"
                + "offset_type_,obj_code_,offset_code_) values (?,?,'RP',now(),40,1,1,0,'',0,?,?)",
                CORP, tbNo, "CG" + RUN, "CE" + RUN);
        update("insert into t_arap_offsetb (corp_no_,tb_no_,it_,amount_) values (?,?,1,40)", CORP, tbNo);
        ITransferAcc.getBean(TBType.RP).sendToAccQueue(new Handle(TestServer.session()), tbNo, new FastDate(),
                TBType.RP, TbStateEnum.生效);
        // Both draft lines sit on 1122 under the AROffsetAR source class and are told apart only
        // by object code: OG takes the debit and OE the credit, 40 each.
        String sql = "select %s from ac_tran_draft where corp_no_=? and source_class_='QueueAccSourceRP_AROffsetAR' "
                + "and tb_no_=? and acc_code_='1122' and obj_code_=?";
        assertEquals("40.0000", value(String.format(sql, "dr_amount_"), CORP, tbNo, "OG" + RUN));
        assertEquals("40.0000", value(String.format(sql, "cr_amount_"), CORP, tbNo, "OE" + RUN));
    }

    @Test
    void tradeCostCarryOverSumsTheMonthsCosts() throws Exception {
        // The month is "20" + RUN's first two digits + "0" + (1 + third digit mod 9), so RUN
        // 042517 gives 200403; the month always falls in 1 to 9, and the 20 prefix keeps this FT
        // number apart from the other FT tests.
        String ym = "20" + RUN.substring(0, 2) + "0" + (1 + Integer.parseInt(RUN.substring(2, 3)) % 9);
        String tbNo = "FT" + ym;
        // Two cost totals for the month: 30 for P1 and 12.5 for P2.
        update("insert into t_stock_cost_total (corp_no_,ym_,part_code_,amount_) values (?,?,'P1',30)", CORP, ym);
        update("insert into t_stock_cost_total (corp_no_,ym_,part_code_,amount_) values (?,?,'P2',12.5)", CORP, ym);
        ITransferAcc.getBean(TBType.FT).sendToAccQueue(new Handle(TestServer.session()), tbNo, new FastDate(),
                TBType.FT, TbStateEnum.生效);
        // All debits and all credits of the carry-over each total 30 + 12.5 = 42.5, whichever
        // accounts the template uses.
        assertEquals(42.5, Double.parseDouble(value("select sum(dr_amount_) from ac_tran_draft where corp_no_=? "
                + "and source_class_='QueueAccSourceFT_Default' and tb_no_=?", CORP, tbNo)));
        assertEquals(42.5, Double.parseDouble(value("select sum(cr_amount_) from ac_tran_draft where corp_no_=? "
                + "and source_class_='QueueAccSourceFT_Default' and tb_no_=?", CORP, tbNo)));
    }

    @Test
    void templateEditedOnItsPageRegeneratesTheDrafts() throws Exception {
        // Same month scheme with prefix 19, so this test's FT document and cost total stay
        // separate from the other FT tests.
        String ym = "19" + RUN.substring(0, 2) + "0" + (1 + Integer.parseInt(RUN.substring(2, 3)) % 9);
        String tbNo = "FT" + ym;
        update("insert into t_stock_cost_total (corp_no_,ym_,part_code_,amount_) values (?,?,'P1',64)", CORP, ym);
        ITransferAcc.getBean(TBType.FT).sendToAccQueue(new Handle(TestServer.session()), tbNo, new FastDate(),
                TBType.FT, TbStateEnum.生效);
        HttpClient client = TestServer.signedIn();
        String source = "QueueAccSourceFT_Default";
        String line = "/forms/FrmSourceTemplate.templateModify?source_class_=" + source + "&it_=";
        TestServer.post(client, line + "1", Map.of("opera", "save", "acc_code_", "6401", "subject_", "结转成本",
                "dr_amount_", "{amount}", "cr_amount_", "", "temp_group_", "", "transfer_detail_", "false"));
        TestServer.post(client, line + "2", Map.of("opera", "save", "acc_code_", "1405", "subject_", "结转成本",
                "dr_amount_", "", "cr_amount_", "{amount}", "temp_group_", "", "transfer_detail_", "false"));
        assertEquals("6401", value("select acc_code_ from ac_template where corp_no_=? and source_class_=? and it_=1",
                CORP, source));

        // refreshVoucher rebuilds the drafts already made for the source class from the edited
        // template, so the 64 now lands on 6401 and 1405.
        TestServer.get(client, "/forms/FrmSourceTemplate.refreshVoucher?source_class_=" + source);
        assertEquals(64.0, draft(source, tbNo, "6401", "dr_amount_"));
        assertEquals(64.0, draft(source, tbNo, "1405", "cr_amount_"));

        assertTrue(TestServer.get(client, "/forms/FrmSourceTemplate?submit=1")
                .body().contains("FrmSourceTemplate.typeModify?source_class_=" + source));
        TestServer.post(client, "/forms/FrmSourceTemplate.typeModify?source_class_=" + source,
                Map.of("opera", "save", "title_", "成本结转", "transfer_mode_", "1"));
        assertEquals("1", value("select transfer_mode_ from ac_type where corp_no_=? and code_=?", CORP, source));
    }

    @Test
    void draftLinesEditedBeforePosting() throws Exception {
        // Prefix 18 gives this test its own FT month and number.
        String ym = "18" + RUN.substring(0, 2) + "0" + (1 + Integer.parseInt(RUN.substring(2, 3)) % 9);
        String tbNo = "FT" + ym;
        String source = "QueueAccSourceFT_Default";
        update("insert into t_stock_cost_total (corp_no_,ym_,part_code_,amount_) values (?,?,'P1',50)", CORP, ym);
        ITransferAcc.getBean(TBType.FT).sendToAccQueue(new Handle(TestServer.session()), tbNo, new FastDate(),
                TBType.FT, TbStateEnum.生效);
        HttpClient client = TestServer.signedIn();
        String line = "/forms/FrmSourceRecords.modify?source_class_=" + source + "&tb_no_=" + tbNo + "&it_=1";
        // A line with both a debit of 50 and a credit of 5 is refused; a debit of 48 with a credit
        // of 0 is then saved and read back.
        assertTrue(TestServer.post(client, line, Map.of("opera", "save", "acc_code_", "1403", "dr_amount_", "50",
                "cr_amount_", "5")).body().contains("借方金额和贷方金额不能同时存在"));
        assertTrue(TestServer.post(client, line, Map.of("opera", "save", "acc_code_", "1403", "dr_amount_", "48",
                "cr_amount_", "0")).body().contains("修改成功"));
        assertEquals(48.0, draft(source, tbNo, "1403", "dr_amount_"));

        TestServer.get(client, "/forms/FrmSourceRecords.deleteDetail?source_class_=" + source + "&tb_no_=" + tbNo + "&it_=1");
        assertEquals("1", value("select count(*) from ac_tran_draft where corp_no_=? and source_class_=? and tb_no_=?",
                CORP, source, tbNo));
        assertEquals("1", value("select it_ from ac_tran_draft where corp_no_=? and source_class_=? and tb_no_=?",
                CORP, source, tbNo));
    }

    @Test
    void ledgerControlOffKeepsTheModulesDocumentsOut() throws Exception {
        HttpClient client = TestServer.signedIn();
        // The business page must show the AP module before the module is switched off.
        assertTrue(TestServer.get(client, "/forms/FrmAcBusiness").body().contains("应付管理"));
        String tbNo = "PR" + RUN + "X";
        // A PR document with offset_type_ 3, inserted before the switch so that only the send is
        // affected by it.
        update("insert into t_arap_offseth (corp_no_,tb_no_,tb_,tb_date_,amount_,status_,final_,to_acc_,to_acc_no_,"
                + "offset_type_,obj_code_,offset_code_) values (?,?,'PR',now(),5,1,1,0,'',3,'','')", CORP, tbNo);
        // AP is switched off through the page; finally turns it back on even when an assertion
        // fails, because the switch is stored in ac_business for the whole company.
        TestServer.post(client, "/forms/FrmAcBusiness.modify?module_code_=AP", Map.of("opera", "modify", "enable_", "false"));
        try {
            assertEquals("0", value("select enable_+0 from ac_business where corp_no_=? and module_code_='AP'", CORP));
            ITransferAcc.getBean(TBType.PR).sendToAccQueue(new Handle(TestServer.session()), tbNo, new FastDate(),
                    TBType.PR, TbStateEnum.生效);
            // With the module off, sending adds no source data row for the document.
            assertEquals("0", value("select count(*) from ac_source_data where corp_no_=? and tb_no_=?", CORP, tbNo));
        } finally {
            TestServer.post(client, "/forms/FrmAcBusiness.modify?module_code_=AP", Map.of("opera", "modify", "enable_", "true"));
        }
        assertEquals("1", value("select enable_+0 from ac_business where corp_no_=? and module_code_='AP'", CORP));
    }

    @Test
    void legacyPostingTurnsAReceivableIncreaseIntoAVoucher() throws Exception {
        String tbNo = "RA" + RUN;
        String cus = "CL" + RUN;
        update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,AccCode_,ObjCode_,Disable_) values (?,?,?,?,'1122','',0)",
                CORP, cus, "客户" + RUN, "客户" + RUN);
        // An RA increase of 66 against account 6051, with the customer's code stored in DeptCode_
        // and ToAcc_ 0 so it is not yet posted.
        update("insert into APDeptH (CorpNo_,TBNo_,TB_,TBDate_,DeptCode_,OriAmount_,AccCode_,Remark_,Final_,ToAcc_) "
                + "values (?,?,'RA',curdate(),?,66,'6051','',1,0)", CORP, tbNo, cus);
        account("6051", "其他业务收入");
        account("1122", "应收账款");
        HttpClient client = TestServer.signedIn();
        String today = new FastDate().getDate();
        // The posting list for type RA over today must show the document.
        String list = TestServer.get(client, "/forms/TWebTossAcc?submit=1&tbType=RA&TBDate_From=" + today
                + "&TBDate_To=" + today).body();
        assertTrue(list.contains(tbNo), list);
        // tbNos is the number and type joined by a backtick, and opera 0 posts it.
        String page = TestServer.post(client, "/forms/TWebTossAcc.create", Map.of("opera", "0", "tbNos", tbNo + "`RA"))
                .body();
        assertTrue(page.contains("执行成功！"), page);
        assertEquals("1", value("select ToAcc_ from APDeptH where CorpNo_=? and TBNo_=?", CORP, tbNo));
        // The voucher is found by BusNo_, and its lines must debit 66 to the customer's 1122 and
        // credit 66 to 6051.
        String accNo = value("select TBNo_ from AC_TranH where CorpNo_=? and BusNo_=?", CORP, tbNo);
        assertEquals(66.0, Double.parseDouble(value("select DrAmount_ from AC_TranB where CorpNo_=? and TBNo_=? "
                + "and AccCode_='1122'", CORP, accNo)));
        assertEquals(66.0, Double.parseDouble(value("select CrAmount_ from AC_TranB where CorpNo_=? and TBNo_=? "
                + "and AccCode_='6051'", CORP, accNo)));
        // Posting the same number a second time must be refused with a message.
        assertTrue(TestServer.post(client, "/forms/TWebTossAcc.create", Map.of("opera", "0", "tbNos", tbNo + "`RA"))
                .body().contains("此单号已抛转会计凭证，请核查！"));
    }

    @Test
    void presetAccountPicksTheTargetOfTheDocumentType() throws Exception {
        String ym = "17" + RUN.substring(0, 2) + "0" + (1 + Integer.parseInt(RUN.substring(2, 3)) % 9);
        String tbNo = "FT" + ym;
        String source = "QueueAccSourceFT_Default";
        String preset = "PS" + RUN;
        HttpClient client = TestServer.signedIn();
        // The preset has factor_tb_ true, so its targets are chosen by document type; the answer
        // page must show the new code.
        assertTrue(TestServer.post(client, "/forms/FrmPresetFactor.append", Map.of("opera", "add", "preset_code_", preset,
                "preset_name_", "成本预设" + RUN, "factor_tb_", "true")).body().contains(preset));
        // The target for type FT is account 6402, which is then read back from ac_preset_target.
        TestServer.post(client, "/forms/FrmPresetFactor.factorAppend?preset_code_=" + preset, Map.of("opera", "add",
                "preset_code_", preset, "tb_value_", "FT", "acc_code_", "6402", "obj_code_", "", "item_code_", ""));
        assertEquals("6402", value("select acc_code_ from ac_preset_target where corp_no_=? and preset_code_=? "
                + "and tb_value_='FT'", CORP, preset));
        // The setup page shows the type as its code, a dash and the type's title.
        assertTrue(TestServer.get(client, "/forms/FrmPresetFactor.setUpfactor?preset_code_=" + preset).body()
                .contains("FT-" + TBType.FT.title()));
        update("insert into t_stock_cost_total (corp_no_,ym_,part_code_,amount_) values (?,?,'P1',21)", CORP, ym);
        ITransferAcc.getBean(TBType.FT).sendToAccQueue(new Handle(TestServer.session()), tbNo, new FastDate(),
                TBType.FT, TbStateEnum.生效);
        update("update ac_template set acc_code_=?,dr_amount_='{amount}',cr_amount_='' where corp_no_=? "
                + "and source_class_=? and it_=1", preset, CORP, source);
        TestServer.get(client, "/forms/FrmSourceTemplate.refreshVoucher?source_class_=" + source);
        assertEquals(21.0, draft(source, tbNo, "6402", "dr_amount_"));
    }

    @Test
    void bankTransferMovesBetweenTheTwoBanksAccounts() throws Exception {
        String tbNo = "BM" + RUN;
        String sql = "insert into scmbank (CorpNo_,Code_,Name_,AccCode_,ObjCode_) values (?,?,?,?,?)";
        // The paying bank is on 100201 with object OB, and the receiving bank is on 100202 with
        // OD.
        update(sql, CORP, "BA" + RUN, "付款行" + RUN, "100201", "OB" + RUN);
        update(sql, CORP, "BB" + RUN, "收款行" + RUN, "100202", "OD" + RUN);
        // A BM transfer of 500: the paying bank goes by name in BankName_ and the receiving bank
        // goes by code in DeptCode_.
        update("insert into APDeptH (CorpNo_,TBNo_,TB_,TBDate_,BankName_,DeptCode_,OriAmount_,Remark_,Final_,ToAcc_) "
                + "values (?,?,'BM',curdate(),?,?,500,'',1,0)", CORP, tbNo, "付款行" + RUN, "BB" + RUN);
        ITransferAcc.getBean(TBType.BM).sendToAccQueue(new Handle(TestServer.session()), tbNo, new FastDate(),
                TBType.BM, TbStateEnum.生效);
        // The receiving bank's 100202 is debited and the paying bank's 100201 credited, 500 each.
        assertEquals(500.0, draft("QueueAccSourceBM_Default", tbNo, "100202", "dr_amount_"));
        assertEquals(500.0, draft("QueueAccSourceBM_Default", tbNo, "100201", "cr_amount_"));
    }

    @Test
    void finishedGoodsReceiptTakesItsCostFromTheStockCostTotals() throws Exception {
        String tbNo = "AD" + RUN;
        update("insert into TranC2H (CorpNo_,TBNo_,TB_,TBDate_,DeptCode_,Remark_,Status_,Final_,ToAcc_) "
                + "values (?,?,'AD',curdate(),'',?,1,1,0)", CORP, tbNo, "完工" + RUN);
        // The body line has a quantity but no amount, so the cost can only come from the totals
        // below.
        update("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Num_) values (?,?,1,'P1',3)", CORP, tbNo);
        // Two totals for the receipt, 30 and 12, each also with work and make amounts of 5; the
        // expected 42 is the sum of amount_ alone, 30 + 12.
        String sql = "insert into t_stock_acc_total (corp_no_,tb_no_,it_,amount_,work_amount_,make_amount_) values (?,?,?,?,5,5)";
        update(sql, CORP, tbNo, "1", "30");
        update(sql, CORP, tbNo, "2", "12");
        ITransferAcc.getBean(TBType.AD).sendToAccQueue(new Handle(TestServer.session()), tbNo, new FastDate(),
                TBType.AD, TbStateEnum.生效);
        assertEquals(42.0, draft("QueueAccSourceAD_Default", tbNo, "1403", "dr_amount_"));
        assertEquals(42.0, draft("QueueAccSourceAD_Default", tbNo, "5300", "cr_amount_"));
    }

    @Test
    void assetDisposalClearsCostAndDepreciation() throws Exception {
        String tbNo = "BF" + RUN;
        // The asset class gives FAAccCode_ 1601 and CrAccCode_ 1602.
        update("insert into ware_class (CorpNo_,ClassCode_,WareName_,FAAccCode_,CrAccCode_) values (?,?,?,'1601','1602')",
                CORP, "WC" + RUN, "处置设备" + RUN);
        // Original amount 8000 with a net value of 3000 and no clean-up income, cost or tax.
        update("insert into ware_bfh (CorpNo_,TBNo_,TBDate_,DisposalMode_,TOriAmount_,TNetValue_,TCleanInc_,TCleanCost_,"
                + "Tax_,DeptCode_,Remark_,Status_,ToAcc_) values (?,?,curdate(),0,8000,3000,0,0,0,'','',1,0)", CORP, tbNo);
        update("insert into ware_bfb (CorpNo_,TBNo_,It_,ClassCode_,Price_,OriAmount_,Tax_,CleanInc_,CleanCost_) "
                + "values (?,?,1,?,8000,3000,0,0,0)", CORP, tbNo, "WC" + RUN);
        ITransferAcc.getBean(TBType.BF).sendToAccQueue(new Handle(TestServer.session()), tbNo, new FastDate(),
                TBType.BF, TbStateEnum.生效);
        String source = "QueueAccSourceBF_Default";
        // 8000 - 3000 = 5000 is debited to 1602 and the net 3000 to 1606, while 1601 is credited
        // the full 8000.
        assertEquals(5000.0, draft(source, tbNo, "1602", "dr_amount_"));
        assertEquals(3000.0, draft(source, tbNo, "1606", "dr_amount_"));
        assertEquals(8000.0, draft(source, tbNo, "1601", "cr_amount_"));
    }

    @Test
    void receivableIncreaseEnteredConfirmedThenDrafted() throws Exception {
        String cus = "CR" + RUN;
        // The customer's TaxRate_ 0.1 is the rate the tax line below is worked from.
        update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,AccCode_,ObjCode_,Disable_,SalesMode_,ObjType_,"
                + "TaxRate_) values (?,?,?,?,'1122','',0,0,'10010001',0.1)", CORP, cus, "增加客户" + RUN, "增加客户" + RUN);
        HttpClient client = TestServer.signedIn();
        // appendStep2 ends at an address whose query is the new document's number; substring(5)
        // drops the five characters of "tbNo=", so "tbNo=RA1" gives "RA1".
        String query = TestServer.get(client, "/forms/TFrmPaidRA.appendStep2?code=" + cus).uri().getQuery();
        assertTrue(query != null && query.startsWith("tbNo=RA"), query);
        String tbNo = query.substring(5);
        // The customer code is stored in the head's DeptCode_.
        assertEquals(cus, value("select DeptCode_ from APDeptH where CorpNo_=? and TBNo_=?", CORP, tbNo));

        // appendBody carries no document number, so it is sent on the same client that created the
        // document.
        TestServer.post(client, "/forms/TFrmPaidRA.appendBody", Map.of("subject", "补收运费", "amount", "88",
                "remark", ""));
        assertEquals(88.0, Double.parseDouble(value("select OriAmount_ from APDeptB where CorpNo_=? and TBNo_=?",
                CORP, tbNo)));
        // status=1 confirms the document, and Status_ must then read 1.
        String answer = TestServer.get(client, "/forms/TFrmPaidRA.updateStatus?tbNo=" + tbNo + "&status=1").body();
        assertTrue(answer.contains("单据生效成功!"), answer);
        assertEquals("1", value("select Status_ from APDeptH where CorpNo_=? and TBNo_=?", CORP, tbNo));
        // the adjustment reaches the books with the receivable statement it goes into
        ITransferAcc.getBean(TBType.RA).sendToAccQueue(new Handle(TestServer.session()), tbNo, new FastDate(),
                TBType.RA, TbStateEnum.生效);
        // 88 is debited to 1122 and 8 credited as tax: 88 / (1 + 0.1) = 80, which leaves 8 of tax.
        assertEquals(88.0, draft("QueueAccSourceRA_Default", tbNo, "1122", "dr_amount_"));
        assertEquals(8.0, draft("QueueAccSourceRA_Default", tbNo, "222102", "cr_amount_"));

        // Both print forms are fetched as bytes, and the text of page 1 read with the PDF library
        // must hold the number and the line's subject.
        for (String print : new String[] { "exportPdf", "exportPdf_PY02_A4" }) {
            HttpResponse<byte[]> pdf = client.send(HttpRequest.newBuilder(URI.create(TestServer.base()
                    + "/forms/TFrmPaidRA." + print + "?tbNo=" + tbNo)).build(), HttpResponse.BodyHandlers.ofByteArray());
            String text = PdfTextExtractor.getTextFromPage(new PdfReader(pdf.body()), 1);
            assertTrue(text.contains(tbNo) && text.contains("补收运费"), text);
        }
    }

    @Test
    void historyRegeneratedThroughTheQueue() throws Exception {
        // Prefix 16 gives this test its own FT month and number.
        String ym = "16" + RUN.substring(0, 2) + "0" + (1 + Integer.parseInt(RUN.substring(2, 3)) % 9);
        String tbNo = "FT" + ym;
        String source = "QueueAccSourceFT_Default";
        update("insert into t_stock_cost_total (corp_no_,ym_,part_code_,amount_) values (?,?,'P1',17)", CORP, ym);
        ITransferAcc.getBean(TBType.FT).sendToAccQueue(new Handle(TestServer.session()), tbNo, new FastDate(),
                TBType.FT, TbStateEnum.生效);
        update("update ac_template set acc_code_='6403',dr_amount_='{amount}',cr_amount_='' where corp_no_=? "
                + "and source_class_=? and it_=1", CORP, source);
        String today = new FastDate().getDate();
        // refreshHistory for FT over today queues the regeneration, and runPending then runs the
        // pending consumers so the drafts exist before the assert.
        TestServer.get(TestServer.signedIn(), "/forms/FrmSourceRecords.refreshHistory?tbs=FT&tbType=&tb_date_from="
                + today + "&tb_date_to=" + today);
        cn.cerc.mis.queue.QueueConsumers.runPending();
        assertEquals(17.0, draft(source, tbNo, "6403", "dr_amount_"));
    }

    @Test
    void expenseReimbursementTakesItsTaxApart() throws Exception {
        String tbNo = "ER" + RUN;
        // A reimbursement of 1130 that includes 130 tax, with one body line.
        update("insert into t_charge_reimbursed_h (CorpNo_,TBNo_,TBDate_,Amount_,TaxAmount_,DeptCode_,BankName_,Status_) "
                + "values (?,?,curdate(),1130,130,'','',1)", CORP, tbNo);
        update("insert into t_charge_reimbursed_b (CorpNo_,TBNo_,It_,Amount_,Subject_) values (?,?,1,1130,?)", CORP,
                tbNo, "差旅费" + RUN);
        ITransferAcc.getBean(TBType.ER).sendToAccQueue(new Handle(TestServer.session()), tbNo, new FastDate(),
                TBType.ER, TbStateEnum.生效);
        String sql = "select sum(%s) from ac_tran_draft where corp_no_=? and source_class_='QueueAccSourceER_Default' "
                + "and tb_no_=? and subject_=?";
        // Lines carrying the body's subject debit 1130 in all; the replace narrows the same query
        // to dr_amount_=130 to show the tax is one of those lines.
        assertEquals(1130.0, Double.parseDouble(value(String.format(sql, "dr_amount_"), CORP, tbNo, "差旅费" + RUN)));
        assertEquals(130.0, Double.parseDouble(value(String.format(sql.replace("subject_=?", "dr_amount_=130 and subject_=?"),
                "dr_amount_"), CORP, tbNo, "差旅费" + RUN)));
        // The full 1130 is credited to 1300.
        assertEquals(1130.0, draft("QueueAccSourceER_Default", tbNo, "1300", "cr_amount_"));
    }

    @Test
    void expenseReimbursementOfTwoLinesBooksTheHeadOnce() throws Exception {
        String tbNo = "ER2" + RUN;
        String source = "QueueAccSourceER_Default";
        // Two lines of 1130 and 500 make 1630, with 130 tax on the head.
        update("insert into t_charge_reimbursed_h (CorpNo_,TBNo_,TBDate_,Amount_,TaxAmount_,DeptCode_,BankName_,Status_) "
                + "values (?,?,curdate(),1630,130,'','',1)", CORP, tbNo);
        update("insert into t_charge_reimbursed_b (CorpNo_,TBNo_,It_,Amount_,Subject_) values (?,?,1,1130,'A'),(?,?,2,500,'B')",
                CORP, tbNo, CORP, tbNo);
        ITransferAcc.getBean(TBType.ER).sendToAccQueue(new Handle(TestServer.session()), tbNo, new FastDate(),
                TBType.ER, TbStateEnum.生效);
        // the expense and tax lines made for each reimbursement line, one bank credit
        String detail = "update ac_template set transfer_detail_=%s where corp_no_=? and source_class_=?";
        update(String.format(detail, "(it_<3)"), CORP, source);
        ITransferAcc.getBean(TBType.ER).sendToAccQueue(new Handle(TestServer.session()), tbNo, new FastDate(),
                TBType.ER, TbStateEnum.生效);
        update(String.format(detail, "0"), CORP, source);
        String sql = "select %s from ac_tran_draft where corp_no_=? and source_class_=? and tb_no_=?";
        // Debits and credits both balance at 1130 + 500 = 1630, and only one 130 line exists, so
        // the tax is not repeated for the second line.
        assertEquals(1630.0, Double.parseDouble(value(String.format(sql, "sum(dr_amount_)"), CORP, source, tbNo)));
        assertEquals(1630.0, Double.parseDouble(value(String.format(sql, "sum(cr_amount_)"), CORP, source, tbNo)));
        assertEquals("1", value(String.format(sql, "count(*)") + " and dr_amount_=130", CORP, source, tbNo));
    }

    @Test
    void otherIssueUsesItsKindsTemplateGroupAndOffsetAccount() throws Exception {
        String rd = "RD" + RUN;
        String source = "QueueAccSourceBO_Default";
        update("insert into t_receive_dispatch (CorpNo_,Code_,Name_) values (?,?,?)", CORP, rd, "领料" + RUN);
        // The offset account 6601 is keyed on this kind and department D plus RUN, which the issue
        // header below carries.
        update("insert into t_stock_offset_account (corp_no_,rd_code_,dept_code_,acc_code_) values (?,?,?,'6601')",
                CORP, rd, "D" + RUN);
        HttpClient client = TestServer.signedIn();
        // The template list is loaded on the same client before any lines are added.
        TestServer.get(client, "/forms/FrmSourceTemplate?submit=1");
        String add = "/forms/FrmSourceTemplate.appendModify?source_class_=" + source;
        // Two lines go in a group named after the kind: a debit to {accCodeOffset} and a credit to
        // 1405, both {amount}.
        TestServer.post(client, add, Map.of("opera", "add", "temp_group_", rd, "acc_code_", "{accCodeOffset}",
                "subject_", "领料", "dr_amount_", "{amount}", "cr_amount_", "", "transfer_detail_", "false"));
        TestServer.post(client, add, Map.of("opera", "add", "temp_group_", rd, "acc_code_", "1405",
                "subject_", "领料", "dr_amount_", "", "cr_amount_", "{amount}", "transfer_detail_", "false"));
        assertEquals("2", value("select count(*) from ac_template where corp_no_=? and source_class_=? and temp_group_=?",
                CORP, source, rd));

        String tbNo = "BO" + RUN;
        update("insert into TranC2H (CorpNo_,TBNo_,TB_,TBDate_,RDCode_,DeptCode_,TOriAmount_,Remark_,Status_,Final_,ToAcc_) "
                + "values (?,?,'BO',curdate(),?,?,40,'',1,1,0)", CORP, tbNo, rd, "D" + RUN);
        update("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriAmount_) values (?,?,1,'P1',2,40)", CORP, tbNo);
        ITransferAcc.getBean(TBType.BO).sendToAccQueue(new Handle(TestServer.session()), tbNo, new FastDate(),
                TBType.BO, TbStateEnum.生效);
        // {accCodeOffset} resolves through the issue's RD and department codes to 6601, which is
        // debited 40, while 1405 is credited 40.
        assertEquals(40.0, draft(source, tbNo, "6601", "dr_amount_"));
        assertEquals(40.0, draft(source, tbNo, "1405", "cr_amount_"));
    }

    @Test
    void receiptBankLineTransferredPerDetailLine() throws Exception {
        String tbNo = "AR" + RUN;
        String source = "QueueAccSourceAR_Default";
        update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,AccCode_,ObjCode_,Disable_) values (?,?,?,?,'1122','',0)",
                CORP, "CA" + RUN, "收款客户" + RUN, "收款客户" + RUN);
        update("insert into scmbank (CorpNo_,Code_,Name_,AccCode_,ObjCode_) values (?,?,?,'100203','')", CORP, "BR" + RUN,
                "收款行" + RUN);
        // A receipt of 100 from the customer into bank 100203, split into body lines of 30 and 70.
        update("insert into ARCashH (CorpNo_,TBNo_,TB_,TBDate_,ObjCode_,BankName_,Amount_,OriAmount_,Subject_,Remark_,"
                + "Status_,Final_,ToAcc_) values (?,?,'AR',curdate(),?,?,100,100,'','',1,1,0)", CORP, tbNo, "CA" + RUN,
                "收款行" + RUN);
        update("insert into ARCashB (CorpNo_,TBNo_,It_,Amount_) values (?,?,1,30),(?,?,2,70)", CORP, tbNo, CORP, tbNo);
        // The bean is chosen by AR and CR together, and the receipt is sent as AR.
        ITransferAcc.getBean(TBType.AR, TBType.CR).sendToAccQueue(new Handle(TestServer.session()), tbNo, new FastDate(),
                TBType.AR, TbStateEnum.生效);
        // Under the default template the bank side is one debit of 100.
        assertEquals(100.0, draft(source, tbNo, "100203", "dr_amount_"));
        HttpClient client = TestServer.signedIn();
        TestServer.post(client, "/forms/FrmSourceTemplate.templateModify?source_class_=" + source + "&it_=1", Map.of("opera",
                "save", "acc_code_", "{accCodeBank}", "subject_", "收款", "dr_amount_", "{amountBody}", "cr_amount_", "",
                "temp_group_", "", "transfer_detail_", "true"));
        TestServer.get(client, "/forms/FrmSourceTemplate.refreshVoucher?source_class_=" + source);
        // group_concat orders by it_, so one bank line per receipt line reads "30.0000,70.0000",
        // while the customer credit stays a single 100.
        String sql = "select group_concat(dr_amount_ order by it_) from ac_tran_draft where corp_no_=? "
                + "and source_class_=? and tb_no_=? and acc_code_='100203'";
        assertEquals("30.0000,70.0000", value(sql, CORP, source, tbNo), "a bank line for each line of the receipt");
        assertEquals(100.0, draft(source, tbNo, "1122", "cr_amount_"));
    }

    private static double draft(String source, String tbNo, String accCode, String field) throws Exception {
        // The full source class is passed in, so this one helper covers every type; the text value
        // is parsed, and a missing line fails with the source class and account named.
        String found = value("select " + field + " from ac_tran_draft where corp_no_=? and source_class_=? and tb_no_=? "
                + "and acc_code_=?", CORP, source, tbNo, accCode);
        assertNotNull(found, source + " " + accCode);
        return Double.parseDouble(found);
    }

    private static void account(String code, String name) throws Exception {
        // The account is inserted only when no account with that code exists for the company, with
        // DrCr_ and Children_ both 0.
        if (value("select Code_ from AccType2 where CorpNo_=? and Code_=?", CORP, code) == null)
            update("insert into AccType2 (CorpNo_,Code_,Name_,DrCr_,Children_) values (?,?,?,0,0)", CORP, code, name);
    }
}
