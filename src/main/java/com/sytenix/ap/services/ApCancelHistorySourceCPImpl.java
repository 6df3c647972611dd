/*
 * Reverses the effect of one source bill on an existing payable statement, made of a cpbillh head
 * and its cpbillb lines, inside one transaction. cancelHistorySource loads the statement through
 * openTranDetail and adjusts the line whose SrcTB_ matches the bill type. It then gives back any
 * pay amount on the AP line and posts the reversal to the payable amount book through
 * runAPAmountBook. Finally it rebuilds the head total from all lines and marks the source bill as
 * not effective through its BillSource bean. Any exception before tx.commit leaves the work
 * uncommitted.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ap.services.ApCancelHistorySourceCP;
import site.diteng.common.ap.services.book.APAmountBook;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.ar.services.BillSource;

/**
 * 取消生效与生成应付对账单冲减原单数据
 *
 * @TableName cpbillh
 * @TableName cpbillb
 */
@Component
public class ApCancelHistorySourceCPImpl implements ApCancelHistorySourceCP {
    @Override
    public DataSet cancelHistorySource(IHandle handle, DataRow headIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = headIn.getString("TBNo_");
            MysqlQuery dsH = new MysqlQuery(handle);
            MysqlQuery dsB = new MysqlQuery(handle);
            String tb = headIn.getString("TB_");
            openTranDetail(handle, dsH, dsB, tbNo);
            // 增加加/减金额
            double amount = headIn.getDouble("Amount_");
            double payAmount = headIn.getDouble("PayAmount_");
            // 更新源单加/减金额
            TBType tbType = TBType.ofElseThrow(headIn.getString("TB_"));
            // PB bills are stored against the PA line of the statement, so a PB cancel adjusts the
            // PA line. tbType itself stays PB, so the BillSource bean looked up later is still
            // billSourcePB.
            if (tb.equals(TBType.PB.name())){
                tb = TBType.PA.name();// PB 按 PA 定位
            }
            // Only the first line with this source type is adjusted. An empty line set from
            // openTranDetail fails here.
            if (!dsB.locate("SrcTB_", tb))
                throw new DataValidateException(String.format(Lang.as("找不到来源类别为 %s 的明细"), tb));
            dsB.edit();
            // Add-side types lower AddAmount_, while BG and AP raise ReduceAmount_; either way
            // Amount_ becomes AddAmount_ minus ReduceAmount_. Example: AddAmount_ 500,
            // ReduceAmount_ 100 and amount 200 give Amount_ 200 for AB (300 - 100) and also 200
            // for BG (500 - 300).
            switch (tbType) {
                case AB:
                case AD:
                case PA:
                case PB:
                    // 增加加金额扣减
                    dsB.setValue("AddAmount_", dsB.getDouble("AddAmount_") - amount);
                    dsB.setValue("Amount_", dsB.getDouble("AddAmount_") - dsB.getDouble("ReduceAmount_"));
                    break;
                case BG:
                    // 处理减款金额
                    dsB.setValue("ReduceAmount_", dsB.getDouble("ReduceAmount_") + amount);
                    dsB.setValue("Amount_", dsB.getDouble("AddAmount_") - dsB.getDouble("ReduceAmount_"));
                    break;
                case AP:
                    // 处理减款金额
                    dsB.setValue("ReduceAmount_", dsB.getDouble("ReduceAmount_") + amount);
                    dsB.setValue("Amount_", dsB.getDouble("AddAmount_") - dsB.getDouble("ReduceAmount_"));
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected value: " + tbType);
            }
            dsB.post();
            // A nonzero PayAmount_ is given back on the AP line by lowering its ReduceAmount_.
            // This runs for every bill type; for an AP cancel it hits the line just adjusted.
            // Without an AP line the pay amount skips the lines but still reaches the amount book.
            if (dsB.locate("SrcTB_", TBType.AP.name()) && payAmount != 0) {
                dsB.edit();
                // 处理减款金额
                dsB.setValue("ReduceAmount_", dsB.getDouble("ReduceAmount_") - payAmount);
                dsB.setValue("Amount_", dsB.getDouble("AddAmount_") - dsB.getDouble("ReduceAmount_"));
                dsB.post();
            }

            runAPAmountBook(handle, dsH, amount, payAmount, headIn);

            // 修改总据总金额
            double sum = dsB.records().stream().mapToDouble(item -> item.getDouble("Amount_")).sum();
            dsH.edit();
            dsH.setValue("Amount_", sum);
            dsH.post();
            // The bean is looked up by name as billSource plus the type, and it writes the
            // statement number with status 未生效 onto the source bill SrcNo_.
            BillSource obj = SpringBean.get("billSource" + tbType.name(), BillSource.class);
            obj.writeBillNo(handle, tbNo, headIn.getString("SrcNo_"), TBStatusEnum.未生效);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Posts the reversal to the payable amount book for the month of the statement date. For
     * example, amount 200 with payAmount 50 gives billAmount -150 and diffAmount -50. The supplier
     * code comes from the request row, while the date and currency come from the statement head.
     */
    private void runAPAmountBook(IHandle handle, MysqlQuery dsH, double amount, double payAmount, DataRow data) throws DataException {
        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(dsH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new APAmountBook());
        APAmountData apData = um.add(new APAmountData());
        apData.setObjCode(data.getString("SupCode_"));
        apData.setDate(dsH.getFastDate("TBDate_"));
        apData.setCurrency(dsH.getString("Currency_"));
        double billAmount = (amount * -1) + payAmount;
        apData.setBillAmount(billAmount);
        apData.setDiffAmount(payAmount * -1);
        um.execute();
    }

    /**
     * Loads the statement head and all its lines for the current corp. A missing head throws,
     * while an empty line set is allowed here.
     */
    private void openTranDetail(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, String tbNo) throws DataValidateException {
        dsH.clear();
        dsH.add("select * from %s", "cpbillh");
        dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        if (dsH.eof()){
            throw new DataValidateException(String.format(Lang.as("找不到单据编号：%s"), tbNo));
        }
        dsB.clear();
        dsB.add("select * from %s", "cpbillb");
        dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsB.open();
    }
}
