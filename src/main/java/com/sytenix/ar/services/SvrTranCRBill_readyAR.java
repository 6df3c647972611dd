/*
 * Turns the payment split of a sales, return or adjustment document into receivable bills and
 * collection registrations. readyAR reads the cash, bank and fast amounts from the data row. When
 * the whole amount came through cash or bank alone, it creates one receivable. Otherwise it
 * creates a receivable for each non-zero channel and registers and audits a fast collection. When
 * nothing is left owing, it reloads the collection bill and offsets against all of its body rows.
 * createAR feeds a head and one line into TAppTranAR, saves it, optionally imports the offset, and
 * then sets the bill to effective. openTranDetail reloads the crbillh and crbillb rows for one
 * bill number into the given queries.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.accounting.entity.CollectionRegisterEntity;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.RecognitionIncome;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.sign.FinanceServices;

public class SvrTranCRBill_readyAR {

    /**
     * The data row must carry CashAmount_, BankAmount_, FastAmount_, Amount_ and TB_, and dsH must
     * be positioned on the collection bill whose number the final offset uses.
     */
    public void readyAR(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, DataRow data, boolean hasCRNo) throws DataException {
        double cashAmount = data.getDouble("CashAmount_"),
                bankAmount = data.getDouble("BankAmount_"),
                fastAmount = data.getDouble("FastAmount_"),
                amount = data.getDouble("Amount_"),
                payAmount = cashAmount + bankAmount + fastAmount;
        // 业务单据的业务性质
        TBType tb = TBType.ofElseThrow(data.getString("TB_"));
        // Only BC, BE, AG, AI, RA and RB map to a subject. Any other type yields an empty subject
        // and the method returns early.
        String subject = switch (tb) {
            case BC, BE -> Lang.as("商品销售");
            case AG, AI -> Lang.as("商品退货");
            case RA, RB -> Lang.as("应收调整");
            default -> "";
        };
        // Nothing is written when no payment was made or the document type has no subject.
        if (payAmount == 0 || Utils.isEmpty(subject)) {
            return;
        }
        data.setValue("Subject_", subject);
        // createAR bills PayAmount_. If Amount_ equals the cash or the bank amount alone, the
        // whole data row becomes a single receivable with no full offset.
        data.setValue("PayAmount_", payAmount);
        // 处理需立即生成收款单的项目
        if (amount == cashAmount || amount == bankAmount) {
            // 如果全是现金或刷卡，则立即生成收款单，不需要后续的审核了
            createAR(handle, dsH, dsB, data, false);
        // 处理现金、刷卡、快速收款请求
        } else {
            // Each non-zero channel consumes its share of both payAmount and amount. For example,
            // amount 100 with cash 30, bank 50 and fast 20 leaves both at 0 after the three
            // blocks.
            DataRow dr = null;
            if (cashAmount != 0) {
                // 现金收款
                dr = new DataRow();
                dr.copyValues(data);
                // PayAmount_ is overridden so that this receivable covers only the cash part.
                // Amount_ still holds the full total, so createAR skips the offset.
                dr.setValue("PayAmount_", cashAmount);
                dr.setValue("Subject_", subject + Lang.as("[现金]"));
                // Only the cash copy gets a fixed bank name. The bank copy keeps whatever
                // BankName_ data had, and createAR falls back to the cash label when it is absent.
                dr.setValue("BankName_", Lang.as("现金"));
                createAR(handle, dsH, dsB, dr, false);
                payAmount -= cashAmount;
                amount -= cashAmount;
            }
            if (bankAmount != 0) {
                // 刷卡
                dr = new DataRow();
                dr.copyValues(data);
                dr.setValue("PayAmount_", bankAmount);
                dr.setValue("Subject_", subject + Lang.as("[刷卡]"));
                createAR(handle, dsH, dsB, dr, false);
                payAmount -= bankAmount;
                amount -= bankAmount;
            }
            if (fastAmount != 0) {
                // 快速收款
                String cusCode = data.getString("CusCode_");
                // 新增快速收款
                //判断是否已生成过快收单据，若生成过则不再新增
                EntityOne<CollectionRegisterEntity> entity = EntityOne.open(handle, CollectionRegisterEntity.class, (SqlWhere where) -> {
                    where.eq("TBNo_", data.getString("TBNo_"))
                            .neq("Status_", CollectionRegisterEntity.FastRegisterStatusEnum.待审核);
                });
                // The lookup excludes pending-audit registers. A found register that is already
                // audited stops the process, a found register in any other status is reused and
                // reset to pending, and if none is found a new one is made.
                if (entity.isPresent() && entity.get().getStatus_() == CollectionRegisterEntity.FastRegisterStatusEnum.已审核) {
                    throw new DataValidateException(String.format(Lang.as("已存在 %s 的代收登记单"), data.getString("TBNo_")));
                }
                // fast is null when no matching register exists, which selects the insert branch
                // below.
                CollectionRegisterEntity fast = entity.get();

                if (fast == null) {
                    fast = new CollectionRegisterEntity();
                    fast.onInsertPost(handle);
                } else {
                    fast.setStatus_(CollectionRegisterEntity.FastRegisterStatusEnum.待审核);
                    fast.onUpdatePost(handle);
                }
                fast.setTBDate_(data.getFastDate("TBDate_"));
                fast.setTBNo_(data.getString("TBNo_"));
                fast.setTB_(data.getString("TB_"));
                fast.setRemark_(data.getString("Remark_"));
                fast.setCusCode_(cusCode);
                fast.setCardNo_(data.getString("ObjCode_"));
                fast.setFastCusCode_(data.getString("FastCorpNo_"));
                // The register always stores a positive amount, e.g. a fast amount of -20 is saved
                // as 20.
                fast.setAmount_(Math.abs(fastAmount));
                fast.setCreateType_(CollectionRegisterEntity.FastCreateType.自动);
                entity.post(fast);
                // 执行快速收款审核
                DataRow in = DataRow.of("uid", entity.get().getUID_(), "isAsync", true, "CRNo_", data.getString("CRNo_"), "TB_", tb.name());
                // The register just posted is audited by its UID, and a failed audit throws here,
                // before the remaining amounts are reduced.
                FinanceServices.SvrCollectionRegister.auditStatus.callLocal(handle, in).isOkElseThrow();
                payAmount -= fastAmount;
                amount -= fastAmount;
            }
            // 剩余应收款为零时，立即冲账
            if (amount == 0) {
                // 检查收入确认方式
                if (FinanceTools2.getIncome(handle, data.getString("CusCode_")) == RecognitionIncome.IncomeEnum.销售即确认收入) {
                    // At this point data is rewritten to carry what is left: the remaining
                    // payAmount, an amount of 0 and a "[冲账]" subject. createAR then sees 0 >= 0
                    // and performs the offset.
                    data.setValue("PayAmount_", payAmount);
                    data.setValue("Amount_", amount);
                    data.setValue("Subject_", subject + Lang.as("[冲账]"));
                    // The bill number is read from dsH before openTranDetail clears and reloads
                    // it. The reload gives allIn mode the bill's current body rows.
                    openTranDetail(handle, dsH, dsB, dsH.getString("TBNo_"));
                    createAR(handle, dsH, dsB, data, true);
                }
            }
        }
    }

    /**
     * Returns the new receivable number and throws DataValidateException if saving, the offset
     * import or the status update fails.
     */
    private String createAR(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, DataRow data, boolean allIn) throws DataException {
        TAppTranAR ar = Application.getBean(handle, TAppTranAR.class);
        // 创建应收单
        DataSet dataIn = new DataSet();
        DataRow head = dataIn.head();
        String objCode = data.getString("CusCode_");
        CusInfoEntity entity = EntityQuery.findOne(handle, CusInfoEntity.class, objCode).orElse(null);
        head.setValue("SalesCode_", data.hasValue("SalesCode_") ? data.getString("SalesCode_") : handle.getUserCode());
        // For these three corp numbers the customer's full name is used as ObjName_. Other corps
        // get the short name, or the customer code when the customer record is not found.
        boolean isCustom = "164003".equals(handle.getCorpNo()) || "214009".equals(handle.getCorpNo()) || "214015".equals(handle.getCorpNo());
        String cusShortName = entity != null ? entity.getShortName_() : objCode;
        //当为特定的客户时，为保证名称正确，取客户全称，其他客户简称
        head.setValue("ObjName_", isCustom && entity != null ? entity.getName_() : cusShortName);
        head.setValue("ObjCode_", objCode);
        // IsBE_ is set, and CardNo_ is copied, only for customers in retail mode.
        head.setValue("IsBE_", entity != null && entity.getSalesMode_() == CusInfoEntity.SalesMode.零售模式.ordinal());
        if (entity != null && entity.getSalesMode_() == CusInfoEntity.SalesMode.零售模式.ordinal()) {
            head.setValue("CardNo_", data.getString("CardNo_"));
        }
        String bankName = Lang.as("现金");
        if (data.hasValue("BankName_")) {
            bankName = data.getString("BankName_");
        }
        boolean hasPay = data.hasValue("PayAmount_");
        // The billed amount is PayAmount_ when present, otherwise Amount_.
        double amount = hasPay ? data.getDouble("PayAmount_") : data.getDouble("Amount_");
        head.setValue("BankName_", bankName);
        head.setValue("OriAmount_", amount);
        head.setValue("Subject_", data.getString("Subject_"));
        head.setValue("TBDate_", data.getFastDate("TBDate_"));
        head.setValue("DueDate_", data.getFastDate("DueDate_"));
        head.setValue("OffsetStatus_", 1);
        head.setValue("Offset_", 1);
        head.setValue("Currency_", data.getString("Currency_"));
        head.setValue("ExRate_", 1);
        head.setValue("Final_", 0);
        // Source_ is 1 when the customer recognizes income on sale, otherwise 0.
        head.setValue("Source_", FinanceTools2.getIncome(handle, objCode) == RecognitionIncome.IncomeEnum.销售即确认收入 ? 1 : 0);
        head.setValue("BCNo_", data.getString("TBNo_"));
        dataIn.append();
        dataIn.setValue("Amount_", amount);
        dataIn.setValue("It_", 1);
        dataIn.setValue("Subject_", data.getString("Subject_"));
        DataSet dsIn = ar.dataIn();
        DataSet dsOut = ar.dataOut();
        dsIn.appendDataSet(dataIn, true);
        if (!ar.save()) {
            throw new DataValidateException(ar.message());
        }
        String arNo = dsOut.head().getString("TBNo_");
        // 判断是否需要调用冲账
        if (Math.abs(data.getDouble("PayAmount_")) >= Math.abs(data.getDouble("Amount_")) && dsB != null) {
            dsIn.clear();
            dsOut.clear();
            // 一次性冲账
            if (allIn) {
                // In one-shot mode every body row of the collection bill is fed to the import.
                dsIn.appendDataSet(dsB);
            } else { // 部分冲账
                // In partial mode the body row whose SrcNo_ matches the source document is
                // located, and that row's It_ is used.
                dsB.locate("SrcNo_", data.getString("TBNo_"));
                dsIn.append().setValue("TBNo_", data.getValue("CRNo_"))
                        .setValue("It_", dsB.getInt("It_"));
            }
            dsIn.head().setValue("ARNo_", arNo);
            dsIn.append().setValue("TBNo_", data.getValue("CRNo_"))
                    .setValue("It_", dsB.getInt("It_"));
            // importCR must report state 1; any other state aborts with the receivable's message.
            if (ar.importCR(handle, dsIn).state() != 1) {
                throw new DataValidateException(ar.message());
            }
        }
        //应收生效
        dsIn.clear();
        // Both datasets are cleared so that the status update sees only the header fields set
        // below, with async processing requested.
        dsOut.clear();
        dsIn.head().setValue("Status_", TBStatusEnum.已生效).setValue("TBNo_", arNo).setValue("isAsync", true);
        dsIn.head().setValue("CRNo_", data.getString("CRNo_"))
                .setValue("CreateType_", data.getEnum("CreateType_", CreateBillEnum.class));
        if (!ar.update_status()) {
            throw new DataValidateException(ar.message());
        }
        return arNo;
    }

    // 新增快速收款后开帐
    private void openTranDetail(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, String tbNo) throws DataValidateException {
        // Both queries are replaced with the rows for this corp and bill number. A missing header
        // throws, while an empty body is accepted.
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
