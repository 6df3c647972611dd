/*
 * Serves the supplier side of waybill freight. The two read methods require SupCode_ and pass the
 * request to ArrangeCarQuery with the payable flag. importTB copies waybills into an existing
 * payable statement. It reads the statement head for its supplier and scans the statement's lines
 * for the highest It_. Then, for each body row, it fetches the unbilled waybill, checks its
 * carrier, appends a statement line and stamps bill_cp_no_ on the waybill rows.
 */
package site.diteng.common.fpl.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/**
 * Freight payables of waybills: the carrier's finished waybills not yet on a payable statement, the
 * carrier's monthly freight for the supplier book, and the import of waybills into a payable statement.
 */
@Component
@Scope("prototype")
public class SvrCPArrangeCar implements IService {

    /** Waybills of SupCode_ between TBDate_From and TBDate_To on a payable statement, CPAmount its line's amount. */
    public DataSet getTCDetailAP(IHandle handle, DataRow headIn) throws DataValidateException {
        // stopRun throws the validation message when its condition is true, so an empty or missing
        // SupCode_ ends the call before any query runs.
        DataValidateException.stopRun(Lang.as("供应商代码不允许为空"), Utils.isEmpty(headIn.getString("SupCode_")));
        // The true flag picks the payable side; the receivable service passes false to the same
        // helper.
        return ArrangeCarQuery.billed(handle, true, headIn.getString("SupCode_"), headIn);
    }

    /** Finished waybills of SupCode_ for the supplier book from YM_ (or the date range), ap_is_bill_ telling billed ones. */
    public DataSet showTCDetailAP(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("供应商代码不允许为空"), Utils.isEmpty(headIn.getString("SupCode_")));
        return ArrangeCarQuery.book(handle, true, headIn.getString("SupCode_"), headIn);
    }

    /**
     * Appends the waybills of the body (tb_no_) to the payable statement head.TBNo_ and marks them billed;
     * head UID_ is the last appended line.
     */
    public DataSet importTB(IHandle handle, DataSet dataIn) throws DataValidateException {
        String billNo = dataIn.head().getString("TBNo_");
        // An empty statement number stops the import before anything is read.
        DataValidateException.stopRun(Lang.as("对账单号不允许为空"), Utils.isEmpty(billNo));
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select TBNo_,SupCode_,Status_ from %s", "cpbillh");
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", billNo).build();
        head.openReadonly();
        // A number with no cpbillh head row for this corp stops the import; the head's SupCode_ is
        // the supplier that every imported waybill must match.
        DataValidateException.stopRun(String.format(Lang.as("应付对账单 %s 不存在"), billNo), head.eof());
        String supCode = head.getString("SupCode_");

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", "cpbillb");
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", billNo).build();
        // Opened for editing rather than read-only because the new statement lines are appended
        // through this query.
        body.open();
        int it = 0;
        while (body.fetch())
            it = Math.max(it, body.getInt("It_"));

        // Stays 0 when dataIn has no body rows, so the caller then gets UID_ 0.
        int uid = 0;
        dataIn.first();
        // Each body row is checked just before its own line is appended, so the first failing
        // waybill in body order decides the message.
        while (dataIn.fetch()) {
            String srcNo = dataIn.getString("tb_no_");
            // Looks up the waybill by number alone, restricted to unbilled ones; an empty result
            // stops the import with a message naming the waybill.
            DataSet src = ArrangeCarQuery.open(handle, true, null, null, null, srcNo, ArrangeCarQuery.Billed.NO);
            DataValidateException.stopRun(String.format(Lang.as("物流运单 %s 未完成或已导入对账单！"), srcNo), src.eof());
            // A waybill whose SupCode_ differs from the statement head's supplier stops the
            // import.
            DataValidateException.stopRun(String.format(Lang.as("物流运单 %s 的承运商不是本对账单的供应商！"), srcNo),
                    !supCode.equals(src.getString("SupCode_")));
            body.append();
            body.setValue("CorpNo_", handle.getCorpNo());
            body.setValue("TBNo_", billNo);
            // ++it numbers the new lines consecutively after the existing maximum.
            body.setValue("It_", ++it);
            body.setValue("SrcTB_", "TC");
            body.setValue("SrcNo_", srcNo);
            // SrcIt_ is 0 because the source is a whole waybill, not one of its lines.
            body.setValue("SrcIt_", 0);
            body.setValue("ManageNo_", src.getString("ManageNo_"));
            body.setValue("TBName_", src.getString("TBName"));
            body.setValue("Subject_", src.getString("Subject_"));
            body.setValue("Amount_", src.getDouble("Amount_"));
            body.setValue("AddAmount_", src.getDouble("AddAmount_"));
            body.setValue("ReduceAmount_", 0);
            body.setValue("TaxAmount_", 0);
            body.setValue("BillAmount_", src.getDouble("BillAmount_"));
            // NotAmount_ starts equal to BillAmount_, since nothing of the new line is paid yet.
            body.setValue("NotAmount_", src.getDouble("BillAmount_"));
            body.setValue("OriginalAmount_", src.getDouble("Amount_"));
            body.setValue("APStatus_", 0);
            body.setValue("Final_", false);
            body.post();
            // Read after post, so it holds the key of the line just posted; each pass overwrites
            // it, so the last waybill's line is the one returned.
            uid = body.getInt("UID_");

            MysqlQuery car = new MysqlQuery(handle);
            // Every p_arrange_car row with this tb_no_ has bill_cp_no_ set to the statement
            // number, which ties the waybill to this statement.
            car.add("select UID_,bill_cp_no_ from %s", "p_arrange_car");
            SqlWhere where = car.addWhere();
            where.eq("corp_no_", handle.getCorpNo()).eq("tb_no_", srcNo).build();
            car.open();
            while (car.fetch()) {
                car.edit();
                car.setValue("bill_cp_no_", billNo);
                car.post();
            }
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("UID_", uid);
        return dataOut.setOk();
    }
}
