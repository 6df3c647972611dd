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
 * Freight receivables of waybills: the customer's finished waybills not yet on a receivable statement, the
 * customer's monthly freight for the customer book, and the waybill sources offered to a receivable statement.
 */
@Component
@Scope("prototype")
public class SvrCRArrangeCar implements IService {

    /** Waybills of CusCode_ between TBDate_From and TBDate_To on a receivable statement, CRAmount its line's amount. */
    public DataSet getTCDetailAR(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("客户代码不允许为空"), Utils.isEmpty(headIn.getString("CusCode_")));
        return ArrangeCarQuery.billed(handle, false, headIn.getString("CusCode_"), headIn);
    }

    /** Finished waybills of CusCode_ for the customer book from YM_ (or the date range), ar_is_bill_ telling billed ones. */
    public DataSet showTCDetailAR(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("客户代码不允许为空"), Utils.isEmpty(headIn.getString("CusCode_")));
        return ArrangeCarQuery.book(handle, false, headIn.getString("CusCode_"), headIn);
    }

    /** The unbilled waybill SearchText_ of the receivable statement TBNo_'s customer. */
    public DataSet searchCRSource(IHandle handle, DataRow headIn) throws DataValidateException {
        String billNo = headIn.getString("TBNo_");
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select CusCode_ from %s", "crbillh");
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", billNo).build();
        head.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("应收对账单 %s 不存在"), billNo), head.eof());
        String srcNo = headIn.getString("SearchText_");
        return ArrangeCarQuery.open(handle, false, head.getString("CusCode_"), null, null,
                Utils.isEmpty(srcNo) ? null : srcNo, ArrangeCarQuery.Billed.NO);
    }
}
