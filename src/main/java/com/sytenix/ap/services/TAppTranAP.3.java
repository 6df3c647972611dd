package com.sytenix.ap.services;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import com.sytenix.ap.queue.QueueAPCashWriteback;
import com.sytenix.ap.queue.data.QueueAPCashWritebackData;
import com.sytenix.ar.plugins.Plugin_SvrTranARAPFP_CusinfoWallet;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.EnableAPBank;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.services.options.user.DisableRegNotTodayAPAR;
import site.diteng.common.ap.services.book.APAmountBook;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.cash.entity.APCashApplyHEntity;
import site.diteng.common.cash.entity.BankInfoEntity;
import site.diteng.common.cash.services.book.BankBook;
import site.diteng.common.cash.services.book.data.BankData;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.HrServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.stock.bo.SyncERP;

@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-29")
public class TAppTranAP extends CustomService {

    public interface Plugin_TAppTranAP_Channel extends Plugin {
        void updateStatus_Channel(IHandle handle, String tbNo, String supCode, MysqlQuery dataIn, TBStatusEnum value);
    }

    // 付款单生效后调用的外部扩展接口
    public interface TAppTranAP_UpdateStatus1 {
        void execute(IHandle handle, String tbNo) throws DataValidateException;
    }

    private void setBankInfo(MysqlQuery cdsTranH) throws ServiceExecuteException {
        // 银行信息有内容则返回
        if (!Utils.isEmpty(cdsTranH.getString("SupAccountBank_")))
            return;

        if (cdsTranH.getInt("PayType_") == APCashApplyHEntity.PayTypeEnum.个人.ordinal()) {
            DataRow data = HrServices.SvrStaffMan.download
                    .callLocal(this, DataRow.of("Code_", cdsTranH.getString("ObjCode_")))
                    .getHeadOutElseThrow();
            cdsTranH.setValue("SupAccountBank_", data.getString("AccountBank_"));
            cdsTranH.setValue("SupAccountNo_", data.getString("AccountNo_"));
            cdsTranH.setValue("SupPayeeName_", data.getString("Name_"));
        } else if (cdsTranH.getInt("PayType_") == APCashApplyHEntity.PayTypeEnum.企业.ordinal()) {
            DataSet data = ScmServices.TAppSupInfo.Download
                    .callLocal(this, DataRow.of("Code_", cdsTranH.getString("ObjCode_")))
                    .elseThrow();
            cdsTranH.setValue("SupAccountBank_", data.getString("SupAccountBank_"));
            cdsTranH.setValue("SupAccountNo_", data.getString("SupAccountNo_"));
            cdsTranH.setValue("SupPayeeName_", data.getString("Name_"));
        }


    }

    public boolean payAP() throws WorkingException, TBNoNotFindException, DataValidateException,
            ServiceExecuteException, CorpNotFindException {

        // 权限校验
        PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
        DataValidateException.stopRun(Lang.as("您没有付款权限"), !ps.isFinish());

        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // 检测是否需要手机验证码
        if (headIn.hasValue("phone")) {
            String phone = headIn.getString("phone");
            String code = headIn.getString("code");
            checkVerifyCode(phone, code);
        }

        // 单据是否存在付款锁定,如果存在不允许重复提交
        TranAPLocker locker = new TranAPLocker(getCorpNo(), tbNo);
        if (!locker.lock())
            throw new DataValidateException(Lang.as("已经存在付款请求，不允许重复提交"));
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        String prePassword = dataIn().head().getString("pwd");
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        String bankName = cdsTranH.getString("BankName_");

        if (Lang.as("电子钱包").equals(bankName))
            throw new DataValidateException(Lang.as("电子钱包转账功能正在开发中"));

        else if (BankInfoEntity.DealType.小象电子钱包.name().equals(bankName)) {
            double totalAmount = Utils.roundTo(cdsTranH.getDouble("OriAmount_"), -2);
            double totalBillAmount = cdsTranB.records().stream()
                    .mapToDouble(dataRow -> dataRow.getDouble("BillAmount_")).sum();
            totalBillAmount = Utils.roundTo(totalBillAmount, -2);
            if (totalBillAmount != totalAmount)
                throw new DataValidateException(String.format(Lang.as("单身冲账金额汇总 %s 与单头付款金额不一致 %s"), totalBillAmount, totalAmount));

            if (totalAmount <= 0)
                throw new DataValidateException(String.format(Lang.as("%s 付款单转账金额必须为正数"), tbNo));
            String bankCard = cdsTranH.getString("SupAccountNo_");

            if (Utils.isEmpty(bankCard))
                throw new DataValidateException(Lang.as("供应商银行卡号 不允许为空"));

            String supBankName = cdsTranH.getString("SupAccountBank_");

            if (Utils.isEmpty(supBankName))
                throw new DataValidateException(Lang.as("供应商开户银行 不允许为空"));
            String bankUser = cdsTranH.getString("SupPayeeName_");
            if (Utils.isEmpty(bankUser))
                throw new DataValidateException(Lang.as("供应商银行户名 不允许为空"));
        } else {
            bankPay(tbNo, prePassword, cdsTranH, cdsTranB);
        }

        locker.unlock();
        return true;
    }

