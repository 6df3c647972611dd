package com.sytenix.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import com.sytenix.ap.queue.QueueAPCashApply;
import com.sytenix.ap.queue.QueueAPCashWriteback;
import com.sytenix.ap.queue.QueueAPWriteBX;
import com.sytenix.ap.queue.data.APWriteBXData;
import com.sytenix.ap.queue.data.QueueAPCashWritebackData;
import com.sytenix.ar.plugins.Plugin_SvrTranARAPFP_CusinfoWallet;
import com.sytenix.ar.plugins.Plugin_SvrTranCRCPAPBill_UpdateStatus;
import com.sytenix.cash.entity.Apcashb;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.EnableBusiCenterMode;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.ap.queue.QueueCancelCP;
import site.diteng.common.ap.queue.QueueCancelHistoryCP;
import site.diteng.common.ap.queue.QueueCreateCP;
import site.diteng.common.ap.services.book.APAmountBook;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.ap.utils.ApBook;
import site.diteng.common.api.u8.Plugin_SearchU8;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.cargo.services.Plugin_SvrArrangeCarModifyChild_Center;
import site.diteng.common.cash.services.book.BankBook;
import site.diteng.common.cash.services.book.data.BankData;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.stock.bo.SyncERP;

@Component
@Scope("prototype")
@LastModified(main = "张三",name = "张三", date = "2024-04-29")
public class TAppTranAP extends CustomService {

    private static final Logger log = LoggerFactory.getLogger(TAppTranAP.class);

    public interface Plugin_TAppTranAP_Channel extends Plugin {

        void updateStatus_Channel(IHandle handle, String tbNo, String apCode, MysqlQuery cdsTranB,
                                  TBStatusEnum status);

    }

    public interface Plugin_TAppTranAP_Detail extends Plugin {

        void appendDetail(IHandle handle, String tbNo, MysqlQuery cdsTranB);

        void removeDetail(IHandle handle, String tbNo, MysqlQuery cdsTranB);

    }

    public boolean update_status() throws DataException {
        TBStatusEnum status = dataIn().head().getEnum("Status_", TBStatusEnum.class);
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String tbNo = dataIn().head().getString("TBNo_");
        try (Transaction tx = new Transaction(this)) {
            switch (status) {
            case 已作废 -> UpdateStatus3(cdsTranH, cdsTranB, tbNo);
            case 已生效 -> UpdateStatus1(cdsTranH, cdsTranB, tbNo);
            case 未生效 -> UpdateStatus0(cdsTranH, cdsTranB, tbNo);
            default -> throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + status.ordinal());
            }
            // 状态变更后的插件处理
            for (Plugin_SvrTranCRCPAPBill_UpdateStatus plugins : PluginFactory.getPlugins(this,
                    Plugin_SvrTranCRCPAPBill_UpdateStatus.class)) {
                plugins.updateStatus_after(this, TBType.AP, status, cdsTranB);
            }

            // 明细插件：生效时追加，撤销时移除
            var pluginsOne = PluginFactory.getPlugin(this, Plugin_TAppTranAP_Detail.class);
            if (pluginsOne.isPresent() && !dataOut().head().getBoolean("WorkFlow_")) {
                if (status == TBStatusEnum.已生效) {
                    pluginsOne.get().appendDetail(this, cdsTranH.getString("TBNo_"), cdsTranB);
                } else if (status == TBStatusEnum.未生效) {
                    pluginsOne.get().removeDetail(this, cdsTranH.getString("TBNo_"), cdsTranB);
                }
            }
            tx.commit();
        }

