/*
 * Inserts finance documents straight into their source tables with Status_ and Final_ set to 1 and
 * ToAcc_ set to 0, then pushes each one through the ITransferAcc bean for its document type. It
 * then reads ac_tran_draft by source class, document number and account code to check the amount
 * on the debit or credit side. The supplier, adjustment and offset helpers write the header and
 * single body row that several tests share, send starts the transfer, and draft fetches one
 * amount. Every code and document number ends in RUN, so repeated runs against the same database
 * insert new keys.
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
 * Confirmed finance documents reach the draft voucher lines (ac_tran_draft) through their default
 * voucher templates: each template reads its own tables and gives its own accounts and amounts.
 */
class FinanceVoucherTemplatesTest {
    private static final String CORP = TestServer.CORP_NO;
    /**
     * Last six digits of the current millisecond clock, zero-padded: 1700000123456 % 1000000 gives
     * "123456", and a remainder of 42 gives "000042". The value repeats every 1,000,000 ms.
     */
    private static final String RUN = String.format("%06d", System.currentTimeMillis() % 1000000);

    @BeforeAll
    static void start() throws Exception {
        // Runs once for the class, before any test calls update, value or session.
        TestServer.context();
    }

    @Test
    void payableIncreaseSplitsTaxByTheSuppliersRate() throws Exception {
        // Gross 113 at the supplier's TaxRate_ of 13 splits as 113 / 1.13 = 100 net to 52001010
        // and 113 - 100 = 13 tax to 222101, both debits. The credit to the supplier's own account
        // 2202 keeps the full 113.
        String tbNo = "PA" + RUN;
        supplier("SA" + RUN, "2202", "OA" + RUN);
        adjustment(tbNo, "PA", "SA" + RUN, 113);
        send(TBType.PA, tbNo);
        assertEquals(100.0, draft("QueueAccSourcePA_Default", tbNo, "52001010", "dr_amount_"));
        assertEquals(13.0, draft("QueueAccSourcePA_Default", tbNo, "222101", "dr_amount_"));
        assertEquals(113.0, draft("QueueAccSourcePA_Default", tbNo, "2202", "cr_amount_"));
    }

    @Test
    void payableDecreaseReversesTheIncrease() throws Exception {
        String tbNo = "PB" + RUN;
        supplier("SB" + RUN, "2202", "OB" + RUN);
        adjustment(tbNo, "PB", "SB" + RUN, 113);
        send(TBType.PB, tbNo);
        // The decrease keeps each account on the same side as the increase but with negated
        // amounts, so the entries are -100, -13 and -113.
        assertEquals(-100.0, draft("QueueAccSourcePB_Default", tbNo, "52001010", "dr_amount_"));
        assertEquals(-13.0, draft("QueueAccSourcePB_Default", tbNo, "222101", "dr_amount_"));
        assertEquals(-113.0, draft("QueueAccSourcePB_Default", tbNo, "2202", "cr_amount_"));
    }

