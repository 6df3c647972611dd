/*
 * Reverts an effective receivable statement (crbillh header, crbillb detail) to the not-effective
 * state and reverses what it posted to the account books. openTranDetail fills the caller's two
 * queries, and then the header is checked for permission, status, creation type, financial close
 * and links to payment requests. A first pass over the detail rows blocks or cascades per row:
 * invoiced or written-off rows, transferred sources, and unposted cash receipts. A second pass
 * reloads the rows, clears Final_, marks manual sources as unreconciled and queues negated amounts
 * into an UpdateManager. The header is saved before the queued book entries are written and the
 * history entry is logged.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.ar.entity.InvoiceMonthAmountEntity;
import com.sytenix.ar.services.book.CRIVAmountData;
import com.sytenix.cash.entity.Arcashb;
import com.sytenix.cash.entity.Arcashh;

import java.util.List;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.ObjTypeAmountBook;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.services.book.data.ObjTypeAmountData;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ar.entity.BillStatusEnum;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.ar.entity.CrbillTypeEntity;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.ar.services.book.ARAmountBook;
import site.diteng.common.ar.services.book.ASAmountBook;
import site.diteng.common.ar.services.book.data.ARAmountData;
import site.diteng.common.ar.services.book.data.VipAmountData;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.retail.services.book.VipAmountBook;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.FplServices;

public class SvrTranCRBill_UpdateStatus0 {

    /**
     * isCrInit is an output: it receives the statement type's initial flag. isAsync loosens
     * several checks and turns some rejections into cascading reverts. srcTb only decides whether
     * a source AR bill gets voided.
     */
    public boolean updateStatus0(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo,
                                 Variant isCrInit, boolean isAsync, String srcTb) throws DataException {
        // The cancel-permission check applies only to interactive calls; async calls skip it.
        PassportRecord ps = new PassportRecord(handle, "acc.ar.manage");
        // *** -清除对账单 ***
        DataValidateException.stopRun(Lang.as("您没有应收对账单撤销权限，不允许撤销！"), !ps.isCancel() && !isAsync);
        // Loads the header and detail for tbNo into the caller's queries, and throws if the header
        // is not found, so every later read has a current header row.
        openTranDetail(handle, cdsTranH, cdsTranB,  tbNo);

        boolean isManual = cdsTranH.getEnum("CreateType_", CreateBillEnum.class) == CreateBillEnum.手动建立;
        // getHeadOutElseThrow throws if the option service fails, so a failed lookup aborts the
        // revert instead of assuming workflow is off.
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(handle, DataRow.of("tb", TBType.CR.name()))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // The workflow status update runs before any of the status checks below.
        if (workFlowEnabled && isManual) {
            WorkflowConfig.updateFlowStatus(handle, tbNo);
        }

        // 1.检查单据状态
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.未生效) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        }
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException(
                    // 此单据已于xxxx-xx-xx被xxxxxx作废，不允许再次撤销！
                    String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }

        // 2.历史结转的单据不允许撤销
        if (cdsTranH.getEnum("CreateType_", CreateBillEnum.class) == CreateBillEnum.历史结转) {
            throw new DataValidateException(Lang.as("此单据由历史数据结转生成，不允许撤销！"));
        }

        // 3.非手动建立的单据只允许异步撤销
        if (!isManual && !isAsync) {
            throw new DataValidateException(
                    // 此单据 xxxxxxxxxx 不是手动建立，不允许撤销! 请撤销对应原始单据 ASxxxxxx
                    String.format(Lang.as("此单据 %s 不是手动建立，不允许撤销! 请撤销对应原始单据 %s"), tbNo, cdsTranB.getString("SrcNo_")));
        }

        // Six-digit year-month of the statement date, which is the period the financial-close
        // check tests.
        String yearMonth = cdsTranH.getFastDate("TBDate_").format("yyyyMM");

        //检查结账日期
        TAppACLockedSet.checkFinancialColse(handle, yearMonth);

        // Payment-request links block only interactive reverts.
        if (!isAsync) {
            verifyRF(handle, cdsTranH);
        }

        // 按对账单类别判断是否为期初对账单
        CrbillTypeEntity entityCrType = SvrCrBillType.getCrType(handle, cdsTranH.getString("CrBillType_"));
        // The flag is written back to the caller and also drives the second loop: initial-balance
        // statements skip every book entry below.
        isCrInit.setValue(entityCrType.getEnable_init_());
        // 更新年度账
        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new ARAmountBook());
        um.addBook(new ASAmountBook());
        um.addBook(new VipAmountBook());
        um.addBook(new ObjTypeAmountBook());
        um.addBook(new CRIVAmountBook());

        // 逐笔检查明细是否允许撤销
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            TBType tbType = TBType.of(cdsTranB.getString("SrcTB_"));
            ITransferAcc bean = ITransferAcc.getBean(tbType, TBType.CR);
            // Source types with no transfer bean skip the transfer check.
            if (bean != null) {
                // 判断源单据是否已经被转到财务
                if (bean.isToAccAR(handle, cdsTranB.getString("SrcNo_"))) {
                    // A source already transferred to accounting blocks only interactive calls; in
                    // async mode the row passes through.
                    if (!isAsync) {
                        throw new DataValidateException(
                                // 业务单据 xxxxxxxxxxxxxx 已抛转至财务，不允许撤销！
                                String.format(Lang.as("业务单据：%s已抛转至财务不允许撤销！"), cdsTranB.getString("SrcNo_")));
                    }
                }
            }
            // 检查账单是否已开过发票
            if (cdsTranB.getDouble("IVAmount_") != 0) {
                throw new DataValidateException(
                        // 单据 PD* 已开票，不允许撤销！
                        String.format(Lang.as("单据 %s-%s 已开票，不允许撤销！"), cdsTranB.getString("TBNo_"), cdsTranB.getString("It_")));
            }

            // 判断源单据是否已冲账
            if (cdsTranB.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class) == CRBillBEntity.ARStatusEnum.已冲账) {
                if (isAsync) {
                    LocalService svr = new LocalService(handle, "TAppTranAR.update_status");
                    if (svr.exec(handle, DataRow.of(
                            "Status_", TBStatusEnum.未生效,
                            "TBNo_", cdsTranB.getString("ARNo_"),
                            "isAsync", true
                    )).isOk()) {
                        svr.exec(handle, DataRow.of(
                                "Status_", TBStatusEnum.已作废,
                                "TBNo_", cdsTranB.getString("ARNo_"),
                                "isAsync", true
                        ));
                    }
                    // 判断上游单据是否为象广单据
                    if (cdsTranB.getString("SrcTB_").equals(TBType.TC.name())) {
                        ServiceSign svr1 = FplServices.SvrTranAdvance.verifyCR.callLocal(handle,
                                DataRow.of("srcNo", cdsTranB.getString("SrcNo_")));
                        if (svr1.isFail()) {
                            throw new DataValidateException(String.format("%s-%s%s", tbNo, cdsTranB.recNo(), svr1.message()));
                        }
                    }
                } else {
                    throw new DataValidateException(
                            // xxxxxxxxxxxxxxx 已冲账，如需撤销，请先将单据 xxxxxxxxxxxxxxxx 撤销作废！
                            String.format(Lang.as("%s 已冲账，如需撤销，请先将单据 %s 撤销作废！"), cdsTranB.getString("SrcNo_"), cdsTranB.getString("ARNo_")));
                }
            } else if (cdsTranB.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class) == CRBillBEntity.ARStatusEnum.待冲账) {
                // For a row still pending write-off, async calls delete cash-receipt details for
                // the same source number, but only those whose header exists and is not yet
                // effective.
                if (isAsync) {
                    // 删除未生效收款单中对应该源单据的明细
                    EntityMany<Arcashb> b = EntityMany.open(handle, Arcashb.class, where -> {
                        where.eq("SrcNo_", cdsTranB.getString("SrcNo_"));
                    });
                    // Each candidate row opens its own header, so a missing header keeps the row.
                    b.deleteIf(item -> {
                        EntityOne<Arcashh> h = EntityOne.open(handle, Arcashh.class, item.getTBNo_());
                        return h.isPresent() && h.get().getStatus_() == TBStatusEnum.未生效;
                    });
                }
            }
        }

        // 获取单据对应客户信息
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        String objType = cl.get(cdsTranH.getString("CusCode_")).orElseThrow(() ->
                new CusNotFindException(cdsTranH.getString("CusCode_"))
        ).getObjType_();
        if (objType == null || "".equals(objType)) {
            objType = EntityOne.open(handle, CusInfoEntity.class, cdsTranH.getString("CusCode_"))
                    .isEmptyThrow(() -> new CusNotFindException(cdsTranH.getString("CusCode_")))
                    .get().getObjType_();
        }

        // Reloads both queries because the first loop left the detail cursor at its end; the
        // reopened set starts again from the first row.
        openTranDetail(handle, cdsTranH, cdsTranB ,  tbNo);
        List<String> listCR = InvoiceMonthAmountEntity.listCR;
        CreateBillEnum createBillEnum = cdsTranH.getEnum("CreateType_", CreateBillEnum.class);
        // Second pass: writes per-row state and queues the reversing book entries.
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            // Only manual statements write the source line back to unreconciled, through the
            // Spring bean named "billSource" plus the row's SrcTB_ value.
            if (createBillEnum == CreateBillEnum.手动建立) {
                BillSource billSource = SpringBean.get("billSource" + cdsTranB.getString("SrcTB_"), BillSource.class);
                billSource.writeBillStatus(handle, TBType.CR, BillStatusEnum.未对账, cdsTranB.getString("SrcNo_"), cdsTranB.getInt("SrcIt_"));
            }

            // 待冲账的明细回冲账款
            if (cdsTranB.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class) == CRBillBEntity.ARStatusEnum.待冲账) {
                // Only pending rows on non-initial statements reverse AR amounts; written-off rows
                // were handled by the cascade in the first loop.
                if (!isCrInit.getBoolean()) {
                        // A row is skipped when its settlement, reduce and add amounts are all
                        // zero.
                        if (cdsTranB.getDouble("Amount_") != 0.00
                                || cdsTranB.getDouble("ReduceAmount_") != 0
                                || cdsTranB.getDouble("AddAmount_") != 0) {
                            // A row with ObjCode_ posts to the member-card book for that card;
                            // otherwise it posts to the customer AR book. Every amount is negated
                            // to undo the original posting.
                            if (!Utils.isEmpty(cdsTranB.getString("ObjCode_"))) {
                                VipAmountData data = um.add(new VipAmountData());
                                data.setCusCode(cdsTranH.getString("CusCode_"));
                                // 会员储值
                                data.setCardNo(cdsTranB.getString("ObjCode_"));
                                data.setCurrency(cdsTranH.getString("Currency_"));
                                data.setDate(cdsTranH.getFastDate("TBDate_"));
                                // 单据结算金额
                                data.setBillAmount(cdsTranB.getDouble("Amount_") * -1);
                                data.setAddCrCpAmount(cdsTranB.getDouble("AddAmount_") * -1);
                                data.setBackCrCpAmount(cdsTranB.getDouble("ReduceAmount_") * -1);
                            } else {
                                ARAmountData arData = um.add(new ARAmountData());
                                arData.setCusCode(cdsTranH.getString("CusCode_"));
                                arData.setDate(cdsTranH.getFastDate("TBDate_"));
                                arData.setCurrency(cdsTranH.getString("Currency_"));
                                // 单据结算金额
                                arData.setBillAmount(cdsTranB.getDouble("Amount_") * -1);
                                // TC sources also reverse the add amount and the tax amount in the
                                // AR book.
                                if (TBType.TC.name().equals(cdsTranB.getString("SrcTB_"))) {
                                    arData.setAddAmount(cdsTranB.getDouble("Amount_") * -1);
                                    arData.setTaxAmount(cdsTranB.getDouble("TaxAmount_") * -1);
                                }
                                arData.setAddCrCpAmount(cdsTranB.getDouble("AddAmount_") * -1);
                                arData.setBackCrCpAmount(cdsTranB.getDouble("ReduceAmount_") * -1);

                                //级联写类型账回写金额(客户分类)
                                String cascadeType = objType == null ? "" : objType;
                                while (cascadeType.length() >= 8) {
                                    ObjTypeAmountData data = um.add(new ObjTypeAmountData());
                                    data.setObjType(cascadeType);
                                    data.setCurrency(cdsTranH.getString("Currency_"));
                                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                                    data.setBillAmount(cdsTranB.getDouble("Amount_") * -1);
                                    cascadeType = cascadeType.substring(0, cascadeType.length() - 4);
                                }
                            }
                        }
                        // 异步撤销时作废来源应收单
                        if (isAsync && cdsTranB.getString("SrcNo_").startsWith(TBType.AR.name()) && !TBType.AR.name().equals(srcTb)) {
                            LocalService svr = new LocalService(handle, "TAppTranAR.update_status");
                            if (svr.exec(handle, DataRow.of(
                                    "Status_", TBStatusEnum.未生效,
                                    "TBNo_", cdsTranB.getString("SrcNo_"),
                                    "isAsync", true
                            )).isOk()) {
                                svr.exec(handle, DataRow.of(
                                        "Status_", TBStatusEnum.已作废,
                                        "TBNo_", cdsTranB.getString("SrcNo_")
                                ));
                            }
                        }
                }
            }

            // 写发票月结（收款单）
            // 满足条件才允许发票月结
            if (listCR.contains(cdsTranB.getString("SrcTB_")) && !isCrInit.getBoolean()) {
                CRIVAmountData crIVData = um.add(new CRIVAmountData());
                crIVData.setObjCode(cdsTranH.getString("CusCode_"));
                crIVData.setDate(cdsTranH.getFastDate("TBDate_"));
                crIVData.setAddAmount(cdsTranB.getDouble("Amount_") * -1);
            }
        }
        // The header is posted before um.execute(), so the book write happens after the status
        // change is stored.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.未生效);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 执行回写
        um.execute();

        String tempStr = String.format(
                // xxxxxxxxxxxxxxxx 撤销了生效状态的应收对账单 xxxxxxxxxxxxxx
                Lang.as("%s 撤销了生效状态的应收对账单 %s"), handle.getSession().getUserName(), tbNo);

        // Records the revert in the history log under the one-year level.
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Finds any payment request that is not voided and references this statement, joining its
     * header and detail on company and number. The first match supplies the statement row (CRIt_),
     * the request number and the request row for the error message.
     */
    private void verifyRF(IHandle handle, MysqlQuery dsH) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s h", "arcash_applyh");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "arcash_applyb");
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                .eq("b.CRNo_", dsH.getString("TBNo_"))
                .neq("h.Status_", TBStatusEnum.已作废)
                .build();
        query.openReadonly();
        if (!query.eof()) {
            // 单序 PD000000 已抛转至请款单，如需撤销，请先撤销并删除请款单%s-%s
            throw new DataValidateException(String.format(
                    Lang.as("单序 %s 已抛转至请款单，如需撤销，请先撤销并删除请款单%s-%s"),
                    query.getInt("CRIt_"), query.getString("TBNo_"), query.getInt("It_")));
        }
    }

    /**
     * clear() resets both queries' SQL and data before rebuilding them, which lets this method be
     * called again on the same queries. An empty detail set is allowed, and the loops then do
     * nothing.
     */
    private void openTranDetail(IHandle handle,
                                MysqlQuery dsH, MysqlQuery dsB,
                                String tbNo) throws DataValidateException {
        dsH.clear();
        dsH.add("select * from %s", "crbillh");
        SqlWhere where = dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo);
        where.build();
        dsH.open();
        if (dsH.eof()) {
            throw new DataValidateException(String.format(Lang.as("找不到单据编号：%s"), tbNo));
        }
        dsB.clear();
        dsB.add("select * from %s", "crbillb");
        SqlWhere where2 = dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo);
        where2.build();
        dsB.open();
    }

}