        subProcessing(cdsTranH, cdsTranB, tbNo, status);
        return true;
    }

    // 后续处理
    private void subProcessing( MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, TBStatusEnum newStatus)
            throws DataException {
        cdsTranB.first();
        if (cdsTranH.getInt("PayType_") == 0
                && !cdsTranH.getBoolean("Offset_") && !cdsTranB.eof()) {
            AcSourceDataEntity.TbStateEnum state = switch (newStatus) {
                case 未生效, 已送签 -> AcSourceDataEntity.TbStateEnum.草稿;
                case 已作废 -> AcSourceDataEntity.TbStateEnum.作废;
                case 已生效 -> AcSourceDataEntity.TbStateEnum.生效;
            };
            ITransferAcc bean = ITransferAcc.getBean(TBType.AP);
            if (bean != null) {
                bean.sendToAccQueue(this, tbNo, cdsTranH.getFastDate("TBDate_"), TBType.AP, state);
            }
        }

        // 收集来源为 TC 的来源单号，更新安排车
        List<String> srcNos = new ArrayList<>();
        while (cdsTranB.fetch()) {
            // 来源单号所属单据类别
            EntityOne<CPBillBEntity> entity = EntityOne.open(this, CPBillBEntity.class,
                    cdsTranB.getString("CPNo_"), cdsTranB.getString("CPIt_"));
            if (entity.isPresent() && !Utils.isEmpty(cdsTranB.getString("SrcNo_"))
                    && "TC".equals(entity.get().getSrcTB_()))
                srcNos.add(cdsTranB.getString("SrcNo_"));
        }
        if (!Utils.isEmpty(srcNos) && EnableBusiCenterMode.isOn(this)) {
            for (var plugins : PluginFactory.getPlugins(this, Plugin_SvrArrangeCarModifyChild_Center.class)) {
                plugins.updateArrangeCar(this, srcNos);
            }
        }

        // 冲销单据的生成与撤销
        if (cdsTranH.getBoolean("OffsetStatus_") && cdsTranH.getInt("PayType_") == 0) {
            DataRow row = dataOut().head();
            // 回冲未生效
            if (newStatus == TBStatusEnum.未生效) {
                var createBillEnum = row.getEnum("createType", CreateBillEnum.class);
                if (createBillEnum == CreateBillEnum.手动建立 || row.getInt("Source_") != 0) {
                    // 手动建立或非手动来源的付款单，撤销时不自动生成反向冲销单
                } else if (createBillEnum != CreateBillEnum.历史结转) {
                    SpringBean.get(QueueCancelCP.class).append(this, row);
                } else {
                    SpringBean.get(QueueCancelHistoryCP.class).append(this, row);
                }
            } else if (newStatus == TBStatusEnum.已生效 && row.getBoolean("Offset_")) {
                // 回冲已生效
                SpringBean.get(QueueCreateCP.class).append(this, row);
            }
        }

        // 推送付款申请队列
        SpringBean.get(QueueAPCashApply.class).append(this, DataRow.of("APNo_", tbNo, "Status_", newStatus
                , "PayType_", cdsTranH.getInt("PayType_"), "PayDate_", cdsTranH.getFastDate("TBDate_")));

        // 付款单状态推送至 QueueAPWriteBX
        try {
            if (Application.containsBean(QueueAPWriteBX.class)) {
                QueueAPWriteBX queue = Application.getBean(QueueAPWriteBX.class);
                if (queue != null) {
                    APWriteBXData data = new APWriteBXData(tbNo, newStatus);
                    queue.appendMsg(this, data);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataValidateException {
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
    }

    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo,
                                boolean AllowEof) throws DataValidateException {
        // 转义单号中的特殊字符，防止 SQL 注入
        String safeTbNo = tbNo == null ? null : tbNo.replace("\\", "\\\\").replace("'", "''");
        cdsTranH.clear();
        cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "APCashH", getCorpNo(), safeTbNo);
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof())
            throw new DataValidateException(String.format(Lang.as("找不到单据编号：%s"), tbNo));
        cdsTranB.clear();
        cdsTranB.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "APCashB", getCorpNo(), safeTbNo);
        cdsTranB.open();
        // 单身为空时，按单头补一笔默认单身
        if (!AllowEof && cdsTranB.eof() && !CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
            cdsTranB.append();
            cdsTranB.setValue("CorpNo_", getCorpNo());
            cdsTranB.setValue("TBNo_", tbNo);
            cdsTranB.setValue("It_", 1);
            cdsTranB.setValue("Subject_", cdsTranH.getString("Remark_"));
            cdsTranB.setValue("Amount_", cdsTranH.getDouble("OriAmount_"));
            cdsTranB.setValue("UpdateKey_", Utils.newGuid());
            cdsTranB.post();
        }
    }

    // 单据撤销
    private void UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataException {
        var isAsync = dataIn().head().getBoolean("isAsync");

        // 检查撤销权限
        PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
        DataValidateException.stopRun(Lang.as("您没有付款单撤销权限，不允许撤销！"),
                !ps.isCancel() && !isAsync);

        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        // 是否抛转中
        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许撤销！"),
                billTypeEnum == ToBillTypeEnum.抛转中 && !isAsync);

        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", TBType.AP.name())).getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled)
            WorkflowConfig.updateFlowStatus(this, tbNo);

        ITransferAcc bean = ITransferAcc.getBean(TBType.AP);
        if (bean != null && bean.isToAccAP(this, tbNo))
            throw new DataValidateException(Lang.as("此单已抛转至财务不允许撤销！"));

        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.未生效)
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废)
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"),
                    cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));

        boolean syncErp = EnableSyncERP.isOn(this);
        if (dataIn().head().hasValue("SyncERPToVine")) {
            syncErp = false;
        }

        if (syncErp && cdsTranH.getBoolean("lock_"))
            throw new DataValidateException(Lang.as("ERP中此付款单已抛转传票，不允许撤销！"));

        // 校验对账单据
        String billNo = cdsTranH.getString("BillNo_");
        CreateBillEnum createBillEnum = ApBook.verifyCP(this, cdsTranH.getString("BillNo_"), tbNo,
                false, cdsTranH.getString("ObjCode_"));

        boolean isManual = cdsTranH.getInt("Source_") == 0;
        if (!isManual && !isAsync) {
            throw new DataValidateException(String.format(Lang.as(
                    "此付款单不是手动建立，不允许手动撤销！如需撤销，请撤销对账单据 %s"), billNo));
        }

        // 检查是否已经付款，已经付款，请先取消付款
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            int it = cdsTranB.getInt("It_");
            int tradeStatus = cdsTranB.getInt("TradeStatus_");
            String bankTradeNo = cdsTranB.getString("BankTradeNo_");
            if (!Utils.isEmpty(bankTradeNo)) {
                if (Apcashb.TradeStatus.受理中.ordinal() == tradeStatus) {
                    throw new DataValidateException(
                            String.format(Lang.as("单序 %s 银行交易受理中，不允许撤销单据"), it));
                }

                if (Apcashb.TradeStatus.交易成功.ordinal() == tradeStatus) {
                    throw new DataValidateException(
                            String.format(Lang.as("单序 %s 银行交易已成功，不允许撤销单据"), it));
                }
            }
        }

        boolean isSup = cdsTranH.getInt("PayType_") == 0;

        // 检查是否结账期间
        TAppACLockedSet.checkFinancialColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 检测是否已同步单据到U8
        var u8 = PluginFactory.getPlugin(this, Plugin_SearchU8.class);
        if (u8.isPresent()) {
            u8.get().isSyncToU8(this, tbNo, List.of("pay"));
        }

        // 对帐记账：回补记账
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());

        um.addBook(new APAmountBook());

        // 复原关联的对账单明细
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            if (!Utils.isEmpty(cdsTranB.getString("CPNo_"))) {
                updateCP(cdsTranB.getString("CPNo_"), cdsTranB.getInt("CPIt_"),
                        TBStatusEnum.未生效, "", cdsTranB.getDouble("BillAmount_"));
            }
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.未生效);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        if (billNo.contains(cdsTranH.getString("ObjCode_"))) {
            cdsTranH.setValue("OffsetStatus_", true);   // 对账单号含供应商代码时，标记为冲销状态
        }
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 更新对方保证金账部分
        if(cdsTranH.getBoolean("OffsetStatus_")){
            Optional<Plugin_SvrTranARAPFP_CusinfoWallet> pluginsOneWallet = PluginFactory.getPlugin(this, Plugin_SvrTranARAPFP_CusinfoWallet.class);
            if (pluginsOneWallet.isPresent()){
                pluginsOneWallet.get().updateCusinfoWalletMinus(this, cdsTranH.current(), cdsTranB);
            }
        }

        double amount = cdsTranH.getDouble("Amount_");
        // 供应商应付账回补
        if (isSup && cdsTranH.getBoolean("Offset_")) {
            var data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("ObjCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setDiffAmount(amount * -1);
            // 剩余金额为零时，回补已销账金额
            if (cdsTranH.getDouble("RemainAmount_") == 0) {
                data.setBillAmount(amount);
                data.setBackCrCpAmount(amount * -1);
            }
        }

        // 现金与银行账户差异
        um.addBook(new BankBook());
        var bankBook = um.add(new BankData());
        bankBook.setDate(cdsTranH.getFastDate("TBDate_"));
        bankBook.setBankCode(cdsTranH.getString("BankName_"));
        bankBook.setEndExRate(cdsTranH.getDouble("ExRate_"));
        if (amount > 0) { // 正常情况
            bankBook.setOutAmount(amount * -1);
            bankBook.setLocalEndAmount(cdsTranH.getDouble("OriAmount_"));
        } else {
            bankBook.setInAmount(amount);
            bankBook.setLocalEndAmount(cdsTranH.getDouble("OriAmount_") * -1);
        }
        // 执行记账
        um.execute();

        // 同步到 ERP 软件
        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        dataIn().head().setValue("Index_", 1);
        sync.upload(dataIn(), "TranAP", dsErp);

        Redis.delete(String.join("-", getCorpNo(), cdsTranH.getString("ObjCode_"), tbNo)); // 清除redis缓存

        String tempStr = String.format(Lang.as("%s 撤消了已生效的付款单 %s"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // service 的返回值
        DataRow headOut = dataOut().head();
        headOut.setValue("CorpNo_", getCorpNo());
        headOut.setValue("TBNo_", billNo);
        headOut.setValue("SrcNo_", tbNo);
        headOut.setValue("createType", createBillEnum);
        headOut.setValue("isAsync", isAsync);
        headOut.setValue("SupCode_", cdsTranH.getString("ObjCode_"));
        headOut.setValue("Amount_", amount * -1);
        headOut.setValue("TB_", cdsTranH.getString("TB_"));
        headOut.setValue("Source_", cdsTranH.getInt("Source_"));
        var pluginsOne = PluginFactory.getPlugin(this, Plugin_TAppTranAP_Channel.class);
        if (pluginsOne.isPresent()) {
            pluginsOne.get().updateStatus_Channel(this, tbNo, cdsTranH.getString("ObjCode_"), cdsTranB, TBStatusEnum.未生效);
        }

        // 现金付款回写
        List<Object> list = cdsTranB.records().stream().filter(row -> row.hasValue("SrcNo_"))
                .map(row -> row.getValue("SrcNo_")).toList();
        if (!list.isEmpty() && Lang.as("现金").equals(cdsTranH.getString("BankName_"))) {
            QueueAPCashWriteback queue = null;
            if (Application.containsBean(QueueAPCashWriteback.class)) {
                queue = Application.getBean(QueueAPCashWriteback.class);
            }
            if (queue != null) {
                queue.appendMsg(this, new QueueAPCashWritebackData(list, false));
            }
        }
    }

}