    @Test
    void receivableDecreaseReversesRevenueTaxAndCustomer() throws Exception {
        String tbNo = "RB" + RUN;
        // This customer row holds TaxRate_ as the fraction 0.13, while the supplier helper writes
        // 13. Both give the same 100/13 split in the assertions.
        update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,AccCode_,ObjCode_,Disable_,TaxRate_) "
                + "values (?,?,?,?,'1122',?,0,0.13)", CORP, "CB" + RUN, "减少客户" + RUN, "减少客户" + RUN, "OC" + RUN);
        adjustment(tbNo, "RB", "CB" + RUN, 113);
        send(TBType.RB, tbNo);
        // For the receivable side, revenue 51001030 and tax 222102 carry the negated credits, and
        // the customer account 1122 carries the negated debit.
        assertEquals(-100.0, draft("QueueAccSourceRB_Default", tbNo, "51001030", "cr_amount_"));
        assertEquals(-13.0, draft("QueueAccSourceRB_Default", tbNo, "222102", "cr_amount_"));
        assertEquals(-113.0, draft("QueueAccSourceRB_Default", tbNo, "1122", "dr_amount_"));
    }

    @Test
    void payableTransferredToAnotherSupplierTakesBothSuppliersAccounts() throws Exception {
        String tbNo = "PR" + RUN + "P";
        supplier("SG" + RUN, "220201", "OG" + RUN);
        supplier("SE" + RUN, "220202", "OE" + RUN);
        // Offset type 2 with the first supplier as obj_code_ and the second as offset_code_ debits
        // the first supplier's 220201 and credits the second's 220202 for the full 60.
        offset(tbNo, "PR", 2, "SG" + RUN, "SE" + RUN, 60);
        send(TBType.PR, tbNo);
        assertEquals(60.0, draft("QueueAccSourcePR_APOffsetAP", tbNo, "220201", "dr_amount_"));
        assertEquals(60.0, draft("QueueAccSourcePR_APOffsetAP", tbNo, "220202", "cr_amount_"));
    }

    @Test
    void receivableOffsetAgainstPayableDebitsTheSupplierSide() throws Exception {
        String tbNo = "RP" + RUN + "P";
        update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,AccCode_,ObjCode_,Disable_) values (?,?,?,?,'1122',?,0)",
                CORP, "CP" + RUN, "冲抵客户" + RUN, "冲抵客户" + RUN, "OP" + RUN);
        supplier("SP" + RUN, "2202", "OQ" + RUN);
        // Offset type 1 puts the customer in obj_code_ and the supplier in offset_code_. The draft
        // debits the supplier's 2202 and credits the customer's 1122.
        offset(tbNo, "RP", 1, "CP" + RUN, "SP" + RUN, 45);
        send(TBType.RP, tbNo);
        assertEquals(45.0, draft("QueueAccSourceRP_AROffsetAP", tbNo, "2202", "dr_amount_"));
        assertEquals(45.0, draft("QueueAccSourceRP_AROffsetAP", tbNo, "1122", "cr_amount_"));
    }

    @Test
    void expenseDocumentDebitsItsAccountAndCreditsTheBank() throws Exception {
        String tbNo = "FY" + RUN;
        // The expense header names this bank by BankName_ and leaves its own AccCode_ empty, so
        // the credit account 100204 can only come from the scmbank row. The debit account 41001000
        // appears in none of the inserted rows, so it comes from the template itself.
        update("insert into scmbank (CorpNo_,Code_,Name_,AccCode_,ObjCode_) values (?,?,?,'100204','')", CORP,
                "BF" + RUN, "费用行" + RUN);
        update("insert into APDeptH (CorpNo_,TBNo_,TB_,TBDate_,DeptCode_,BankName_,OriAmount_,AccCode_,Remark_,Status_,"
                + "Final_,ToAcc_) values (?,?,'FY',curdate(),'',?,88,'',?,1,1,0)", CORP, tbNo, "费用行" + RUN, "费用" + RUN);
        update("insert into APDeptB (CorpNo_,TBNo_,It_,OriAmount_) values (?,?,1,88)", CORP, tbNo);
        send(TBType.FY, tbNo);
        assertEquals(88.0, draft("QueueAccSourceFY_Default", tbNo, "41001000", "dr_amount_"));
        assertEquals(88.0, draft("QueueAccSourceFY_Default", tbNo, "100204", "cr_amount_"));
    }

    @Test
    void assetReceiptDebitsFixedAssetsAndCreditsTheSupplier() throws Exception {
        String tbNo = "AF" + RUN;
        supplier("SF" + RUN, "220204", "OF" + RUN);
        // The supplier's 220204 takes the credit. The fixed-asset debit account 1601 is not in any
        // inserted row, so it comes from the template.
        update("insert into ware_afh (CorpNo_,TBNo_,TB_,TBDate_,SupCode_,TOriAmount_,Remark_,Status_,Final_,ToAcc_) "
                + "values (?,?,'AF',curdate(),?,5000,'',1,1,0)", CORP, tbNo, "SF" + RUN);
        update("insert into ware_afb (CorpNo_,TBNo_,It_,Num_,Price_,OriAmount_) values (?,?,1,1,5000,5000)", CORP, tbNo);
        send(TBType.AF, tbNo);
        assertEquals(5000.0, draft("QueueAccSourceAF_Default", tbNo, "1601", "dr_amount_"));
        assertEquals(5000.0, draft("QueueAccSourceAF_Default", tbNo, "220204", "cr_amount_"));
    }

    @Test
    void productionCostCarryOverPostsTheMonthsCostOnBothSides() throws Exception {
        // Builds a year-month from RUN: for "123456" it is "20" + "12" + "0" + (1 + 3 % 9) =
        // "201204". The remainder keeps the month digit in 1..9, because 9 % 9 becomes 0 before
        // the + 1.
        String ym = "20" + RUN.substring(0, 2) + "0" + (1 + Integer.parseInt(RUN.substring(2, 3)) % 9);
        // The document number joins FD, the cost row's tb_ value AD and the year-month, for
        // example FDAD201204.
        String tbNo = "FDAD" + ym;
        update("insert into t_tb_cost_total (corp_no_,ym_,tb_,cost_amount_,cost_num_,to_acc_) values (?,?,'AD',77,7,0)",
                CORP, ym);
        send(TBType.FD, tbNo);
        // Both sides are summed over all draft lines because the test fixes only the totals: each
        // side must reach the row's cost_amount_ of 77.
        String sql = "select sum(%s) from ac_tran_draft where corp_no_=? and source_class_='QueueAccSourceFD_Default' "
                + "and tb_no_=?";
        assertEquals(77.0, Double.parseDouble(value(String.format(sql, "dr_amount_"), CORP, tbNo)));
        assertEquals(77.0, Double.parseDouble(value(String.format(sql, "cr_amount_"), CORP, tbNo)));
    }

    @Test
    void assetValueIncreaseDebitsTheClassesAssetAccount() throws Exception {
        String tbNo = "PZ" + RUN;
        // The asset class carries FAAccCode_ 160101. The body line raises the value from 1000 to
        // 1200, and that difference of 200 must land as a debit on the class's account.
        update("insert into ware_class (CorpNo_,ClassCode_,WareName_,FAAccCode_,CrAccCode_) values (?,?,?,'160101','1602')",
                CORP, "WZ" + RUN, "变动设备" + RUN);
        update("insert into ware_pzh (corp_no_,tb_no_,tb_,tb_date_,change_method_,dept_code_,t_ori_amount_,remark_,"
                + "status_,final_,to_acc_) values (?,?,'PZ',curdate(),0,'',200,'',1,1,0)", CORP, tbNo);
        update("insert into ware_pzb (corp_no_,tb_no_,it_,class_code_,asset_no_,before_value_,after_value_) "
                + "values (?,?,1,?,'A1','1000','1200')", CORP, tbNo, "WZ" + RUN);
        send(TBType.PZ, tbNo);
        assertEquals(200.0, draft("QueueAccSourcePZ_Default", tbNo, "160101", "dr_amount_"));
    }

    @Test
    void paymentThroughABankDebitsTheSupplierAndCreditsTheBank() throws Exception {
        String tbNo = "AP" + RUN + "D";
        supplier("SD" + RUN, "220206", "OD" + RUN);
        // The payment header names this bank, so the credit falls on the bank's 100205 under
        // QueueAccSourceAP_Default.
        update("insert into scmbank (CorpNo_,Code_,Name_,AccCode_,ObjCode_) values (?,?,?,'100205','')", CORP,
                "BP" + RUN, "付款行" + RUN);
        update("insert into APCashH (CorpNo_,TBNo_,TB_,TBDate_,ObjCode_,BankName_,Amount_,OriAmount_,Subject_,Remark_,"
                + "Status_,Final_,ToAcc_) values (?,?,'AP',curdate(),?,?,150,150,'','',1,1,0)",
                CORP, tbNo, "SD" + RUN, "付款行" + RUN);
        update("insert into APCashB (CorpNo_,TBNo_,It_,Amount_) values (?,?,1,150)", CORP, tbNo);
        send(TBType.AP, tbNo);
        assertEquals(150.0, draft("QueueAccSourceAP_Default", tbNo, "220206", "dr_amount_"));
        assertEquals(150.0, draft("QueueAccSourceAP_Default", tbNo, "100205", "cr_amount_"));
    }

    @Test
    void paymentByBillDebitsTheSupplierAndCreditsNotesPayable() throws Exception {
        String tbNo = "AP" + RUN + "B";
        supplier("SN" + RUN, "220205", "ON" + RUN);
        // No scmbank row matches this BankName_ value, and the draft is read under
        // QueueAccSourceAP_Bill rather than _Default. The credit goes to 1121, which no inserted
        // row supplies.
        update("insert into APCashH (CorpNo_,TBNo_,TB_,TBDate_,ObjCode_,BankName_,Amount_,OriAmount_,Subject_,Remark_,"
                + "Status_,Final_,ToAcc_) values (?,?,'AP',curdate(),?,'银行承兑汇票',300,300,'','',1,1,0)",
                CORP, tbNo, "SN" + RUN);
        update("insert into APCashB (CorpNo_,TBNo_,It_,Amount_) values (?,?,1,300)", CORP, tbNo);
        send(TBType.AP, tbNo);
        assertEquals(300.0, draft("QueueAccSourceAP_Bill", tbNo, "220205", "dr_amount_"));
        assertEquals(300.0, draft("QueueAccSourceAP_Bill", tbNo, "1121", "cr_amount_"));
    }

    @Test
    void receiptByBillDebitsNotesReceivableAndCreditsTheCustomer() throws Exception {
        String tbNo = "AR" + RUN + "B";
        // The receipt with the same BankName_ value goes through QueueAccSourceAR_Bill: 1121 is
        // debited and the customer's 1122 is credited.
        update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,AccCode_,ObjCode_,Disable_) values (?,?,?,?,'1122','',0)",
                CORP, "CB" + RUN, "票据客户" + RUN, "票据客户" + RUN);
        update("insert into ARCashH (CorpNo_,TBNo_,TB_,TBDate_,ObjCode_,BankName_,Amount_,OriAmount_,Subject_,Remark_,"
                + "Status_,Final_,ToAcc_) values (?,?,'AR',curdate(),?,'银行承兑汇票',260,260,'','',1,1,0)",
                CORP, tbNo, "CB" + RUN);
        update("insert into ARCashB (CorpNo_,TBNo_,It_,Amount_) values (?,?,1,260)", CORP, tbNo);
        send(TBType.AR, tbNo);
        assertEquals(260.0, draft("QueueAccSourceAR_Bill", tbNo, "1121", "dr_amount_"));
        assertEquals(260.0, draft("QueueAccSourceAR_Bill", tbNo, "1122", "cr_amount_"));
    }

    /**
     * Inserts an enabled supplier with the given ledger account and ObjCode_, a TaxRate_ of 13,
     * and a name built from the code.
     */
    private static void supplier(String code, String accCode, String objCode) throws Exception {
        update("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,AccCode_,ObjCode_,Disable_,TaxRate_) "
                + "values (?,?,?,?,?,?,0,13)", CORP, code, "供应商" + code, "供应商" + code, accCode, objCode);
    }

    /**
     * Writes an adjustment header whose DeptCode_ column holds the party code, plus one body line
     * for the same amount. The header is confirmed (Status_ 1, Final_ 1) and not yet passed to
     * accounting (ToAcc_ 0).
     */
    private static void adjustment(String tbNo, String tb, String party, double amount) throws Exception {
        update("insert into APDeptH (CorpNo_,TBNo_,TB_,TBDate_,DeptCode_,OriAmount_,AccCode_,Subject_,Remark_,Status_,"
                + "Final_,ToAcc_) values (?,?,?,curdate(),?,?,'','','',1,1,0)", CORP, tbNo, tb, party, amount);
        update("insert into APDeptB (CorpNo_,TBNo_,It_,OriAmount_) values (?,?,1,?)", CORP, tbNo, amount);
    }

    /**
     * Writes an offset header with obj as obj_code_ and other as offset_code_, plus one body line
     * carrying the same amount.
     */
    private static void offset(String tbNo, String tb, int type, String obj, String other, double amount)
            throws Exception {
        update("insert into t_arap_offseth (corp_no_,tb_no_,tb_,tb_date_,amount_,status_,final_,to_acc_,to_acc_no_,"
                + "offset_type_,obj_code_,offset_code_) values (?,?,?,now(),?,1,1,0,'',?,?,?)",
                CORP, tbNo, tb, amount, type, obj, other);
        update("insert into t_arap_offsetb (corp_no_,tb_no_,it_,amount_) values (?,?,1,?)", CORP, tbNo, amount);
    }

    private static void send(TBType tb, String tbNo) throws Exception {
        // Picks the transfer bean for the type and queues the document with today's date and the
        // 生效 state, on a fresh Handle over the test session.
        ITransferAcc.getBean(tb).sendToAccQueue(new Handle(TestServer.session()), tbNo, new FastDate(), tb,
                TbStateEnum.生效);
    }

    private static double draft(String source, String tbNo, String accCode, String field) throws Exception {
        // Reads the chosen amount column for one account of one document's draft. A missing row
        // fails with the source class and account in the message, before the value is parsed to
        // double.
        String found = value("select " + field + " from ac_tran_draft where corp_no_=? and source_class_=? and tb_no_=? "
                + "and acc_code_=?", CORP, source, tbNo, accCode);
        assertNotNull(found, source + " " + accCode);
        return Double.parseDouble(found);
    }
}
