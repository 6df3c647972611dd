package com.sytenix.ap.services;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import com.sytenix.ar.plugins.Plugin_SvrTranCRCPAPBill_UpdateStatus;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.cash.entity.APCashApplyBEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;

@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-29")
public class TAppTranAP extends CustomService {

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Optional plugin that adds or removes detail for a payment document.
     */
    public interface Plugin_TAppTranAP_Detail extends Plugin {
        void appendDetail(IHandle handle, String tbNo, MysqlQuery cdsTranB);

        void removeDetail(IHandle handle, String tbNo, MysqlQuery cdsTranB);
    }

    private void OpenInitAndEndDetail(MysqlQuery ds, String ym, String currency, boolean hideHistory, Variant day) {
        ds.add("select ObjCode_,InitAmount_,EndAmount_ from %s", "ARAPamount");
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("TB_", "AP");
        if (hideHistory) {
            // 以当前日期回退指定天数后的下一个月为准
            where.eq("YM_", new FastDate().inc(Datetime.DateType.Day, -day.getInt())
                    .inc(Datetime.DateType.Month, 1).getYearMonth());
        } else {
            where.eq("YM_", ym);
        }
        // An empty currency matches every currency.
        if (!"".equals(currency)) {
            where.eq("Currency_", currency);
        }
        where.build();
        ds.open();
    }

