package com.sytenix.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import com.sytenix.ar.entity.PaidProjectEntity;
import com.sytenix.ar.plugins.Plugin_SvrTranARAPFP_CusinfoWallet;
import com.sytenix.cash.entity.ApcashbDetailEntity;
import java.util.Optional;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.ap.services.ApCreateCPBill;
import site.diteng.common.ap.services.book.APAmountBook;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.cash.entity.BankInfoEntity;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.scm.entity.SupInfoEntity;

/**
 * Prototype scope gives each lookup its own instance, so the dataIn()/dataOut() buffers that these
 * methods fill and reuse are not shared between callers.
 */
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-29")
public class TAppTranAP extends CustomService {

    /**
     * Builds a payable bill for one supplier over a date range, attaches its CP details and
     * activates it. Any exception before commit leaves none of this committed.
     */
    public DataSet createAndFinalAP(IHandle handle, DataRow headIn) throws DataException {
        if (!headIn.hasValue("SupCode_")) {
            throw new DataValidateException(Lang.as("供应商代码不允许为空！"));
        }
        if (!headIn.hasValue("TBDate_From")) {
            throw new DataValidateException(Lang.as("开始时间不允许为空！"));
        }
        if (!headIn.hasValue("TBDate_To")) {
            throw new DataValidateException(Lang.as("截止时间不允许为空！"));
        }
        try (Transaction tx = new Transaction(handle)) {
            String supCode = headIn.getString("SupCode_");
            String from = headIn.getString("TBDate_From");
            String to = headIn.getString("TBDate_To");
            DataRow apH = new DataRow();
            // 找出供应商
            var supInfo = EntityOne.open(handle, SupInfoEntity.class, supCode).getElseThrow(
                            () -> new DataValidateException(String.format(Lang.as("找不到供应商： %s ！"), supCode)));
            apH.setValue("ObjCode_", supCode);
            apH.setValue("ObjName_", supInfo.getName_());
            // 币别
            String currency = supInfo.getCurrency_();
            if (Utils.isEmpty(currency)) {
                // A supplier without a currency falls back to the system default currency.
                currency = new CurrencyRate().getDefaultCurrency(handle);
            }
            apH.setValue("Currency_", currency);
            apH.setValue("SupAccountNo_", supInfo.getSupAccountNo_());
            apH.setValue("SupAccountBank_", supInfo.getSupAccountBank_());
            apH.setValue("SupPayeeName_", supInfo.getName_());
            // 银行
            var bankInfo = EntityOne.open(handle, BankInfoEntity.class,
                    sql -> sql.eq("IsDefault_", true))
                            .getElseThrow(() -> new DataValidateException(Lang.as("您还未设置默认银行卡号，无法直接登记相关财务单据！")));
            var bankName = bankInfo.getName_();
            apH.setValue("BankName_", bankName);
            var bankAccCode = bankInfo.getAccCode_();
            // When the default bank has no account code, one is looked up by bank name.
            if (Utils.isEmpty(bankAccCode))
                apH.setValue("AccCode_", FinanceTools.getBankAccCode(handle, bankName));
            else
                apH.setValue("AccCode_", bankAccCode);

            // 款项
            var open = EntityOne.open(handle, PaidProjectEntity.class, sql -> sql
                    .eq("EnableAP_", true)
                    .eq("IsDefault_", true));
            if (open.isPresent()) {
                apH.setValue("Subject_", open.get().getName_());
            } else {
                apH.setValue("Subject_", Lang.as("应付登记"));
            }
            apH.setValue("TBDate_", new FastDate());
            apH.setValue("DueDate_", new FastDate());
            apH.setValue("SalesCode_", handle.getUserCode());
            apH.setValue("Offset_", true);

            var ch = EntityQuery.findOne(handle, CurrencyHeadEntity.class, currency);
            // A currency with no rate row is recorded at rate 1.
            apH.setValue("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1D));
            apH.setValue("Final_", false);

            // 找出应付明细
            DataSet dataCP = selectCP(handle, DataRow.of("SupCode_", supCode, "TBDate_From", from, "TBDate_To", to));

            DataSet dataSet = new DataSet();
            // Nothing is saved when the range has no payable details.
            if (dataCP.eof()) {
                throw new DataValidateException(Lang.as("找不到应付明细！"));
            }
            // The total of the detail Amount_ values becomes both OriAmount_ and the single body
            // line, e.g. 100.5 + 200 gives 300.5.
            double amount = 0;
            // 封装应付明细
            for (DataRow cpRow : dataCP) {
                dataSet.append().setValue("TBNo_", cpRow.getString("TBNo_")).setValue("It_",
                        cpRow.getInt("It_"));
                amount += cpRow.getDouble("Amount_");
            }
            // 总金额
            apH.setValue("OriAmount_", amount);
            // 保存单头
            dataIn().head().clear();
            dataIn().head().copyValues(apH);
            // 保存单身
            dataIn().append().setValue("Amount_", amount).setValue("Subject_",
                    apH.getString("Subject_"));
            // The body always holds exactly one line, numbered 1.
            dataIn().setValue("It_", 1);
            save();
            // The bill number is read from save()'s output, so importing details must come after
            // save().
            String tbNo = dataOut().head().getString("TBNo_");
            // 导入应付明细
            dataSet.head().setValue("APNo_", tbNo);
            importCP(handle, dataSet);
            // 单据生效
            dataIn().head().clear();
            dataIn().head().setValue("TBNo_", tbNo).setValue("Status_", TBStatusEnum.已生效);
            update_status();
            tx.commit();
        }
        return new DataSet().setOk();
    }

    public interface Plugin_TAppTranAP_PayThirdParty extends Plugin {
        void execute(IHandle handle, String tbNo, String password)
                throws ServiceExecuteException, DataValidateException;
    }

    public DataSet payThirdParty(IHandle handle, DataRow headIn) throws ServiceExecuteException, DataValidateException {
        String tbNo = headIn.getString("tbNo");
        String password = headIn.getString("password");
        try (Transaction tx = new Transaction(handle)) {
            var pluginsOne = PluginFactory.getPlugin(this, Plugin_TAppTranAP_PayThirdParty.class);
            // Without a plugin, nothing is paid, yet the call still returns ok.
            if (pluginsOne.isPresent()) {
                pluginsOne.get().execute(handle, tbNo, password);
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    public DataSet apDetail(IHandle handle, DataRow headIn) {

        String tbNo = headIn.getString("tb_no_");
        String it = headIn.getString("it_");

        var apDetailMany = EntityMany.open(handle, ApcashbDetailEntity.class, tbNo,it);
        // No detail rows gives an empty ok result, not a failure.
        if(apDetailMany.isEmpty()){
            return new DataSet().setOk();
        }
        return apDetailMany.dataSet().setOk();
    }

    public interface Plugin_TAppTranAP_Channel extends Plugin {
        void updateStatus_Channel(IHandle handle, String tbNo, String apNo, MysqlQuery cdsTranH,
                                  TBStatusEnum status);
    }

    public interface TAppTranAP_UpdateStatus1 {
        void execute(IHandle handle, String tbNo) throws DataValidateException;
    }

    public interface Plugin_TAppTranAP_Detail extends Plugin {
        void appendDetail(IHandle handle, String tbNo, MysqlQuery cdsTranB1_sure);

        void removeDetail(IHandle handle, String tbNo, MysqlQuery cdsTranB1);
    }

    @Description("付款单冲账作业导入操作")
    @DataValidate(value = "APNo_", message = "付款单号不允许为空！")
    public DataSet offSetImportCP(IHandle handle, DataSet dataIn) throws DataException {
        // 检查是否有冲账作业的新增权限
        var ps = new PassportRecord(handle, "acc.tran.ar.hedge");
        // Import is refused unless the user has append rights on acc.tran.ar.hedge.
        DataValidateException.stopRun(Lang.as("您没有付款单冲账作业的新增权限，不允许导入！"), !ps.isAppend());
        try (Transaction tx = new Transaction(handle)) {
            DataSet result = importCP(handle, dataIn);
            // Commits only when the import reports state 1. Otherwise the import result is
            // returned and the transaction closes uncommitted.
            if (result.state() == 1) {
                DataRow headIn = dataIn.head();
                String apNo = headIn.getString("APNo_");
                this.apAmountRollback(dataIn, apNo, TBStatusEnum.已生效);
                tx.commit();
                return new DataSet().setState(1);
            } else {
                return result;
            }
        }
    }

    @Description("付款单冲账作业删除操作")
    @DataValidate(value = "APNo_", message = "付款单号不允许为空！")
    public DataSet offSetDelete(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("APNo_");
        String it = headIn.getString("It_");
        try (Transaction tx = new Transaction(handle)) {
            dataIn().head().setValue("TBNo_", tbNo);
            this.download();
            // A bill already marked as offset cannot have lines removed.
            if (dataOut().head().getBoolean("OffsetStatus_")) {
                throw new DataValidateException(String.format(Lang.as("单据 %s 已冲账完成, 删除失败!"), tbNo));
            }
            // Rebuilds the body without line `it`. The kept lines are renumbered from 1, so
            // removing It_ 2 of 1, 2 and 3 leaves 1 and 2.
            dataIn().clear();
            dataIn().head().copyValues(dataOut().head());
            dataOut().first();
            int no = 0;
            while (dataOut().fetch()) {
                if (dataOut().getString("It_").equals(it)) {
                    // A line that already carries a payment amount cannot be dropped here.
                    if (dataOut().getDouble("Amount_") > 0) {
                        throw new DataValidateException(String.format(Lang.as("单序 %s 删除失败！如需删除付款金额, 请撤销收款单！"), it));
                    }
                    DataSet data = new DataSet().append()
                            .setValue("TBNo_", dataOut().getString("CPNo_"))
                            .setValue("It_", dataOut().getString("CPIt_"));
                    this.apAmountRollback(data, tbNo, TBStatusEnum.未生效);
                } else {
                    dataIn().append();
                    dataIn().copyRecord(dataOut().current());
                    dataIn().setValue("It_", ++no);
                    dataIn().setValue("Subject_", dataOut().current().getString("Subject1_"));
                }
            }
            // Output is cleared before save() so it holds only the result of this save.
            dataOut().clear();
            this.save();
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Requires the payment bill to be Final_ and 已生效. Only CP lines listed in data are updated,
     * but BillAmount_ is summed over every body line, so RemainAmount_ always reflects the whole
     * bill. Example: Amount_ 1000, lines 300.004 and 200 give 500.00, so RemainAmount_ is 500.
     */
    private void apAmountRollback(DataSet data, String tbNo, TBStatusEnum status) throws DataException {
        MysqlQuery cdsTranH = new MysqlQuery(this), cdsTranB = new MysqlQuery(this);
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        if (!cdsTranH.getBoolean("Final_") || cdsTranH.getEnum("Status_", TBStatusEnum.class) != TBStatusEnum.已生效) {
            throw new DataValidateException(
                    String.format(Lang.as("单据 %s 不是已生效状态, 请重新进入单据！"), tbNo));
        }
        double totalBill = 0;
        while (cdsTranB.fetch()) {
            if (data.locate("TBNo_;It_", cdsTranB.getString("CPNo_"), cdsTranB.getString("CPIt_"))) {
                this.updateCP(cdsTranB.getString("CPNo_"), cdsTranB.getInt("CPIt_"),
                        status,
                        status == TBStatusEnum.未生效 ? "" : tbNo,
                        cdsTranB.getDouble("BillAmount_"));
            }
            totalBill += cdsTranB.getDouble("BillAmount_");
        }
        // Rounded to two decimals before comparing, so float residue does not trip the limit
        // below.
        totalBill = Utils.roundTo(totalBill, -2);
        if (totalBill > cdsTranH.getDouble("Amount_")) {
            throw new DataValidateException(Lang.as("冲账金额不允许大于付款金额"));
        }
        // 更新余额
        cdsTranH.edit();
        cdsTranH.setValue("RemainAmount_", cdsTranH.getDouble("Amount_") - totalBill);
        cdsTranH.post();
    }

    public DataSet workFinish(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("APNo_");

        try (Transaction tx = new Transaction(handle)) {

            MysqlQuery cdsTranH = new MysqlQuery(this), cdsTranB = new MysqlQuery(this);
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);

            // Flags the bill and books the payable only on the first call. Later calls skip
            // straight to creating the CP bill.
            if (!cdsTranH.getBoolean("OffsetStatus_")) {
                cdsTranH.edit();
                cdsTranH.setValue("OffsetStatus_", true);
                cdsTranH.post();

                // 余额为零时，登记应付金额的冲减
                if (cdsTranH.getDouble("RemainAmount_") == 0) {
                    UpdateManager um = new UpdateManager(this);
                    um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
                    um.addBook(new APAmountBook());
                    //提交应付数据
                    APAmountData apData = (APAmountData) um.add(new APAmountData());
                    apData.setObjCode(cdsTranH.getString("ObjCode_"));
                    apData.setDate(cdsTranH.getFastDate("TBDate_"));
                    apData.setCurrency(cdsTranH.getString("Currency_"));
                    apData.setBillAmount(cdsTranH.getDouble("Amount_") * -1);
                    um.execute();
                }
            }

            DataRow of = DataRow.of("TBNo_", tbNo, "SupCode_", cdsTranH.getString("ObjCode_"));
            of.setValue("TBDate_", cdsTranH.getString("TBDate_"));
            of.setValue("TB_", cdsTranH.getString("TB_"));

            ApCreateCPBill apCreateCPBill = SpringBean.get(ApCreateCPBill.class);
            var svr = ServiceSign.of(apCreateCPBill.createCPBill(handle, of));
            // Commits only when the CP bill was created. On failure its output is returned and the
            // OffsetStatus_ change stays uncommitted.
            if(!svr.isFail()){
                //完成作业后更新供应商钱包
                Optional<Plugin_SvrTranARAPFP_CusinfoWallet> pluginsOneWallet =
                        PluginFactory.getPlugin(this, Plugin_SvrTranARAPFP_CusinfoWallet.class);
                if (pluginsOneWallet.isPresent()) {
                    pluginsOneWallet.get().updateCusinfoWalletMinus(this,cdsTranH.current(),cdsTranB);
                }
                tx.commit();
            }
            return svr.dataOut();
        }

    }

}
