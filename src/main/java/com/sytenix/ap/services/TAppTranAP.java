package com.sytenix.ap.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.ISystemTable;
import com.sytenix.accounting.entity.CashFlowEntity;
import com.sytenix.ap.queue.QueueAPToThreePaymentImpl;
import com.sytenix.ar.entity.PaidProjectEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.entity.AccountingItemEntity;
import site.diteng.common.accounting.entity.AccountingObjEntity;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.cash.entity.BankInfoEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.TradeServices;

@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-29")
public class TAppTranAP extends CustomService {

    private static final Logger log = LoggerFactory.getLogger(TAppTranAP.class);

    @Autowired
    public CurrencyRate currencyRate;

    @Autowired
    private ServerConfig serverConfig;
    @Autowired
    private OurInfoList ourInfoList;
    @Autowired
    private UserList userList;

    @Autowired
    private ISystemTable systemTable;

    public boolean GetTotal() throws DataValidateException {
        String supCode = this.dataIn().head().getString("SupCode_");
        if ("".equals(supCode)) {
            throw new DataValidateException("supCode is null");
        }
        var ds = new MysqlQuery(this);
        ds.add("select EndAmount_ from %s", "ARAPamount");
        ds.add("where CorpNo_='%s' and YM_=%s", this.getCorpNo(), new Datetime().getYearMonth());
        ds.add("and TB_='AP' and ObjCode_='%s'", escapeSqlText(supCode));
        ds.open();
        if (!ds.eof()) {
            this.dataOut().append().setValue("Total0", ds.getDouble("EndAmount_"));
        }
        return true;
    }

    public boolean download()
            throws TBNoNotFindException, DataValidateException, DataQueryException {
        var cdsTranH = new MysqlQuery(this);
        var cdsTranB = new MysqlQuery(this);

        var dataOut = dataOut();
        var headOut = dataOut.head();
        var tbNo = dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号为空，请重新进入单据！"));
        }
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        if (!"".equals(cdsTranH.getString("CashCode_"))) {
            var optional = EntityQuery.findOne(this, CashFlowEntity.class, cdsTranH.getString("CashCode_"));
            if (!optional.isEmpty())
                headOut.setValue("CashName_", optional.get().getName_());
        }
        headOut.copyValues(cdsTranH.current());
        if (!"".equals(cdsTranH.getString("AccCode_")))
            headOut.setValue("AccName_", FinanceTools.GetAccName(this, cdsTranH.getString("AccCode_")));