    @DataValidate(value = "SupCode_", message = "供应商代码不允许为空！")
    public DataSet selectCP(IHandle handle, DataRow headIn) {
        String supCode = headIn.getString("SupCode_");
        double amount = headIn.getDouble("Amount_");
        boolean isAPApply = headIn.getBoolean("isAPApply");
        //先按源表 cpbillb 所有未付款单号按金额升序排序
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select b.TBNo_,b.It_,b.SrcNo_,b.SrcTB_,b.Amount_-b.BillAmount_ as Amount_,b.Subject_,h.DueDate_,");
        cdsTmp.add("b.BankAccount_,b.Remark_,b.ManageNo_,b.SrcTB_ as TB_,h.TBDate_,h.Remark_ as HRemark_ from %s h", "cpbillh");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            String dateFrom = headIn.getFastDate("TBDate_From").getDate();
            String dueDate = headIn.getFastDate("TBDate_To").getDate();
            // With isAPOffset the range applies to the document date, otherwise to the due date.
            // TBDate_To is read only when TBDate_From is present.
            if (headIn.hasValue("isAPOffset")) {
                where.between("h.TBDate_", dateFrom, dueDate);
            } else {
                where.between("h.DueDate_", dateFrom, dueDate);
            }
        }
        // 查询截止日期
        if (headIn.hasValue("endorser_date_")) {
            where.lte("h.DueDate_", headIn.getFastDate("endorser_date_"));
        }
        where.eq("h.SupCode_", supCode)
                .eq("h.Final_", 1);
        // Payment requests list only lines waiting to be offset. Other callers also list lines
        // that already have a request.
        if (isAPApply) {
            where.eq("b.APStatus_", CPBillBEntity.APStatusEnum.待冲账);
        } else {
            where.in("b.APStatus_", List.of(CPBillBEntity.APStatusEnum.待冲账, CPBillBEntity.APStatusEnum.已请付));
        }
        if (headIn.hasValue("TBNo_")) {
            where.like("b.TBNo_", headIn.getString("TBNo_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("SrcNo_")) {
            where.eq("b.SrcNo_", headIn.getString("SrcNo_"));
        }
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("h.Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("b.Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("b.ManageNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("SearchPayee_")) {
            where.like("b.BankAccount_", headIn.getString("SearchPayee_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // Lines already on an unapplied payment document are left out, so one cpbillb line cannot
        // be picked twice.
        cdsTmp.add("and not exists(select ap.TBNo_ from %s ap", "APCashH");
        cdsTmp.add("inner join %s ab on ap.CorpNo_=ab.CorpNo_ and ap.TBNo_=ab.TBNo_", "APCashB");
        cdsTmp.add("where ap.CorpNo_='%s' and ap.ObjCode_=h.SupCode_ and ap.Status_=%s", handle.getCorpNo(), TBStatusEnum.未生效.ordinal());
        cdsTmp.add("and ab.CPNo_=b.TBNo_ and ab.CPIt_=b.It_)");

        // Payment requests also leave out lines held by unapplied apply documents.
        if (isAPApply) {
            cdsTmp.add("and not exists(select ap.TBNo_ from %s ap", "apcash_applyh");
            cdsTmp.add("inner join %s ab on ap.CorpNo_=ab.CorpNo_ and ap.TBNo_=ab.TBNo_", "apcash_applyb");
            cdsTmp.add("where ap.CorpNo_='%s' and ap.ObjCode_=h.SupCode_ and ap.Status_='%s'", handle.getCorpNo(), TBStatusEnum.未生效.ordinal());
            cdsTmp.add("and ab.CPNo_=b.TBNo_ and ab.CPIt_=b.It_)");
        }

        // The row limit is 500 unless MaxRecord_ is given.
        cdsTmp.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        cdsTmp.add("order by b.Amount_,b.TBNo_,b.It_");
        cdsTmp.openReadonly().disableStorage();

        // Rows arrive in ascending amount order, and the running amount drops by every row, ticked
        // or not, so ticking stops once the total is used up. Example: Amount_ 150 with rows 50,
        // 80, 100 ticks 50 (100 left) and 80 (20 left), but not 100.
        while (cdsTmp.fetch()) {
            if (amount >= cdsTmp.getDouble("Amount_")) {
                cdsTmp.setValue("Check_", true);
            }
            // Rounding to two decimals keeps float drift from pushing the remainder just under an
            // exactly matching row.
            amount = Utils.roundTo(amount - cdsTmp.getDouble("Amount_"), -2);
        }
        return cdsTmp.setState(1);
    }

    @DataValidate(value = "APNo_", message = "付款单号不允许为空！")
    public DataSet importCP(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        String apNo = headIn.getString("APNo_");
        //获取已存在的分录
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select * from %s", "APCashB");
        dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", apNo).build();
        dsB.add("order by It_");
        dsB.open();

        //获取主表内容
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "APCashH");
        dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", apNo).build();
        dsH.open();
        // The header total becomes PayAmount_ plus the sum of BillAmount_ over the existing
        // entries. Example: PayAmount_ 200 with entries of 300 and 50 gives 550.
        if (headIn.hasValue("ChangeAmount")) {
            dsH.edit();
            double bSum = dsB.records().stream().mapToDouble(dr -> dr.getDouble("BillAmount_")).sum();
            double payAmount = headIn.getDouble("PayAmount_") + bSum;
            dsH.setValue("Amount_", payAmount);
            dsH.setValue("OriAmount_", payAmount);
            dsH.setValue("UpdateUser_", handle.getUserCode());
            dsH.setValue("UpdateDate_", new Datetime());
            dsH.post();
            boolean modified = true;
            // Only the first entry can take the new total, and only if it has no SrcNo_; any later
            // entry without SrcNo_ is deleted.
            while (dsB.fetch()) {
                if (Utils.isEmpty(dsB.getString("SrcNo_"))) {
                    if (modified) {
                        dsB.edit();
                        dsB.setValue("Amount_", payAmount);
                        dsB.post();
                    } else
                        dsB.delete();
                }
                modified = false;
            }
        }

        int uid = 0;
        dataIn.first();
        while (dataIn.fetch()) {
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            cdsTmp.add("select TBNo_,It_,SrcTB_,SrcNo_,Amount_-BillAmount_ as Amount_,Subject_,BankAccount_,");
            cdsTmp.add("BankNo_,BankName_,Remark_,ManageNo_,APStatus_,APNo_ from %s", "cpbillb");
            cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo())
                    .eq("TBNo_", dataIn.getString("TBNo_"))
                    .eq("It_", dataIn.getString("It_"))
                    .build();
            cdsTmp.open();

            //1、过滤已存在的明细
            if (dsB.locate("SrcNo_;CPIt_", cdsTmp.getString("SrcNo_"), cdsTmp.getInt("It_"))) {
                if (!Utils.isEmpty(cdsTmp.getString("SrcNo_")))
                    continue;
            }
            //2、将应付账款单录入进去
            dsB.append();
            dsB.setValue("CorpNo_", handle.getCorpNo());
            dsB.setValue("TBNo_", apNo);
            // This It_ is temporary; the loop at the end renumbers every entry.
            dsB.setValue("It_", dsB.recNo());
            dsB.copyRecord(cdsTmp.current(), new String[]{"Subject_", "SrcNo_", "Subject_", "BankAccount_",
                    "BankNo_", "BankName_", "SrcTB_"});
            if (dataIn.current().hasValue("Subject_"))
                dsB.setValue("Subject_", dataIn.getString("Subject_"));
            // Subject_ is cut to its first 240 characters.
            if (dsB.getString("Subject_").length() > 240)
                dsB.setValue("Subject_", dsB.getString("Subject_").substring(0, 240));
            // New entries start with a paid amount of 0, and BillAmount_ holds the amount still
            // open on the cpbillb line (Amount_ minus BillAmount_).
            dsB.setValue("Amount_", 0);
            dsB.setValue("BillAmount_", cdsTmp.getDouble("Amount_"));
            String cpNo = cdsTmp.getString("TBNo_");
            int cpIt = cdsTmp.getInt("It_");
            dsB.setValue("CPNo_", cpNo);
            dsB.setValue("CPIt_", cpIt);
            dsB.setValue("UpdateKey_", Utils.newGuid());
            dsB.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));

            // 当 cpbillb 的请付状态为已请付时 更新关联请款申请单明细已付款单号
            if (cdsTmp.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class) == CPBillBEntity.APStatusEnum.已请付) {
                String pfNo = cdsTmp.getString("APNo_");
                //更新请款申请单明细付款信息
                EntityOne<APCashApplyBEntity> apCashApplyB = EntityOne.open(handle, APCashApplyBEntity.class, where -> {
                    where.eq("TBNo_", pfNo)
                            .eq("CPNo_", cpNo)
                            .eq("CPIt_", cpIt)
                            .eq("SrcNo_", cdsTmp.getString("SrcNo_"))
                            .neq("APStatus_", APCashApplyBEntity.APApplyStatusEnum.已付款)
                            .eq("Final_", true);

                });
                if (apCashApplyB.isPresent()) {
                    apCashApplyB.update(t -> {
                        t.setAPNo_(apNo);
                    });
                    APCashApplyBEntity applyBEntity = apCashApplyB.get();
                    dsB.setValue("PFNo_", applyBEntity.getTBNo_());
                    dsB.setValue("PFIt_", applyBEntity.getIt_());
                }
            }
            dsB.post();
            // The result returns the UID_ of the last appended entry, or 0 when nothing was
            // appended.
            uid = dsB.getInt("UID_");

            //3、将应付账款对单中的描述同步给付款单
            if (!dsH.getString("Remark_").contains(cdsTmp.getString("Remark_")) && !headIn.hasValue("Remark_")) {
                dsH.edit();
                dsH.setValue("Remark_", String.join(",", cdsTmp.getString("Remark_")));
                dsH.post();
            }
        }
        //4、重新整理序号
        dsB.first();
        // Renumbering from 1 closes gaps left by deleted entries.
        while (dsB.fetch()) {
            dsB.edit();
            dsB.setValue("It_", dsB.recNo());
            dsB.post();
        }

        DataSet dataSet = new DataSet();
        dataSet.head().setValue("UID_", uid);
        return dataSet.setState(1);
    }