    private void UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // 抛转
        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许生效！"), billTypeEnum == ToBillTypeEnum.抛转中 && !isAsync);

        // 检查是否使用工作流
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", TBType.AP.name()))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            // 预判是否需要送签
            String flowClass = TbUtils.getFlowClass(this, TBType.AP);
            WorkflowImpl obj = Application.getBean(this, flowClass);
            if (!obj.check(cdsTranH.current())) {
                // 跳转至送签流程
                cdsTranH.edit();
                cdsTranH.setValue("Status_", TBStatusEnum.已送签);
                cdsTranH.setValue("UpdateUser_", getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                dataOut().head().setValue("WorkFlow_", true);
                return;
            }
        }

        //权限审查
        PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
        DataValidateException.stopRun(Lang.as("您没有付款单生效权限，不允许生效！"),
                !ps.isFinish() && !isAsync);

        // 单据月份大于当前月份不允许生效
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())) {
            throw new DataValidateException(
                    String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), cdsTranH.getFastDate("TBDate_")));

        }
        if (EnableAPBank.isOn(this)) {
            // 银行校验
            if (Utils.isEmpty(cdsTranH.getString("SupAccountBank_"))
                    || Utils.isEmpty(cdsTranH.getString("SupAccountNo_"))
                    || Utils.isEmpty(cdsTranH.getString("SupPayeeName_")))
                throw new DataValidateException(Lang.as("银行信息填写不完整，不允许生效"));
        }

        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        }

        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        }

        // 如果不是当天补登付款单则不允许生效
        if (DisableRegNotTodayAPAR.isOn(this) && !isAsync
                && cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Day, new FastDate()) != 0) {
            throw new DataValidateException(Lang.as("您不允许补登记非当天的登记付款单据！"));
        }

        boolean syncErp = EnableSyncERP.isOn(this);
        if (dataIn().head().exists("SyncERPToVine")) {
            syncErp = false;
        }

        if (syncErp) {
            if (Utils.isEmpty(cdsTranH.getString("SupAccountNo_"))
                    || Utils.isEmpty(cdsTranH.getString("SupAccountBank_")))
                throw new DataValidateException(Lang.as("供应商银行不允许为空！"));
        }

        // 是否付款给供应商
        boolean isSup = cdsTranH.getInt("PayType_") == 0;

        // 检查财务结账状态
        TAppACLockedSet.checkFinancialColse(this,
                cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 检查是否能进行冲账
        Map<String, List<String>> map = cdsTranB.records().stream()
                .filter((t) ->
                        Utils.isNotEmpty(t.getString("CPNo_")) && Utils.isNotEmpty(t.getString("SrcNo_"))
                ).collect(Collectors.groupingBy(
                        t -> t.getString("CPNo_"),
                        Collectors.mapping(t -> t.getString("SrcNo_"), Collectors.toList())
                ));
        FinanceTools.checkCPBillState(this, map);

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new APAmountBook());

        double totalBill = 0;
        while (cdsTranB.fetch()) {
            if (!Utils.isEmpty(cdsTranB.getString("CPNo_"))) {
                // 更新应付对账单
                updateCP(cdsTranB.getString("CPNo_"), cdsTranB.getInt("CPIt_"),
                        TBStatusEnum.已生效, tbNo, cdsTranB.getDouble("BillAmount_"));
            }
            totalBill = totalBill + cdsTranB.getDouble("BillAmount_");
        }

        // 冲账金额不允许大于付款金额
        if (cdsTranH.getDouble("Amount_") > 0 && Utils.roundTo(totalBill, -2) > Utils.roundTo(cdsTranH.getDouble("Amount_"), -2))
            throw new DataValidateException(Lang.as("冲账金额不允许大于付款金额"));
        // 生效
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已生效);
        if ("".equals(cdsTranH.getString("CashCode_"))) {
            ServiceSign svr = FinanceServices.SvrCashFlow.collectBranch.callLocal(this,
                    DataRow.of("CollectBranch_", 1));
            DataSet dataOut = svr.dataOut();
            if (!dataOut.eof()) {
                cdsTranH.setValue("CashCode_", dataOut.getString("Code_"));
            }
        }
        // 是否为终版
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0);

        // 应退余款
        cdsTranH.setValue("RemainAmount_", Utils.roundTo(cdsTranH.getDouble("Amount_") - totalBill, -2));
        // 根据选项更新单据日期为生效日期
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        if (totalBill != 0) {
            cdsTranH.setValue("OffsetStatus_", true);
        }
        if (cdsTranH.getBoolean("OffsetStatus_") && !cdsTranH.getBoolean("Offset_")) {
            cdsTranH.setValue("Offset_", true);
        }
        if (!isAsync) {
            cdsTranH.setValue("BillNo_", "");
            cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
        }
        cdsTranH.post();

        // 更新钱包余额
        if (cdsTranH.getBoolean("OffsetStatus_")) {
            Optional<Plugin_SvrTranARAPFP_CusinfoWallet> pluginsOneWallet = PluginFactory.getPlugin(this, Plugin_SvrTranARAPFP_CusinfoWallet.class);
            if (pluginsOneWallet.isPresent())
                pluginsOneWallet.get().updateCusinfoWalletMinus(this, cdsTranH.current(), cdsTranB);
        }

        // 生成应退未退帐款
        double amount = cdsTranH.getDouble("Amount_");
        if (cdsTranH.getBoolean("Offset_") && isSup) {
            var data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("ObjCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setDiffAmount(amount);
            if (cdsTranH.getDouble("RemainAmount_") == 0) {
                data.setBillAmount(amount * -1);
                data.setBackCrCpAmount(amount);
            }
        }

        // 增加银行流水帐
        um.addBook(new BankBook());
        var data = um.add(new BankData());
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setBankCode(cdsTranH.getString("BankName_"));
        data.setEndExRate(cdsTranH.getDouble("ExRate_"));
        if (amount > 0) {
            data.setOutAmount(amount);
            data.setLocalEndAmount(cdsTranH.getDouble("OriAmount_") * -1);
        } else {
            data.setInAmount(amount * -1);
            data.setLocalEndAmount(cdsTranH.getDouble("OriAmount_"));
        }

        um.execute();

        // 调用外部扩展接口
        ApplicationContext context = SpringBean.context();
        Collection<TAppTranAP_UpdateStatus1> apInterfaces = context.getBeansOfType(TAppTranAP_UpdateStatus1.class).values();
        for (TAppTranAP_UpdateStatus1 apInterface : apInterfaces) {
            apInterface.execute(this, tbNo);
        }

        TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), true);

        // 同步至ERP
        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        dataIn().head().setValue("Index_", 1);
        sync.upload(dataIn(), "TranAP", dsErp);

        var tempStr = String.format(Lang.as("%s 确认了草稿状态的付款单 %s"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        if (cdsTranH.getDouble("RemainAmount_") != 0) {
            // 汇总余额 = 当月期末余额 + 本单未付金额
            double billAmount = cdsTranH.getDouble("Amount_") * -1;
            MysqlQuery cdsAmount = new MysqlQuery(this);
            cdsAmount.add("select EndAmount_ from %s where CorpNo_='%s' and ObjCode_='%s' and YM_=%s and TB_='AP'",
                    "ARAPamount", getCorpNo(), cdsTranH.getString("ObjCode_"), new Datetime().getYearMonth());
            cdsAmount.open();
            double endAmount = cdsAmount.eof() ? billAmount : cdsAmount.getDouble("EndAmount_") + billAmount;
            Redis.setValue(String.join("-", this.getCorpNo(), cdsTranH.getString("ObjCode_"), tbNo),
                    Utils.formatFloat("#.##", endAmount), 30 * 6);
        }

        DataRow headOut = this.dataOut().head();
        headOut.setValue("CorpNo_", getCorpNo());
        headOut.copyValues(cdsTranH.current(), "TBNo_", "TBDate_", "TB_", "Offset_");
        headOut.copyValues(dataIn().head(), "CPNo_", "CreateType_");
        headOut.setValue("SupCode_", cdsTranH.getString("ObjCode_"));
        headOut.setValue("isAsync", this.dataIn().head().getBoolean("isAsync"));
        // 如果频道改变了单据状态
        Optional<Plugin_TAppTranAP_Channel> pluginsOne = PluginFactory.getPlugin(this, Plugin_TAppTranAP_Channel.class);
        if (pluginsOne.isPresent())
            pluginsOne.get().updateStatus_Channel(this, tbNo, cdsTranH.getString("ObjCode_"), cdsTranB, TBStatusEnum.已生效);

        // 现金付款时反写对账单
        List<Object> list = cdsTranB.records().stream()
                .filter((row) -> row.hasValue("SrcNo_"))
                .map((row) -> row.getValue("SrcNo_"))
                .toList();
        if (!list.isEmpty() && Lang.as("现金").equals(cdsTranH.getString("BankName_"))) {
            QueueAPCashWriteback queue = null;
            if (Application.containsBean(QueueAPCashWriteback.class))
                queue = Application.getBean(QueueAPCashWriteback.class);
            if (queue != null)
                queue.appendMsg(this, new QueueAPCashWritebackData(list, true));
        }
    }
}