        // 给业务员、AppUser、UpdateUser赋值
        // 业务员
        String salesCode = cdsTranH.getString("SalesCode_");
        headOut.setValue("SellsName_", userList.getName(salesCode));
        // 登录人
        String appUser = headOut.getString("AppUser_");
        headOut.setValue("AppName", userList.getName(appUser));
        // 最后更新人
        String updateUser = headOut.getString("UpdateUser_");
        headOut.setValue("UpdateName", userList.getName(updateUser));
        // 设置明细项次中的文字信息，方便查看
        while (cdsTranB.fetch()) {
            String code = cdsTranB.getString("AccCode_");
            String objCode = cdsTranB.getString("ObjCode_");
            var phrBatch = EntityQuery.findBatch(this, AccountingObjEntity.class);
            var phrBatch2 = EntityQuery.findBatch(this, AccountingItemEntity.class);
            if (!Utils.isEmpty(code))
                cdsTranB.setValue("AccName_", FinanceTools.GetAccName(this, code));
            if (!Utils.isEmpty(objCode)) {
                if (objCode.startsWith("P"))
                    cdsTranB.setValue("ObjName_", phrBatch2.getOrDefault(AccountingItemEntity::getName_, objCode));
                else if (objCode.startsWith("O"))
                    cdsTranB.setValue("ObjName_", phrBatch.getOrDefault(AccountingObjEntity::getName_, objCode));
            }
            cdsTranB.setValue("DrCr_", cdsTranB.getBoolean("DrCr_") ? Lang.as("贷") : Lang.as("借"));
        }
        cdsTranB.first();
        dataOut.appendDataSet(cdsTranB);
        // 交易单身超连结
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("Subject1_", dataOut.getString("Subject_"));
            if (dataOut.getBoolean("ExistDetail_")) {
                dataOut.setValue("Subject_", dataOut.getString("Subject_")
                        + String.format(" (<a href='TFrmPaidAP.apDetail?tbNo=%s&it=%s'>明细</a>)",
                                dataOut.getString("TBNo_"), dataOut.getString("It_")));
            }
        }
        TBStatusEnum status = headOut.getEnum("Status_", TBStatusEnum.class);
        if ((status == TBStatusEnum.已送签) || (status == TBStatusEnum.已生效)) {
            // 检测此时是否已开启工作流
            ServiceSign svr = TradeServices.SvrMyWorkFlow.existWorkFlow.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isOk())
                dataOut().head().setValue("ExistWorkFlow_", svr.dataOut().head().getBoolean("ExistWorkFlow_"));
        }
        return true;
    }

    public boolean save() throws TBNoNotFindException, DataValidateException, SupNotFindException,
            WorkingException, ServiceExecuteException {
        try (Transaction tx = new Transaction(this)) {
            var cdsTranH = new MysqlQuery(this);
            var cdsTranB = new MysqlQuery(this);

            DataRow headIn = dataIn().head();
            DataValidateException.stopRun(Lang.as("调用错误，不能保存已生效的数据！"),
                    headIn.getBoolean("Final_") && headIn.getBoolean("OffsetStatus_"));

            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo)) {
                tbNo = BuildTBNo.CreateOfTB(this, TBType.AP);
            }

            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
            if (cdsTranH.eof()) {
                cdsTranH.append();
                if (headIn.hasValue("AppUser_"))
                    cdsTranH.setValue("AppUser_", headIn.getString("AppUser_"));
                else
                    cdsTranH.setValue("AppUser_", getUserCode());

                if (headIn.hasValue("AppDate_"))
                    cdsTranH.setValue("AppDate_", headIn.getDatetime("AppDate_"));
                else
                    cdsTranH.setValue("AppDate_", new Datetime());

                cdsTranH.setValue("Status_", TBStatusEnum.未生效);
                cdsTranH.setValue("Final_", false);
                if (headIn.hasValue("Source_")) {
                    cdsTranH.setValue("Source_", headIn.getString("Source_"));
                }
            } else {
                cdsTranH.edit();
                // 判断是否存在冲账明细，如有需删除冲账明细后才可变更收款单位
                if (!headIn.getString("ObjCode_").equals(cdsTranH.getString("ObjCode_"))) {
                    while (cdsTranB.fetch()) {
                        if (!Utils.isEmpty(cdsTranB.getString("SrcNo_")))
                            throw new DataValidateException(Lang.as("已存在冲账明细，不允许变更付款供应商，请先删除冲账明细后再修改收款客户"));
                    }
                }
            }
            cdsTranH.copyRecord(headIn, new String[]{"BankName_", "ObjCode_", "ObjName_", "OriAmount_",
                    "Remark_", "SalesCode_", "ManageNo_", "AccCode_"});

            cdsTranH.setValue("TBDate_",
                    headIn.hasValue("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
            cdsTranH.setValue("DueDate_",
                    headIn.hasValue("DueDate_") ? headIn.getFastDate("DueDate_") : new FastDate());

            if (headIn.hasValue("Offset_")) {
                cdsTranH.setValue("Offset_", headIn.getBoolean("Offset_"));
            } else {
                cdsTranH.setValue("Offset_", false);
            }
            if (headIn.hasValue("Subject_")) {
                String subject = headIn.getString("Subject_");
                EntityMany<PaidProjectEntity> subjectEntity = EntityMany.open(this, PaidProjectEntity.class,
                        (SqlWhere where) -> {
                            where.eq("Name_", subject);
                        });
                if (headIn.hasValue("isAppend")) {
                    if (subjectEntity.isPresent())
                        cdsTranH.setValue("Offset_", subjectEntity.get(0).getOffset_());
                }
                cdsTranH.setValue("Subject_", subject);
            }
            if (cdsTranH.getBoolean("Offset_") && headIn.hasValue("OffsetStatus_")) {
                cdsTranH.setValue("OffsetStatus_", headIn.getBoolean("OffsetStatus_"));
            } else {
                cdsTranH.setValue("OffsetStatus_", false);
            }
            cdsTranH.setValue("PayType_", headIn.getInt("PayType_"));

            if (headIn.hasValue("ABNo_")) {
                cdsTranH.setValue("ABNo_", headIn.getString("ABNo_"));
            }
            if (Utils.isEmpty(cdsTranH.getString("SalesCode_")))
                cdsTranH.setValue("SalesCode_", getUserCode());
            cdsTranH.setValue("ObjType_", 0);
            cdsTranH.setValue("Currency_", headIn.getString("Currency_"));
            cdsTranH.setValue("ExRate_", headIn.getDouble("ExRate_"));
            cdsTranH.setValue("Amount_", headIn.getDouble("Amount_"));
            cdsTranH.setValue("CorpNo_", getCorpNo());
            cdsTranH.setValue("TB_", TBType.AP.name());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            cdsTranH.setValue("SupAccountBank_", headIn.getString("SupAccountBank_"));
            cdsTranH.setValue("SupAccountNo_", headIn.getString("SupAccountNo_"));
            cdsTranH.setValue("SupPayeeName_", headIn.getString("SupPayeeName_"));
            cdsTranH.setValue("OriAmount_", headIn.getDouble("OriAmount_"));
            if (Utils.isEmpty(cdsTranH.getString("SupAccountBank_"))) {
                cdsTranH.setValue("SupAccountNo_", "");
            }
            cdsTranH.setValue("CashCode_", headIn.getString("CashCode_"));
            setBankInfo(cdsTranH);
            cdsTranH.post();

            // 先删除所有的明细资料
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                cdsTranB.delete();
            }
            // 限制单身新增不能超过 500 笔
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn().size() > 500);
            // 再添加所有的明细资料
            double oriAmount = 0d;
            dataIn().first();
            while (dataIn().fetch()) {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.copyRecord(dataIn().current(),
                        new String[] { "Subject_", "DANo_", "SrcNo_", "BankAccount_", "BankNo_",
                                "BankName_", "CPNo_", "ManageNo_" });
                if (cdsTranB.getString("Subject_").length() > 240) {
                    cdsTranB.setValue("Subject_", cdsTranB.getString("Subject_").substring(0, 240));
                }
                cdsTranB.setValue("Amount_", dataIn().getDouble("Amount_"));
                cdsTranB.setValue("BillAmount_", dataIn().getDouble("BillAmount_"));
                cdsTranB.setValue("CPIt_", dataIn().getInt("CPIt_"));
                cdsTranB.setValue("AccCode_", dataIn().getString("AccCode_"));
                cdsTranB.setValue("ObjCode_", dataIn().getString("ObjCode_"));
                cdsTranB.setValue("BillNumber_", dataIn().getString("BillNumber_"));
                if (dataIn().current().hasValue("DrCr_")) {
                    if (Lang.as("借").equals(dataIn().getString("DrCr_")))
                        cdsTranB.setValue("DrCr_", false);
                    else
                        cdsTranB.setValue("DrCr_", true);
                }
                if (dataIn().current().hasValue("SrcTB_")) {
                    cdsTranB.setValue("SrcTB_", dataIn().getString("SrcTB_"));
                }
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                if (dataIn().current().hasValue("PFNo_")) {
                    cdsTranB.setValue("PFNo_", dataIn().getString("PFNo_"));
                    cdsTranB.setValue("PFIt_", dataIn().getString("PFIt_"));
                }
                cdsTranB.post();

                oriAmount += cdsTranB.getDouble("Amount_");
            }
            cdsTranH.edit();
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                cdsTranH.setValue("Amount_", oriAmount);
                cdsTranH.setValue("OriAmount_", oriAmount);
            } else {
                cdsTranH.setValue("Amount_",
                        currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), oriAmount));
                cdsTranH.setValue("OriAmount_",
                        currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this),
                                oriAmount * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.post();

            QueueAPToThreePaymentImpl queue = null;
            if (Application.containsBean(QueueAPToThreePaymentImpl.class))
                queue = Application.getBean(QueueAPToThreePaymentImpl.class);
            if (BankInfoEntity.DealType.小象电子钱包.name().equals(cdsTranH.getString("BankName_")) && queue != null) {
                queue.append(this, tbNo, true);
            }
            // 返回数据
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            tx.commit();
            return true;
        }
    }

    public boolean searchTranb() {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();

            var tbs = new BuildQuery(this);
            tbs.byField("CorpNo_", this.getCorpNo());
            if (headIn.hasValue("TBNo_")) {
                tbs.byField("TBNo_", headIn.getString("TBNo_"));
            }
            if (headIn.hasValue("It")) {
                tbs.byField("It_", headIn.getString("It"));
            }
            tbs.add("select * from %s", "APCashB");
            tbs.openReadonly();
            dataOut().appendDataSet(tbs.dataSet());
            tx.commit();
            return true;
        }
    }

    private void openData(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataValidateException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s' ", "APCashH", this.getCorpNo(),
                escapeSqlText(tbNo));

        cdsTranH.open();
        if (cdsTranH.eof())
            throw new DataValidateException(Lang.as("错误的调用方法，找不到该单据信息！"));

        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s' order by It_ desc",
                "APCashB", this.getCorpNo(), escapeSqlText(tbNo));
        cdsTranB.open();
    }

    private static String escapeSqlText(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    public boolean tranBappend() throws WorkingException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            var dsH = new MysqlQuery(this);
            var dsB = new MysqlQuery(this);

            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
            }

            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo)) {
                this.setMessage(Lang.as("单据编号为空，请核查！"));
                return false;
            }

            openData(dsH, dsB, tbNo);

            double amount1 = headIn.getDouble("amount");
            double amount2 = dsH.getDouble("Amount_");
            int It = 0;
            if (!dsB.eof()) {
                dsB.first();
                It = dsB.getInt("It_");
            }
            ++It;

            dsB.append();
            dsB.setValue("CorpNo_", this.getCorpNo());
            dsB.setValue("TBNo_", tbNo);
            dsB.setValue("It_", It);
            dsB.setValue("Subject_", headIn.getString("subject"));
            dsB.setValue("Amount_", headIn.getDouble("amount"));
            dsB.setValue("UpdateKey_", Utils.newGuid());
            dsB.post();

            double oriAmount = amount2 + amount1;
            dsH.edit();
            // 货币转换菜单
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                dsH.setValue("Amount_", oriAmount);
                dsH.setValue("OriAmount_", oriAmount);
            } else {
                dsH.setValue("Amount_",
                        currencyRate.formatAmount(this, dsH.getString("Currency_"), oriAmount));
                dsH.setValue("OriAmount_",
                        currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this),
                                oriAmount * dsH.getDouble("ExRate_")));
            }
            dsH.post();
            tx.commit();
            return true;
        }
    }

}