    @DataValidate(value = "TBNo_", message = "付款单号不允许为空！")
    public DataSet directUpdateStatus(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsRevokeH = new MysqlQuery(handle);//执行撤销操作时保留默认未生效状态
        MysqlQuery cdsRevokeB = new MysqlQuery(handle);
        MysqlQuery cdsCancelH = new MysqlQuery(handle);//同步作废状态
        MysqlQuery cdsCancelB = new MysqlQuery(handle);
        // Revoking and cancelling commit together, or neither is kept.
        try (Transaction tx = new Transaction(handle)) {
            // The service input is replaced with only this document number and the unapplied
            // status before the status steps run.
            this.dataIn().clear();
            this.dataIn().head().setValue("TBNo_", tbNo).setValue("Status_", TBStatusEnum.未生效);

            // 对应文档单头 撤销
            this.UpdateStatus0(cdsRevokeH, cdsRevokeB, tbNo);

            var plugins = PluginFactory.getPlugins(this,
                    Plugin_SvrTranCRCPAPBill_UpdateStatus.class);
            for (var plugin : plugins) {
                // Plugins get the revoked entries after the revoke step and before the cancel
                // step.
                plugin.updateStatus_after(this, TBType.AP, TBStatusEnum.未生效, cdsRevokeB);
            }
            var pluginsOne = PluginFactory.getPlugin(this, Plugin_TAppTranAP_Detail.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().removeDetail(this, tbNo, cdsRevokeB);
            }
            // 对应文档单头 作废
            this.UpdateStatus3(cdsCancelH, cdsCancelB, tbNo);
            tx.commit();
        }
        // These run after the commit, outside the transaction, so a failure here does not undo the
        // status changes.
        this.subProcessing(cdsRevokeH, cdsRevokeB, tbNo, TBStatusEnum.未生效);
        this.subProcessing(cdsRevokeH, cdsRevokeB, tbNo, TBStatusEnum.已作废);
        return new DataSet().setState(1);
    }

    public DataSet updateAmount(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException, DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // 更新分录金额
        double billAmount = cdsTranB.records().stream().mapToDouble(b -> b.getDouble("BillAmount_")).sum();
        // The whole BillAmount_ total is written to the first entry only.
        cdsTranB.first();
        cdsTranB.edit();
        cdsTranB.setValue("Amount_", billAmount);
        cdsTranB.post();

        // 更新实际付款金额
        cdsTranH.edit();
        if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            cdsTranH.setValue("Amount_", billAmount);
            cdsTranH.setValue("OriAmount_", billAmount);
        } else {
            cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), billAmount));
            // With exchange rates in use, Amount_ stays in the document currency and OriAmount_ is
            // converted to the default currency. Example: 100 at ExRate_ 7.1 gives 710.
            cdsTranH.setValue("OriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), billAmount * cdsTranH.getDouble("ExRate_")));
        }
        cdsTranH.post();

        return new DataSet().setState(1);
    }

    public boolean updateFlowH_B() throws WorkingException, TBNoNotFindException, DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号不允许为空"));
        }
        // 1.更新工作流H_B表
        WorkflowConfig.updateFlowH_B(this, tbNo);
        // 2.查询付款单头
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "APCashH");
        dsH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        if (dsH.eof())
            throw new TBNoNotFindException(tbNo);
        // A document that is already in effect cannot be set back to unapplied.
        if (dsH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
            throw new DataValidateException(String.format(
                    Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }
        // 3.向付款单头加入状态
        dsH.edit();
        dsH.setValue("Status_", TBStatusEnum.未生效);
        dsH.setValue("UpdateUser_", getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();

        return true;
    }
}
