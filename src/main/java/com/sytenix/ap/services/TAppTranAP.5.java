package com.sytenix.ap.services;

import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;
import com.sytenix.ap.queue.QueueAPToThreePaymentImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.cash.entity.ArBillEntity;
import site.diteng.common.cash.entity.BankInfoEntity;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.TradeServices;

@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-29")
public class TAppTranAP extends CustomService {

    @Autowired
    private UserList userList;

    private void updateCP(String tbNo, int it, TBStatusEnum status, String apNo, double billAmount) throws DataException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "cpbillb");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        ds.open();
        if (ds.eof()) {
            throw new DataValidateException(String.format(Lang.as("应付对账单 %s 不存在"), tbNo));
        }
        if (ds.locate("It_", it)) {
            ds.edit();
            if (status == TBStatusEnum.已生效) {
                ds.setValue("BillAmount_", ds.getDouble("Amount_"));
            } else if (TBType.AP.name().equals(ds.getString("SrcTB_"))) {
                MysqlQuery dsAP = new MysqlQuery(this);
                dsAP.add("select RemainAmount_,Amount_ from %s", "APCashH");
                dsAP.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), ds.getString("SrcNo_"));
                dsAP.open();
                ds.setValue("BillAmount_", dsAP.getDouble("RemainAmount_") - dsAP.getDouble("Amount_"));
            } else {
                ds.setValue("BillAmount_", 0);
            }
            ds.setValue("APStatus_", (status == TBStatusEnum.已生效 ? CPBillBEntity.APStatusEnum.已冲账 : CPBillBEntity.APStatusEnum.待冲账));
            ds.setValue("APNo_", apNo);
            ds.post();
        }
        double totalBill = ds.records().stream().mapToDouble(item -> item.getDouble("BillAmount_")).sum();

        ds.clear();
        ds.add("select * from %s", "cpbillh");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        ds.open();
        if (ds.eof()) {
            throw new DataValidateException(String.format(Lang.as("应付对账单 %s 不存在"), tbNo));
        }
        ds.edit();
        ds.setValue("BillAmount_", totalBill);
        ds.post();
    }

    // 作废单据
    private void UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException, WorkingException, ServiceExecuteException, SupNotFindException {
        DataRow headIn = this.dataIn().head();
        boolean isAsync = headIn.getBoolean("isAsync");

        PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
        DataValidateException.stopRun(Lang.as("您没有付款单作废权限，不允许作废！"), !ps.isRecycle() && !isAsync);

        // 打开付款单信息
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许作废！"), billTypeEnum == ToBillTypeEnum.抛转中 && !isAsync);

        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废)
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        if (cdsTranH.getBoolean("Final_"))
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));

        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已作废);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 释放代垫冲账单申请标识
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String billNumber = cdsTranB.getString("BillNumber_");
            if (!Utils.isEmpty(billNumber)) {
                EntityOne<ArBillEntity> arbillOne = EntityOne.open(this, ArBillEntity.class, billNumber);
                if (!arbillOne.isEmpty()) {
                    arbillOne.update(item -> {
                        item.setProcess_mode_(ArBillEntity.ProcesaModeEnum.未处理);
                        item.setEndorsee_("");
                        item.setProcess_amount_(0D);
                        item.setAcc_no_("");
                    });
                }
            }
        }
        QueueAPToThreePaymentImpl queue = null;
        if (Application.containsBean(QueueAPToThreePaymentImpl.class))
            queue = Application.getBean(QueueAPToThreePaymentImpl.class);
        if (BankInfoEntity.DealType.小象电子钱包.name().equals(cdsTranH.getString("BankName_")) && queue != null) {
            queue.append(this, tbNo, false);
        }

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的付款单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    public boolean updateLock() throws DataValidateException {
        DataRow head = this.dataIn().head();
        boolean status = head.getBoolean("Status_");

        DataValidateException.stopRun(Lang.as("公司别不允许为空！"), !head.hasValue("CorpNo_"));

        BatchScript bs = new BatchScript(this);
        while (this.dataIn().fetch()) {
            bs.add("update %s set lock_=%s where CorpNo_='%s' and TBNo_='%s'", "APCashH", status,
                    sqlLiteral(head.getString("CorpNo_")), sqlLiteral(dataIn().getString("TBNo_")));
            bs.addSemicolon();
        }
        bs.exec();
        return true;
    }

    private static String sqlLiteral(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    public boolean Search() throws ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("ah.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("ah.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("ObjCode_"))
            f.byField("ah.ObjCode_", headIn.getString("ObjCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("ah.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("BankName_"))
            f.byField("ah.BankName_", headIn.getString("BankName_"));
        if (headIn.hasValue("AppUser_"))
            f.byField("ah.AppUser_", headIn.getString("AppUser_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        if (headIn.hasValue("Remark_"))
            f.byLink(new String[]{"ah.Remark_", "ah.ManageNo_"}, headIn.getString("Remark_"));
        if (headIn.hasValue("OffsetStatus_")) {
            f.byField("ah.OffsetStatus_", headIn.getBoolean("OffsetStatus_"));
            f.byParam("ah.BillNo_='' or ah.BillNo_ is null");
        }
        DataCell isOffsetWork = headIn.bind("isOffsetWork");
        if (isOffsetWork.hasValue() && isOffsetWork.getBoolean())
            f.byField("ah.Offset_", isOffsetWork.getBoolean());
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2)
                f.byField("ah.Status_", headIn.getInt("Status_"));
            else if (headIn.getInt("Status_") == -2)
                f.byParam(String.format("ah.Status_<>%d", TBStatusEnum.已作废.ordinal()));
        }
        if (headIn.hasValue("OriAmount_From") && headIn.hasValue("OriAmount_To"))
            f.byBetween("ah.OriAmount_", headIn.getDouble("OriAmount_From"), headIn.getDouble("OriAmount_To"));
        if (headIn.hasValue("SuperSearchText_"))
            f.byLink(new String[]{"ah.ObjCode_", "ah.ObjName_"}, headIn.getString("SuperSearchText_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"ah.Remark_", "ah.Subject_", "ah.SupAccountBank_", "ah.TBNo_", "ah.BankName_"}, headIn.getString("SearchText_"));

        // 按单身管理编号筛选付款单
        if (headIn.hasValue("manage_no_")) {
            SqlText sqlText = new SqlText("exists(select UID_ from %s b", "APCashB");
            sqlText.add("where b.CorpNo_='%s' and b.TBNo_=ah.TBNo_ and b.ManageNo_ like '%%%s%%')", this.getCorpNo(),
                    sqlLiteral(headIn.getString("manage_no_")));
            f.byParam(sqlText.text());
        }

        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay))
            f.byParam(String.format("ah.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        f.add("select * from %s ah", "APCashH");
        f.setOrderText("order By ah.TBNo_,ah.TBDate_");
        MysqlQuery cdsTmp = f.open();
        // 显示申请人、更新人及业务员姓名
        while (cdsTmp.fetch()) {
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName", userList.getName(appUser));

            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName", userList.getName(updateUser));

            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName", userList.getName(salesCode));
            cdsTmp.setValue("Name_", userList.getName(salesCode));
            if (cdsTmp.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(this,
                        DataRow.of("TBNo_", cdsTmp.getString("TBNo_"), "data", "")).getHeadOutElseThrow().getString("result");
                cdsTmp.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }

        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * 下载科目期初余额
     */
    public boolean Download_AccAmount() {
        DataRow headIn = this.dataIn().head();
        String ym = (new FastDate()).format("yyyyMM");
        String lastMonth = (new FastDate()).inc(Datetime.DateType.Month, -1).getYearMonth();
        //是否存在，不存在做期初数据
        BatchScript bs = new BatchScript(this);
        bs.add("insert into %s(CorpNo_,YM_,ParentCode_,AccCode_,InitAmount_,DrAmount_,", "AC_Amount2");
        bs.add("CrAmount_,ProfitAmount_,EndAmount_,UpdateUser_,UpdateDate_,UpdateKey_)");

        bs.add("select AA.CorpNo_,'%s',AA.ParentCode_,AA.AccCode_,AA.EndAmount_,0,0,0,", ym);
        bs.add("AA.EndAmount_,'%s',getdate(),newid() from %s AA", this.getUserCode(), "AC_Amount2");
        bs.add("inner join %s AC on AA.CorpNo_=AC.CorpNo_ and AA.AccCode_=AC.Code_", "AccType2");
        bs.add("and AA.CorpNo_='%s' and AA.YM_='%s' and AA.EndAmount_<>0 and not exists(", this.getCorpNo(), lastMonth);
        bs.add("select AccCode_ from %s where CorpNo_=N'%s' and YM_='%s' and AccCode_=AA.AccCode_)", "AC_Amount2", this.getCorpNo(), ym);
        bs.exec();

        String rootCode = AccBaseFactory.get(this).ACC_2100_ROOT();
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("aa.CorpNo_", this.getCorpNo());
        f1.byField("aa.ParentCode_", rootCode);
        f1.byField("sc.Disable_", false);
        f1.byField("aa.YM_", ym);
        // 有检索文字时不按供应商类型过滤
        boolean hasSearchText = !"".equals(headIn.getString("SearchText_").trim());
        if (!hasSearchText) {
            if (headIn.hasValue("ObjType_"))
                f1.byField("sc.ObjType_", headIn.getString("ObjType_"));
        }
        if (headIn.hasValue("SearchText_"))
            f1.byLink(new String[]{"sc.Code_", "sc.ShortName_", "sc.Name_", "sc.PYCode_", "sc.Tel1_", "sc.Remark_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("MaxRecord_"))
            f1.setMaximum(headIn.getInt("MaxRecord_"));
        f1.add("select aa.AccCode_,at2.Name_ as AccName,aa.InitAmount_,");
        f1.add("aa.DrAmount_,aa.CrAmount_,aa.ProfitAmount_,aa.EndAmount_,sc.*");
        f1.add("from %s sc ", "supinfo");
        f1.add("inner join %s aa on sc.CorpNo_=aa.CorpNo_ and sc.AccCode_=aa.AccCode_ ", "AC_Amount2");
        f1.add("inner join %s at2 on aa.CorpNo_=at2.CorpNo_ and aa.AccCode_=at2.Code_ ", "AccType2");
        f1.setOrderText("order By sc.Code_");
        MysqlQuery cdsAmount = f1.open();

        double initAmount = 0, drAmount = 0, crAmount = 0, endAmount = 0;
        dataOut().fields().add("IsType_");
        // 先输出供应商类型行及其汇总金额
        if (!hasSearchText) {
            if (headIn.exists("ObjType_")) {
                PdmTools.getObjTypeList(this, dataOut(), headIn.getString("ObjType_"), "ShortName_");
                dataOut().first();
                while (dataOut().fetch()) {
                    this.GetObjTypeAmount(dataOut().getString("Code_"));
                    initAmount += dataOut().getDouble("InitAmount_");
                    drAmount += dataOut().getDouble("DrAmount_");
                    crAmount += dataOut().getDouble("CrAmount_");
                    endAmount += dataOut().getDouble("EndAmount_");
                }
            }
        }

        cdsAmount.first();
        while (cdsAmount.fetch()) {
            this.dataOut().append().current().copyValues(cdsAmount.current());
            initAmount += cdsAmount.getDouble("InitAmount_");
            drAmount += cdsAmount.getDouble("DrAmount_");
            crAmount += cdsAmount.getDouble("CrAmount_");
            endAmount += cdsAmount.getDouble("EndAmount_");

        }

        if (this.dataIn().head().getBoolean("IsShow_")) {
            BuildQuery f2 = new BuildQuery(this);
            f2.byField("sc.CorpNo_", this.getCorpNo());
            f2.byField("sc.Disable_", false);
            if (headIn.hasValue("ObjType_"))
                f2.byField("sc.ObjType_", headIn.getString("ObjType_"));
            if (headIn.hasValue("SearchText_"))
                f2.byLink(new String[]{"sc.Code_", "sc.ShortName_", "sc.Name_", "sc.PYCode_", "sc.Tel1_", "sc.Remark_"}, headIn.getString("SearchText_"));
            if (headIn.hasValue("MaxRecord_"))
                f2.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
            f2.add("select at2.Name_ as AccName,sc.*");
            f2.add("from %s sc ", "supinfo");
            f2.add("inner join %s at2 on sc.CorpNo_=at2.CorpNo_ and sc.AccCode_=at2.Code_", "AccType2");
            f2.add("and not exists(select AccCode_ from %s ", "AC_Amount2");
            f2.add("where CorpNo_='%s' and YM_=N'%s' and sc.AccCode_=AccCode_ and ParentCode_=N'%s') ", this.getCorpNo(), ym, rootCode);
            MysqlQuery cdsTmp = f2.open();

            cdsTmp.first();
            while (cdsTmp.fetch()) {
                this.dataOut().append().current().copyValues(cdsTmp.current());
                this.dataOut().setValue("InitAmount_", 0);
                this.dataOut().setValue("DrAmount_", 0);
                this.dataOut().setValue("CrAmount_", 0);
                this.dataOut().setValue("EndAmount_", 0);
            }
        }
        // 期初可修改时给出提示
        if (TAppACLockedSet.GetCostWarningk(this, new Datetime().getYearMonth())) {
            this.dataOut().head().setValue("toAccWarn_", true);
        }
        this.dataOut().append();
        this.dataOut().setValue("AccCode_", Lang.as("合计"));
        this.dataOut().setValue("InitAmount_", initAmount);
        this.dataOut().setValue("DrAmount_", drAmount);
        this.dataOut().setValue("CrAmount_", crAmount);
        this.dataOut().setValue("EndAmount_", endAmount);
        this.dataOut().post();
        return true;
    }

    // 汇总某一供应商类型在2100科目下的本月金额，写入当前输出行
    private void GetObjTypeAmount(String objType) {
        BuildQuery f = new BuildQuery(this);
        f.byField("aa.CorpNo_", this.getCorpNo());
        f.byField("aa.ParentCode_", 2100);
        f.byField("sc.Disable_", false);
        f.byField("aa.YM_", (new FastDate()).format("yyyyMM"));
        // ObjType_如果没有带*号则补上，如01自动变01*
        if (Utils.pos("*", objType) == 0) {
            objType += "*";
        }
        f.byField("sc.ObjType_", objType);
        f.add("select sum(aa.InitAmount_) as InitAmount,sum(aa.DrAmount_) as DrAmount,");
        f.add("sum(aa.CrAmount_) as CrAmount,sum(aa.EndAmount_) as EndAmount");
        f.add("from %s sc ", "supinfo");
        f.add("inner join %s aa on sc.CorpNo_=aa.CorpNo_ and sc.AccCode_=aa.AccCode_ ", "AC_Amount2");
        MysqlQuery cdsAmount = f.open();
        if (!cdsAmount.eof()) {
            this.dataOut().setValue("InitAmount_", cdsAmount.getDouble("InitAmount"));
            this.dataOut().setValue("DrAmount_", cdsAmount.getDouble("DrAmount"));
            this.dataOut().setValue("CrAmount_", cdsAmount.getDouble("CrAmount"));
            this.dataOut().setValue("EndAmount_", cdsAmount.getDouble("EndAmount"));
        }
    }

}
