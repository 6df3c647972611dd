package com.sytenix.ap.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;

@Component
@Scope("prototype")
@LastModified(main = "陈明", name = "陈明", date = "2024-04-29")
public class TAppTranAP extends CustomService {

    @Autowired
    public CurrencyRate currencyRate;
    @Autowired
    private UserList userList;

    public boolean getDetailAP() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        String purNo = headIn.getString("PurNo_");
        DataValidateException.stopRun(Lang.as("采购单号不允许为空！"), Utils.isEmpty(purNo));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBNo_,h.TBDate_,h.BankName_,h.Remark_,b.Amount_,b.Subject_");
        ds.add("from %s b", "APCashB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "APCashH");
        ds.addWhere().eq("b.CorpNo_", this.getCorpNo())
                .eq("b.DANo_", purNo)
                .eq("h.Status_", TBStatusEnum.已生效)
                .build();
        ds.openReadonly();
        this.dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 在已核对的采购收货单中,找出采购单号下的采购入库单明细
     *
     * @throws DataValidateException
     */
    public boolean getDetailIn() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String purNo = headIn.getString("PurNo_");
        DataValidateException.stopRun(Lang.as("采购单号不允许为空！"), Utils.isEmpty(purNo));
        BuildQuery f = new BuildQuery(this);
        f.byField("t.CorpNo_", this.getCorpNo());
        f.byField("t.PurNo_", purNo);
        // Only lines flagged Final_ from receipts of type AB are listed, each joined to its order
        // line through PurIt_.
        f.byField("t.Final_", true);
        f.add("select t.TBNo_,t.It_,t.Desc_,t.Spec_,t.PartCode_,t.Num_,t.Unit_,t.OriUP_,t.OriAmount_,ph.ManageNo_,");
        f.add("pb.Num_ as DANum_,t.Remark_");
        f.add("from %s t", "TranA2B");
        f.add("inner join %s d on t.CorpNo_=d.CorpNo_ and t.TBNo_=d.TBNo_ and d.TB_='%s'", "TranA2H", TBType.AB.name());
        f.add("inner join %s pb on t.CorpNo_=pb.CorpNo_ and t.PurNo_=pb.TBNo_ and t.PurIt_=pb.It_",
                "PurB");
        f.add("inner join %s ph on pb.CorpNo_=ph.CorpNo_ and ph.TBNo_=pb.TBNo_",
                "PurH");
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    public boolean getDetailDA() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // The number checked here is the purchase order number and must not be empty.
        DataValidateException.stopRun(Lang.as("采购单号不允许为空！"), Utils.isEmpty(tbNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Num_,b.OriUP_,b.OriAmount_,b.InNum_,(b.Num_-b.InNum_) as NotFNum,");
        // With no payment rows, ifnull makes the paid amount 0, so the unpaid amount equals the
        // order total. Example: total 1000, paid 300 gives 700.
        ds.add("ifnull(s.Amount_,0) as PayAmount_,h.TOriAmount_,(h.TOriAmount_-ifnull(s.Amount_,0)) as NotPayAmount_");
        ds.add("from %s h", "PurH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
        // Payments are summed per order before the join, so each order line row carries the same
        // paid total. There is no status filter on these payment lines.
        ds.add("left join (select sum(Amount_) as Amount_,CorpNo_,DANo_ from %s group by CorpNo_,DANo_)s",
                "APCashB");
        ds.add("on s.CorpNo_=h.CorpNo_ and s.DANo_=h.TBNo_");
        ds.addWhere().eq("h.CorpNo_", this.getCorpNo()).eq("h.TBNo_", tbNo).build();
        ds.add("order by b.It_");
        ds.openReadonly();
        this.dataOut().appendDataSet(ds);
        return true;
    }

    public boolean createAP()
            throws DataValidateException, TBNoNotFindException, SupNotFindException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun(Lang.as("供应商代码不允许为空！"), Utils.isEmpty(supCode));
        DataSet dataIn = this.dataIn();
        try (Transaction tx = new Transaction(this)) {
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.AP);
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
            cdsTranH.append();
            cdsTranH.setValue("TBDate_", new FastDate()); //单据日期;
            cdsTranH.setValue("DueDate_", new FastDate()); //到期日期;
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("TB_", TBType.AP.name());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("AppUser_", this.getUserCode());
            cdsTranH.setValue("SalesCode_", this.getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            cdsTranH.setValue("CostCorpNo_", "");
            cdsTranH.setValue("Status_", TBStatusEnum.未生效);
            cdsTranH.setValue("ObjType_", 0);
            cdsTranH.setValue("Subject_", Lang.as("商品采购"));
            cdsTranH.setValue("ObjCode_", supCode);
            cdsTranH.setValue("Offset_", true);
            cdsTranH.setValue("Final_", false);
            //取供应商详情
            SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode));
            cdsTranH.setValue("ObjName_", supInfo.getShortName_());
            cdsTranH.setValue("SupAccountNo_", supInfo.getSupAccountNo_());
            cdsTranH.setValue("SupAccountBank_", supInfo.getSupAccountBank_());
            //币别、汇率
            double exRate = EntityQuery.findOne(this, CurrencyHeadEntity.class, supInfo.getCurrency_())
                    .map(ent -> ent.getNewRate_()).orElse(1.0);
            cdsTranH.setValue("Currency_", supInfo.getCurrency_());
            cdsTranH.setValue("ExRate_", exRate);
            //银行信息
            String bankName = getDefaultBank();
            cdsTranH.setValue("BankName_", bankName);
            cdsTranH.setValue("OriAmount_", 0); //原币金额;
            cdsTranH.setValue("Amount_", 0); //本币金额;
            // The header is posted with zero amounts before any line exists. It is edited with the
            // real totals only after all lines are written.
            cdsTranH.post();

            double oriAmount = 0;
            while (dataIn.fetch()) {
                //付款比例
                double payType = Utils.strToDoubleDef(dataIn.getString("PayType_"), 1.0);
                if ((payType > 1) || (payType <= 0)) {
                    payType = 1;
                }
                double daAmount = dataIn.getDouble("DAAmount_");
                double notPayAmount = dataIn.getDouble("Amount_");
                double amount = notPayAmount;
                // The payment ratio applies only while nothing has been paid on the order, i.e.
                // the order total equals the open amount. Otherwise the whole remaining balance is
                // paid. Example: DAAmount_ 1000, Amount_ 1000, ratio 0.3 gives 300; DAAmount_
                // 1000, Amount_ 700 gives 700.
                if (daAmount == notPayAmount) {
                    amount = notPayAmount * payType;
                }
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                // Lines are numbered from the record number after append, so It_ runs 1, 2, 3… in
                // input order.
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.setValue("DANo_", dataIn.getString("TBNo_")); //单据编号
                cdsTranB.setValue("Subject_", Lang.as("采购订单冲账") + dataIn.getString("TBNo_")); //单据主题
                cdsTranB.setValue("Amount_", amount); //付款金额
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                cdsTranB.post();

                // The header total is the running sum of the posted line amounts.
                oriAmount += cdsTranB.getDouble("Amount_");
            }

            cdsTranH.edit();
            // Without the currency-rate menu, both header amounts are the plain sum of the lines.
            // With it, Amount_ is formatted in the supplier's currency, and OriAmount_ is the sum
            // times ExRate_, formatted in the default currency. Example: lines 100 at rate 7 give
            // Amount_ 100 and OriAmount_ 700.
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                cdsTranH.setValue("Amount_", oriAmount); //本币金额;
                cdsTranH.setValue("OriAmount_", oriAmount); //原币金额;
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), oriAmount));
                cdsTranH.setValue("OriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this),
                        oriAmount * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.post();

            //单据抬头
            this.dataOut().head().copyValues(cdsTranH.current());

            //单据明细
            this.dataOut().appendDataSet(cdsTranB);
            tx.commit();
        }
        return true;
    }

    /**
     * 根据单号,获取 AP付款单凭证数据
     *
     * @throws ServiceExecuteException
     * @throws DataValidateException
     */
    public boolean getVoucherData() throws DataValidateException, ServiceExecuteException {
        String tbNo = this.dataIn().head().getString("TBNo_");
        DataValidateException.stopRun(Lang.as("付款单号不允许为空！"), Utils.isEmpty(tbNo));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.TBNo_,h.ObjCode_,h.TBDate_,h.OriAmount_,s.ShortName_,s.SupAccountNo_,s.Mobile_,s.Tel1_,");
        cdsTmp.add("h.AppUser_ from %s h", "APCashH");
        cdsTmp.add("inner join %s s on h.CorpNo_=s.CorpNo_ and h.ObjCode_=s.Code_",
                "supinfo");
        cdsTmp.addWhere().eq("h.CorpNo_", this.getCorpNo()).eq("h.TBNo_", tbNo).build();
        cdsTmp.openReadonly();
        // The head takes its fields from the first row of the header query.
        this.dataOut().head().copyValues(cdsTmp.current());
        this.dataOut().head().setValue("AppUser_", userList.getName(cdsTmp.getString("AppUser_")));

        cdsTmp.clear();
        cdsTmp.add("select pb.DANo_,pb.Amount_,b.It_,b.Desc_,b.Spec_,b.Num_,b.OriUP_,b.OriAmount_,h.TOriAmount_,");
        cdsTmp.add("b.Remark_ as RemarkB,h.ManageNo_ from %s pb", "APCashB");
        cdsTmp.add("inner join %s b on pb.CorpNo_=b.CorpNo_ and pb.DANo_=b.TBNo_",
                "PurB");
        cdsTmp.add("inner join %s h on b.CorpNo_=h.CorpNo_ and h.TBNo_=b.TBNo_",
                "PurH");
        cdsTmp.addWhere().eq("pb.CorpNo_", this.getCorpNo()).eq("pb.TBNo_", tbNo).build();
        // Ordering by payment line keeps the rows of one purchase order together, so DANo_ changes
        // only at order boundaries.
        cdsTmp.add("order by pb.It_,b.TBNo_,b.It_");
        cdsTmp.openReadonly();
        String daNo = "";
        while (cdsTmp.fetch()) {
            if (!"".equals(daNo) && !daNo.equals(cdsTmp.getString("DANo_"))) {
                this.dataOut().setValue("Remark_", getDAInfo(cdsTmp.current(), tbNo));
            }
            // The first row's order summary becomes the head remark.
            if (cdsTmp.recNo() == 1) {
                this.dataOut().head().setValue("Remark_", getDAInfo(cdsTmp.current(), tbNo));
            }
            this.dataOut().append().copyRecord(cdsTmp.current());
            daNo = cdsTmp.getString("DANo_");
        }
        return true;
    }

    private String getDAInfo(DataRow record, String tbNo) {
        String daNo = record.getString("DANo_");
        double payType = record.getDouble("ManageNo_");
        double amount = record.getDouble("Amount_");
        double oriAmount = record.getDouble("TOriAmount_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select TBNo_ from %s", "APCashB");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("DANo_", daNo).build();
        ds.openReadonly();
        boolean firstPay = true;
        while (ds.fetch()) {
            // It counts as a first payment only when every payment line for this order belongs to
            // the current document. Any other document makes it a final payment.
            if (!ds.getString("TBNo_").equals(tbNo)) {
                firstPay = false;
                break;
            }
        }
        String result = String.format(Lang.as("采购单号：%s　采购金额：%s　预付方式：%s　本次付款：%s　支付阶段：%s"),
                daNo,
                Utils.formatFloat("#.##", oriAmount),
                (payType == 0) ? Lang.as("0预付") : Utils.formatFloat("#.##", Utils.roundTo(payType * 100, -2)) + "%",
                Utils.formatFloat("#.##", amount),
                firstPay ? Lang.as("首付款") : Lang.as("尾款"));
        return result;
    }

    private String getDefaultBank() throws WorkingException, DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Name_ from %s", "scmbank");
        ds.add("where CorpNo_='%s' and IsDefault_=1", this.getCorpNo());
        ds.openReadonly();
        // No row with IsDefault_=1 stops the caller with a message to set a default bank.
        if (ds.eof()) {
            throw new DataValidateException(Lang.as("请先到银行资料设置中设置默认银行！"));
        }
        return ds.getString("Name_");
    }

    /**
     * 计算各供应商类型下所有供应商指定条件下的各涉及科目金额总和
     */
    private void GetObjTypesumAmount(String objType, String ymFrom, String ymTo, String currency, boolean hideHistory,
            Variant day) {
        BuildQuery f = new BuildQuery(this);
        MysqlQuery cdsInit = new MysqlQuery(this);
        MysqlQuery cdsEnd = new MysqlQuery(this);
        MysqlQuery cdsJanuary = new MysqlQuery(this);
        String newObjType = "";
        f.byField("si.CorpNo_", this.getCorpNo());
        if (dataIn().head().exists("Disable_")) {
            f.byField("si.Disable_", dataIn().head().getBoolean("Disable_"));
        }
        if (Utils.pos("*", objType) == 0) {
            newObjType = objType + "*";
        }
        f.byField("si.ObjType_", newObjType);
        f.add(
                "select sum(ifnull(a.AddAmount_,0)) as AddAmount_,sum(ifnull(a.BackAmount_,0)) as BackAmount_,");
        f.add(
                "sum(ifnull(a.ActualAmount_,0)) as ActualAmount_,sum(ifnull(a.AdjAmount_,0)) as AdjAmount_,");
        f.add(
                "sum(ifnull(a.TaxAmount_,0)) as TaxAmount_,sum(ifnull(a.BillAmount_,0)) as BillAmount_");
        f.add("from %s si", "supinfo");
        // The left join keeps suppliers with no AP amounts, and ifnull turns their sums into 0.
        f.add(
                "left join (select CorpNo_,ObjCode_,Remark_,");
        f.add(
                "sum(AddAmount_) as AddAmount_,sum(BackAmount_) as BackAmount_,sum(ActualAmount_) as ActualAmount_,");
        f.add("sum(AdjAmount_) as AdjAmount_,sum(TaxAmount_) as TaxAmount_,sum(BillAmount_) as BillAmount_");
        f.add("from %s ", "ARAPamount");
        if (!"".equals(currency)) {
            f.add(
                    "where CorpNo_='%s' and TB_='AP' and YM_ between %s and %s and Currency_='%s' ", getCorpNo(),
                    ymFrom, ymTo, currency);
        } else {
            f.add(
                    "where CorpNo_='%s' and TB_='AP' and YM_ between %s and %s ", getCorpNo(), ymFrom, ymTo);
        }
        if (hideHistory) {
            f.add(
                    "and YM_>=%s",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).inc(Datetime.DateType.Month, 1)
                            .getYearMonth());
        }
        f.add(
                "group by ObjCode_) a");
        f.add(
                "on a.CorpNo_='%s' and si.CorpNo_=a.CorpNo_ and si.Code_=a.ObjCode_ ", this.getCorpNo());
        MysqlQuery ds = f.open();

        // 期初与期末合计
        OpenInitAndEndSum(objType, cdsInit, ymFrom, currency, hideHistory, day);
        OpenInitAndEndSum(objType, cdsEnd, ymTo, currency, false, day);
        // 一月份期初合计
        OpenInitAndEndDetail(objType, cdsJanuary, new FastDate().format("yyyy01"), currency, hideHistory, day);
        // 返回结果
        dataOut().setValue("JanuaryAmount_", cdsJanuary.getDouble("InitAmount_"));
        dataOut().setValue("InitAmount_", cdsInit.getDouble("InitAmount_"));
        dataOut().setValue("AddAmount_", ds.getDouble("AddAmount_"));
        dataOut().setValue("BackAmount_", ds.getDouble("BackAmount_"));
        dataOut().setValue("AdjAmount_", ds.getDouble("AdjAmount_"));
        dataOut().setValue("ActualAmount_", ds.getDouble("ActualAmount_"));
        dataOut().setValue("BillAmount_", ds.getDouble("BillAmount_"));
        dataOut().setValue("TaxAmount_", ds.getDouble("TaxAmount_"));
        dataOut().setValue("EndAmount_", cdsEnd.getDouble("EndAmount_"));
    }

    /**
     * 期初 期末 详情
     */
    private void OpenInitAndEndDetail(String objType, MysqlQuery ds, String ym, String currency, boolean hideHistory,
            Variant day) {
        ds.add("select ci.ObjType_,sum(aa.InitAmount_) as InitAmount_,sum(aa.EndAmount_) as EndAmount_ from %s aa",
                "ARAPamount");
        ds.add("inner join %s ci on aa.CorpNo_=ci.CorpNo_ and aa.ObjCode_=ci.Code_", "supinfo", ym);
        ds.add("where aa.CorpNo_='%s' and aa.TB_='AP'", this.getCorpNo());
        if (hideHistory) {
            ds.add(
                    "and aa.YM_='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).inc(Datetime.DateType.Month, 1)
                            .getYearMonth());
        } else {
            ds.add("and aa.YM_='%s'", ym);
        }
        if (!"".equals(currency)) {
            // The supplier-type prefix filter is applied here only when a currency is given.
            ds.add("and aa.Currency_='%s' and ci.ObjType_ like '%s%%'", currency, objType);
        }
        ds.open();
    }

    /**
     * 期初 期末
     */
    private void OpenInitAndEndSum(String objType, MysqlQuery ds, String ym, String currency, boolean hideHistory,
            Variant day) {
        ds.add("select ci.ObjType_,sum(aa.InitAmount_) as InitAmount_,sum(aa.EndAmount_) as EndAmount_ from %s aa",
                "ARAPamount");
        ds.add("inner join %s ci on aa.CorpNo_=ci.CorpNo_ and aa.ObjCode_=ci.Code_", "supinfo", ym);
        ds.add("where aa.CorpNo_='%s'", this.getCorpNo());
        if (hideHistory) {
            ds.add(
                    "and aa.YM_=%s",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).inc(Datetime.DateType.Month, 1)
                            .getYearMonth());
        } else {
            ds.add("and aa.YM_=%s", ym);
        }
        // '%s%%' makes this a prefix match on the supplier type, applied whatever the currency.
        ds.add("and aa.TB_='AP' and ci.ObjType_ like '%s%%'", objType);
        if (!"".equals(currency)) {
            ds.add("and aa.Currency_='%s'", currency);
        }
        ds.open();
    }
}
