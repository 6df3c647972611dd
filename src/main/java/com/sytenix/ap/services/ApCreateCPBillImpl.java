/*
 * Builds a payable statement, made of a cpbillh head and cpbillb lines, for one source bill, then
 * queues its lines for accounting. createCPBill finds the source rows through the BillSource bean
 * for the bill type, retries once after a pause, and skips bills that already carry a statement
 * number. If no final statement line references the source, it creates the head, appends a line
 * from the source row, updates the head status and, except for AP bills, turns it into payables.
 * If such a line exists with a matching absolute amount, it only relinks the source. The
 * accounting queue and the Redis key removal run only after a new statement is committed.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.core.DataValidateException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ap.services.ApCreateCPBill;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;

/**
 * 生成应付对账单
 *  将源单数据分配到cpbillh、cpbillb单据中<br/>
 */
@Slf4j
@Component
public class ApCreateCPBillImpl implements ApCreateCPBill {

    @Description("生成应付对账单")
    @Override
    public DataSet createCPBill(IHandle handle, DataRow headIn) throws DataException {
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        //获取生成应付对账单数据
        boolean isAsync = headIn.getBoolean("isAsync");
        String srcNo = headIn.getString("TBNo_");// 原单别TBNo_
        String supCode = headIn.getString("SupCode_");// 供应商代码
        String tb = headIn.getString("TB_");// 单别
        ToBillTypeEnum toBill = headIn.getEnum("ToBill_", ToBillTypeEnum.class);// 收款单类型
        // 未指定建档类型时默认为随单生成
        if (!headIn.hasValue("CreateType_")) {
            headIn.setValue("CreateType_", CreateBillEnum.随单生成);
        }

        DataRow data = new DataRow();
        try (Transaction tx = new Transaction(handle)) {
            BillSource obj = SpringBean.get("billSource" + tb, BillSource.class);
            // 尝试查询一组对账的数据
            DataSet apS = obj.getOneSource(handle, srcNo);
            // 没有查询到时，按供应商重新查询
            if (apS == null) {
                // This fallback lists sources by supplier, statement date, currency and target
                // type from the request. The bill is later located in this set by TBNo_.
                apS = obj.apSource(handle, supCode, null, headIn.getFastDate("TBDate_"), headIn.getString("Currency_"), toBill);
            }
            // 仍无数据时等待后重试一次，还是没有则记录日志并返回
            if (apS.eof()) {
                try {
                    // The pause blocks the calling thread for ten seconds while the transaction is
                    // open. The retry uses only getOneSource, not the supplier search, and an
                    // interruption is printed and otherwise ignored.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                apS = obj.getOneSource(handle, srcNo);
                if (apS == null || apS.eof()) {
                    log.error("没有查到公司别{}-{}对应信息，无法生成对账单", handle.getCorpNo(), srcNo);
                    // Missing source data is logged and reported as OK, so the caller sees no
                    // failure and nothing is committed.
                    return new DataSet().setOk();
                }
            }
            // 寻查原始单据中是否已存在对帐单号
            if (!apS.locate("TBNo_", srcNo) || Utils.isEmpty(apS.getString("BillNo_"))) {
                // 定位到原始单据
                if (!apS.locate("TBNo_", srcNo)) {
                    // Reached when the bill has no statement number yet but the supplier search
                    // found rows that do not include it.
                    throw new DataValidateException(Lang.as("未查到原始单据信息，无法生成应付对账单"));
                }
                // 单据是否已经存在
                MysqlQuery query = new MysqlQuery(handle);
                query.add("select * from %s", "cpbillb");
                query.addWhere().eq("CorpNo_", handle.getCorpNo())
                        .eq("SrcNo_", srcNo)
                        // 是否为最后一笔变动记录
                        .eq("Final_", true)
                        .build();
                query.open();
                // With no final line referencing this source, a new statement is built; otherwise
                // the existing statement is either reused or rejected.
                if (query.eof()) {
                    // 生成应付对账单单头
                    String billNo = new SvrTranCPBill_append().append(handle, headIn).head().getString("TBNo_");
                    // 打开对账单单头、单身
                    openTranDetail(handle, dsH, dsB, billNo);
                    // Source row values form the base of the new line. The fields set next
                    // override the copied ones, taking currency and due date from the new head
                    // rather than from the source.
                    data.copyValues(apS.current());
                    data.setValue("Currency_", dsH.getString("Currency_"));// 币种别
                    data.setValue("SupCode_", supCode);// 供应商代码
                    data.setValue("CPNo_", billNo);// 对帐单号
                    data.setValue("DueDate_", dsH.getFastDate("DueDate_"));// 到期日
                    data.setValue("CreateType_", headIn.getEnum("CreateType_", CreateBillEnum.class));// 建档类型
                    // 单别为 PA、PB 且管理编号以 CV 开头时，改变摘要
                    if ((data.getString("TB_").equals(TBType.PA.name())
                            || data.getString("TB_").equals(TBType.PB.name()))
                            && data.getString("ManageNo_").startsWith(TBType.CV.name())) {
                        // PA为增加，PB为减少
                        data.setValue("Subject_", String.format(Lang.as("磅差扣款调整 %s"), data.getString("TB_").equals(TBType.PA.name()) ? Lang.as("增加") : Lang.as("减少")));
                    }
                    // 应付对账单-单身
                    new SvrTranCPBill_appendBody().appendBody(handle, dsH, dsB, data);
                    // 更新单头的状态
                    new SvrTranCPBill_updateStatus1().updateStatus1(handle, dsH, dsB, DataRow.of("TBNo_", billNo, "isAsync", isAsync));
                    if (!tb.equals(TBType.AP.name())) {
                        new SvrTranCPBill_readyAP().readyAP(handle, dsH, dsB, data);// 应付对账转应付帐款
                    }
                    // Apart from the existing-statement path below, every other path returns or
                    // throws inside the block, leaving the transaction uncommitted.
                    tx.commit();
                } else {
                    // Absolute values are compared, so the sign does not matter. An existing line
                    // of -300 against a source of 300 relinks the source to that statement as
                    // effective, while 250 against 300 throws.
                    if (Math.abs(query.getDouble("Amount_")) == Math.abs(apS.getDouble("Amount_"))) {
                        obj.writeBillNo(handle, query.getString("TBNo_"), srcNo, TBStatusEnum.已生效);
                        tx.commit();
                        return new DataSet().setOk();
                    } else {
                        throw new DataValidateException(String.format(Lang.as("业务单 %s 还存在有效的应付对账单，不允许再次生成"), srcNo));
                    }
                }
            } else {
                log.warn("公司别{}-{}已生成对账单{}，不允许再次生成对账单", handle.getCorpNo(), srcNo, apS.getString("BillNo_"));
                return new DataSet().setOk();
            }
        }
        // 转入帐款队列
        dsB.first();
        while (dsB.fetch()) {
            TBType tbType = TBType.of(dsB.getString("SrcTB_"));
            ITransferAcc bean = ITransferAcc.getBean(tbType, TBType.CP);
            if (bean != null) {
                bean.sendToAccQueue(handle, dsB.getString("SrcNo_"), dsH.getFastDate("TBDate_"), tbType, AcSourceDataEntity.TbStateEnum.生效);
            }
        }

        // Removes the key corp-supplier-source, for example C01-S1-PA001, which is reached only
        // when a new statement was built.
        Redis.delete(String.join("-", handle.getCorpNo(), supCode, srcNo));
        return new DataSet().setState(1);
    }

    /**
     * Same loading as in the cancel service: a missing head throws, but an empty line set does
     * not.
     */
    private void openTranDetail(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, String tbNo) throws DataValidateException {
        dsH.clear();
        dsH.add("select * from %s", "cpbillh");
        dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        if (dsH.eof()) {
            throw new DataValidateException(String.format(Lang.as("找不到单据编号：%s"), tbNo));
        }

        dsB.clear();
        dsB.add("select * from %s", "cpbillb");
        dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsB.open();
    }

}
