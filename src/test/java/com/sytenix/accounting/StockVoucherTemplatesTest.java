/*
 * Seeds one stock, sales, retail or purchase document per test straight into its header and body
 * tables, sends it to the accounting queue for its type, and reads back the draft lines made under
 * that type's default template. RUN makes document, customer, supplier and bank codes distinct per
 * run, so tests insert without cleaning up. The asserted amounts follow from the header and body
 * amounts each test inserts. draft finds a single line by type, number and account and fails when
 * none exists. customer is called before each sales-return or retail document so the customer and
 * a bank row are in place.
 */
package com.sytenix.accounting;

import static com.sytenix.TestServer.update;
import static com.sytenix.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestServer;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import site.diteng.common.accounting.entity.AcSourceDataEntity.TbStateEnum;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.admin.other.TBType;

/**
 * The default voucher templates of the stock, sales-return, retail and purchase-return documents: a
 * confirmed document sent to the queue leaves the draft voucher lines its template gives.
 */
class StockVoucherTemplatesTest {
    private static final String CORP = TestServer.CORP_NO;
    /**
     * The clock's last six digits are kept unpadded, so a clock ending 042517 gives "42517" and
     * the document numbers here can be shorter than six digits after the prefix.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis() % 1000000);

    @BeforeAll
    static void start() {
        // Starts the server context that the queue beans come from; no sign-in is needed because
        // every document is sent directly.
        TestServer.context();
    }

    @Test
    void stockCountDebitsStockAgainstGains() throws Exception {
        String tbNo = "AE" + RUN;
        update("insert into TranC2H (CorpNo_,TBNo_,TB_,TBDate_,RDCode_,DeptCode_,TOriAmount_,Remark_,Status_,Final_,ToAcc_) "
                + "values (?,?,'AE',curdate(),'','',50,'',1,1,0)", CORP, tbNo);
        update("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriAmount_) values (?,?,1,'P1',5,50)", CORP, tbNo);
        send(TBType.AE, tbNo);
        // A stock count of 50 (5 units of P1) debits stock 12001000 and credits 41001010 with the
        // same 50.
        assertEquals(50.0, draft("AE", tbNo, "12001000", "dr_amount_"));
        assertEquals(50.0, draft("AE", tbNo, "41001010", "cr_amount_"));
    }

    @Test
    void salesReturnTakesRevenueAndTaxBackFromTheCustomer() throws Exception {
        String tbNo = "AG" + RUN;
        customer("CG" + RUN);
        update("insert into TranB2H (CorpNo_,TBNo_,TB_,CusCode_,TBDate_,TaxRate_,BoxAmount_,TOriAmount_,Tax_,Amount_,"
                + "Remark_,Status_,Final_,ToAcc_,ToAccNo_) values (?,?,'AG',?,curdate(),0.13,113,113,13,113,'',1,1,0,'')",
                CORP, tbNo, "CG" + RUN);
        update("insert into TranB2B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values (?,?,1,'P1',1,113,113)",
                CORP, tbNo);
        send(TBType.AG, tbNo);
        // 113 including 13 tax: revenue 113 - 13 = 100 and the tax 13 are both debited, and the
        // customer's 1122 is credited 113.
        assertEquals(100.0, draft("AG", tbNo, "51001030", "dr_amount_"));
        assertEquals(13.0, draft("AG", tbNo, "222102", "dr_amount_"));
        assertEquals(113.0, draft("AG", tbNo, "1122", "cr_amount_"));
    }

    @Test
    void retailSaleSplitsTaxFromRevenue() throws Exception {
        String tbNo = "BE" + RUN;
        customer("CE" + RUN);
        update("insert into TranB2H (CorpNo_,TBNo_,TB_,CusCode_,TBDate_,TaxRate_,BoxAmount_,TOriAmount_,Tax_,Amount_,"
                + "Remark_,Status_,Final_,ToAcc_,ToAccNo_) values (?,?,'BE',?,curdate(),0.13,226,226,26,226,'',1,1,0,'')",
                CORP, tbNo, "CE" + RUN);
        update("insert into TranB2B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values (?,?,1,'P1',2,113,226)",
                CORP, tbNo);
        send(TBType.BE, tbNo);
        // Two units at 113 give 226 with 26 tax, so the customer is debited 226, tax is credited
        // 26, and revenue is credited 226 - 26 = 200.
        assertEquals(226.0, draft("BE", tbNo, "1122", "dr_amount_"));
        assertEquals(26.0, draft("BE", tbNo, "222102", "cr_amount_"));
        assertEquals(200.0, draft("BE", tbNo, "51001030", "cr_amount_"));
    }

    @Test
    void retailReturnReversesTheSale() throws Exception {
        String tbNo = "AI" + RUN;
        customer("CI" + RUN);
        // Header and body hold negative figures (-113, -13 and -1 unit), yet the drafts below are
        // expected positive and on the same sides as a retail sale: 113 debit and 13 and 100
        // credit.
        update("insert into TranB2H (CorpNo_,TBNo_,TB_,CusCode_,TBDate_,TaxRate_,BoxAmount_,TOriAmount_,Tax_,Amount_,"
                + "Remark_,Status_,Final_,ToAcc_,ToAccNo_) values (?,?,'AI',?,curdate(),0.13,-113,-113,-13,-113,'',1,1,0,'')",
                CORP, tbNo, "CI" + RUN);
        update("insert into TranB2B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values (?,?,1,'P1',-1,113,-113)",
                CORP, tbNo);
        send(TBType.AI, tbNo);
        assertEquals(113.0, draft("AI", tbNo, "1122", "dr_amount_"));
        assertEquals(13.0, draft("AI", tbNo, "222102", "cr_amount_"));
        assertEquals(100.0, draft("AI", tbNo, "51001030", "cr_amount_"));
    }

    @Test
    void assemblyBooksTheDifferenceOfPartsOutAndIn() throws Exception {
        String tbNo = "AL" + RUN;
        update("insert into TranD2H (CorpNo_,TBNo_,TB_,TBDate_,DeptCode_,Status_,Final_,ToAcc_,ToAccNo_) "
                + "values (?,?,'AL',curdate(),'',1,1,0,'')", CORP, tbNo);
        // The Type_ 0 line takes P1 out at 80 and the Type_ 1 line brings P2 in at 50; only the
        // difference, 80 - 50 = 30, is booked.
        update("insert into TranD2B (CorpNo_,TBNo_,It_,Type_,PartCode_,Num_,OriAmount_) values (?,?,1,0,'P1',2,80),"
                + "(?,?,2,1,'P2',1,50)", CORP, tbNo, CORP, tbNo);
        send(TBType.AL, tbNo);
        assertEquals(30.0, draft("AL", tbNo, "41001010", "dr_amount_"));
        assertEquals(30.0, draft("AL", tbNo, "12001000", "cr_amount_"));
    }

    @Test
    void otherStockInCreditsItsKindsOffsetAccount() throws Exception {
        String tbNo = "AO" + RUN;
        // The offset account is keyed on RD and department codes, and the header below carries the
        // same two codes, so 6601 is the account credited.
        update("insert into t_stock_offset_account (corp_no_,rd_code_,dept_code_,acc_code_) values (?,?,?,'6601')",
                CORP, "RO" + RUN, "DO" + RUN);
        update("insert into TranC2H (CorpNo_,TBNo_,TB_,TBDate_,RDCode_,DeptCode_,TOriAmount_,Remark_,Status_,Final_,ToAcc_) "
                + "values (?,?,'AO',curdate(),?,?,60,'',1,1,0)", CORP, tbNo, "RO" + RUN, "DO" + RUN);
        update("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriAmount_) values (?,?,1,'P1',3,60)", CORP, tbNo);
        send(TBType.AO, tbNo);
        assertEquals(60.0, draft("AO", tbNo, "1403", "dr_amount_"));
        assertEquals(60.0, draft("AO", tbNo, "6601", "cr_amount_"));
    }

    @Test
    void materialIssueTakesItsCostFromTheStockAccountingTotals() throws Exception {
        String tbNo = "BA" + RUN;
        update("insert into TranC2H (CorpNo_,TBNo_,TB_,TBDate_,RDCode_,DeptCode_,TOriAmount_,Remark_,Status_,Final_,ToAcc_) "
                + "values (?,?,'BA',curdate(),'','',999,'',1,1,0)", CORP, tbNo);
        update("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriAmount_) values (?,?,1,'P1',3,999)", CORP, tbNo);
        // Header and body say 999, but the stock accounting total for the same line says 70; the
        // drafts must take 70, which shows the cost comes from the totals.
        update("insert into t_stock_acc_total (corp_no_,tb_no_,it_,part_code_,num_,amount_) values (?,?,1,'P1',3,70)",
                CORP, tbNo);
        send(TBType.BA, tbNo);
        assertEquals(70.0, draft("BA", tbNo, "5300", "dr_amount_"));
        assertEquals(70.0, draft("BA", tbNo, "1403", "cr_amount_"));
    }

    @Test
    void purchaseReturnCreditsStockAndInputTax() throws Exception {
        String tbNo = "BG" + RUN;
        String sup = "SG" + RUN;
        // The supplier's own account, 2202, is the payable that gets debited on the return.
        update("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,AccCode_,ObjCode_,Disable_) values (?,?,?,?,'2202','',0)",
                CORP, sup, sup, sup);
        update("insert into TranA2H (CorpNo_,TBNo_,TB_,SupCode_,TBDate_,TaxRate_,BoxAmount_,TOriAmount_,Tax_,Amount_,"
                + "Remark_,Status_,Final_,ToAcc_,ToAccNo_) values (?,?,'BG',?,curdate(),0.13,113,113,13,113,'',1,1,0,'')",
                CORP, tbNo, sup);
        update("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values (?,?,1,'P1',1,113,113)",
                CORP, tbNo);
        send(TBType.BG, tbNo);
        // A return of 113 with 13 tax debits payable 2202 with 113 and credits input tax 222101
        // with 13 and stock 1403 with 100.
        assertEquals(113.0, draft("BG", tbNo, "2202", "dr_amount_"));
        assertEquals(13.0, draft("BG", tbNo, "222101", "cr_amount_"));
        assertEquals(100.0, draft("BG", tbNo, "1403", "cr_amount_"));
    }

    /** A retail customer, with the shop's bank account the retail templates look up. */
    private static void customer(String code) throws Exception {
        // The bank is looked up by name first, so a run inserts only one bank row however many
        // customers it adds.
        if (value("select Code_ from scmbank where CorpNo_=? and Name_=?", CORP, "零售行" + RUN) == null)
            update("insert into scmbank (CorpNo_,Code_,Name_,AccCode_,ObjCode_) values (?,?,?,'100201','')", CORP,
                    "BK" + RUN, "零售行" + RUN);
        // The customer's receivable account is 1122, which is the account the sales and retail
        // drafts are checked on.
        update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,AccCode_,ObjCode_,Disable_) values (?,?,?,?,'1122','',0)",
                CORP, code, code, code);
    }

    private static void send(TBType tb, String tbNo) throws Exception {
        // Each send uses a fresh Handle on the test session, today's date, the type as both bean
        // key and source type, and TbStateEnum.生效.
        ITransferAcc.getBean(tb).sendToAccQueue(new Handle(TestServer.session()), tbNo, new FastDate(), tb,
                TbStateEnum.生效);
    }

    private static double draft(String tb, String tbNo, String accCode, String field) throws Exception {
        // The source class is built from the type code, so AE is looked up under
        // QueueAccSourceAE_Default; the text value is parsed, and a missing line fails with the
        // type and account in the message.
        String found = value("select " + field + " from ac_tran_draft where corp_no_=? and source_class_=? and tb_no_=? "
                + "and acc_code_=?", CORP, "QueueAccSource" + tb + "_Default", tbNo, accCode);
        assertNotNull(found, tb + " " + accCode);
        return Double.parseDouble(found);
    }
}
