/*
 * Turns an assembly note into an accounting voucher in a fixed order: read the note's date, queue
 * its source data through the AL transfer bean, call the local createAcc service, then look up the
 * voucher number on the source row. The final check keys on the same source class and document
 * number that the earlier steps used.
 */
package site.diteng.common.stock.utils;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.sign.FinanceServices;

/**
 * Stock documents and the books.
 */
public class StockTools {

    /**
     * Makes the voucher of a confirmed assembly note (AL, TranD2H) through its voucher template: the
     * draft from the template, then the voucher from the draft; false when no voucher came of it.
     */
    public static boolean saveToAccBook(IHandle handle, String tbNo) throws DataException {
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select TBDate_ from %s", "TranD2H");
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        head.openReadonly();
        ITransferAcc bean = ITransferAcc.getBean(TBType.AL);
        // If the note is absent for this corp, or there is no transfer bean for AL, the method
        // returns false before anything is queued.
        if (head.eof() || bean == null)
            return false;
        // The transfer data supplies the source class that both the service input and the final
        // lookup key on.
        TransferAccData data = bean.aransferAccData(handle, tbNo);
        FastDate tbDate = head.getFastDate("TBDate_");
        bean.sendToAccQueue(handle, tbNo, tbDate, TBType.AL, AcSourceDataEntity.TbStateEnum.生效);

        DataSet dataIn = new DataSet();
        dataIn.append()
                .setValue("source_class_", data.getSourceClass())
                .setValue("tb_no_", tbNo)
                .setValue("tb_date_", tbDate);
        ServiceSign svr = FinanceServices.SvrTBToACC.createAcc.callLocal(handle, dataIn);
        // On a failed call the voucher lookup is skipped.
        if (svr.isFail())
            return false;

        MysqlQuery source = new MysqlQuery(handle);
        source.add("select acc_no_ from %s", AcSourceDataEntity.TABLE);
        source.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .eq("source_class_", data.getSourceClass())
                .eq("tb_no_", tbNo)
                .build();
        source.openReadonly();
        // False when the source row is missing or its acc_no_ is empty.
        return !source.eof() && !Utils.isEmpty(source.getString("acc_no_"));
    }
}
