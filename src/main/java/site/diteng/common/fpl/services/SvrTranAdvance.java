/*
 * Keeps advance receipts in step with receivable statements. advanceRollback switches one
 * statement line's advance lines and its waybill between received and waiting. verifyCR refuses to
 * take a waybill off a statement once its ar_status_ shows a receipt.
 */
package site.diteng.common.fpl.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/**
 * Advance receipts offset by the waybill lines (TC) of receivable statements.
 */
@Component
@Scope("prototype")
public class SvrTranAdvance implements IService {

    /**
     * Follows a statement line (CRNo_, CRIt_) through its advance lines and its waybill SrcNo_: offset and
     * received when status is effective, back to waiting otherwise.
     */
    public DataSet advanceRollback(IHandle handle, DataRow headIn) throws DataValidateException {
        String crNo = headIn.getString("CRNo_");
        DataValidateException.stopRun(Lang.as("对账单号不允许为空"), Utils.isEmpty(crNo));
        String status = headIn.getString("status");
        // Only "1" or "已生效" count as effective; any other status, including none, rolls the line
        // back to waiting.
        boolean effective = "1".equals(status) || "已生效".equals(status);
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "t_cash_advanceb");
        // Advance lines are matched by corp, statement number and line number CRIt_.
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CRNo_", crNo).eq("CRIt_", headIn.getInt("CRIt_")).build();
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            // Effective sets ARStatus_ 1 and Final_ true; rollback sets 0 and false.
            ds.setValue("ARStatus_", effective ? 1 : 0);
            ds.setValue("Final_", effective);
            ds.post();
        }
        MysqlQuery car = new MysqlQuery(handle);
        car.add("select UID_,ar_status_ from %s", "p_arrange_car");
        // The waybill is found by SrcNo_ from the head, independently of the advance lines found
        // above.
        car.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", headIn.getString("SrcNo_")).build();
        car.open();
        while (car.fetch()) {
            car.edit();
            car.setValue("ar_status_", effective ? 1 : 0);
            car.post();
        }
        DataSet dataOut = new DataSet();
        // Records_ counts the advance lines that were touched, not the waybill rows.
        dataOut.head().setValue("Records_", ds.size());
        return dataOut.setOk();
    }

    /** A waybill srcNo may leave its receivable statement only while nothing was received for it. */
    public DataSet verifyCR(IHandle handle, DataRow headIn) throws DataValidateException {
        String srcNo = headIn.getString("srcNo");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select tb_no_,ar_status_ from %s", "p_arrange_car");
        ds.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", srcNo).build();
        ds.openReadonly();
        // A waybill number with no row for this corp stops the check.
        DataValidateException.stopRun(String.format(Lang.as("找不到物流运单 %s 请检查单号是否正确！"), srcNo), ds.eof());
        // Only a zero ar_status_ passes; the value is read from the first matching row.
        DataValidateException.stopRun(String.format(Lang.as("物流运单 %s 已收款，不允许撤销！"), srcNo),
                ds.getInt("ar_status_") != 0);
        return new DataSet().setOk();
    }
}
