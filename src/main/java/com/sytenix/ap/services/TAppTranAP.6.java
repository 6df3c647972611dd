package com.sytenix.ap.services;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import com.sytenix.ar.entity.PaidProjectEntity;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.crm.entity.ObjectTypeEntity;
import site.diteng.common.sign.PdmServices;

@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-29")
public class TAppTranAP extends CustomService {

    // 摘要资料下载
    public boolean paidDownload() throws DataException {
        BuildQuery query = new BuildQuery(this);
        DataRow headIn = this.dataIn().head();
        query.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("Code_"))
            query.byField("Code_", headIn.getString("Code_"));
        if (headIn.hasValue("EnableAR_"))
            query.byField("EnableAR_", headIn.getBoolean("EnableAR_"));
        if (headIn.hasValue("EnableAP_"))
            query.byField("EnableAP_", headIn.getBoolean("EnableAP_"));
        if (headIn.hasValue("searchText_"))
            query.byLink(new String[]{"Code_", "Name_", "EnableAR_", "EnableAP_", "Group_", "System_", "Remark_"},
                    headIn.getString("searchText_"));

        query.add("Select * from %s ", "paidproject");
        query.setOrderText("order by It_");
        MysqlQuery ds = query.open();
        // Defaults are seeded only when nothing came back and no code or text search was given, so
        // an empty search result does not create rows. The EnableAR_ and EnableAP_ filters do not
        // count as a search here.
        boolean hasSearch = headIn.hasValue("Code_") || headIn.hasValue("searchText_");
        if (ds.eof() && !hasSearch) {
            appendDefaultPaid(ds, Lang.as("商品采购"), false, true);
            appendDefaultPaid(ds, Lang.as("商品销售"), true, false);
            appendDefaultPaid(ds, Lang.as("商品退货"), true, true);
            appendDefaultPaid(ds, Lang.as("期初开帐"), true, true);
            appendDefaultPaid(ds, Lang.as("余额调整"), true, true);
            appendDefaultPaid(ds, Lang.as("应收登记"), true, false);
            appendDefaultPaid(ds, Lang.as("应收调整"), true, false);
            appendDefaultPaid(ds, Lang.as("应付登记"), false, true);
            appendDefaultPaid(ds, Lang.as("应付调整"), false, true);

            OurInfoList outInfoList = SpringBean.get(OurInfoList.class);
            // A company with no info entry is treated as OBM. Only FPL gets the two waybill
            // entries.
            Original original = outInfoList.get(this.getCorpNo()).map(OurInfoEntity::getOriginal_)
                    .orElse(Original.OBM);
            if (original == Original.FPL) {
                appendDefaultPaid(ds, Lang.as("运单付款"), false, true);
                appendDefaultPaid(ds, Lang.as("运单收款"), true, false);
            }
        }
        // Appending moved the cursor, so the dataset is rewound before it is copied out.
        ds.first();
        while (ds.fetch()) {
            // EnableAR_ takes precedence. When both flags are requested, only AR entries are
            // returned.
            if (headIn.getBoolean("EnableAR_")) {
                if (ds.getBoolean("EnableAR_")) {
                    dataOut().append();
                    dataOut().copyRecord(ds.current(), new String[]{});
                }
            } else if (headIn.getBoolean("EnableAP_")) {
                if (ds.getBoolean("EnableAP_")) {
                    dataOut().append();
                    dataOut().copyRecord(ds.current(), new String[]{});
                }
            } else {
                dataOut().append();
                dataOut().copyRecord(ds.current(), new String[]{});
            }
        }
        return true;
    }

    private void appendDefaultPaid(MysqlQuery ds, String name, boolean AR, boolean AP) throws DataException {
        ds.append();
        ds.setValue("CorpNo_", this.getCorpNo());
        // Every seeded entry gets It_ 1, so ordering among them is left to the database.
        ds.setValue("It_", 1);
        // Each seeded entry also creates a matching object type record through GetObjCode.
        ds.setValue("Code_", this.GetObjCode(name));
        ds.setValue("Name_", name);
        ds.setValue("System_", true);
        ds.setValue("EnableAR_", AR);
        ds.setValue("EnableAP_", AP);
        ds.setValue("Group_", Lang.as("系统内置"));
        ds.setValue("Remark_", "");
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("AppUser_", this.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
    }

    //新增摘要
    public boolean paidAppend() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            String name = dataIn().head().getString("Name_");
            DataRow headIn = dataIn().head();
            // 设为默认时，先取消同类摘要的默认标记
            boolean isDef = headIn.getBoolean("IsDefault_");
            if (isDef) {
                SqlWhere where = SqlWhere.create(this, PaidProjectEntity.class);
                if (headIn.getBoolean("AR_"))
                    where.eq("EnableAR_", true);
                if (headIn.getBoolean("AP_"))
                    where.eq("EnableAP_", true);
                EntityMany
                        .open(this, PaidProjectEntity.class, where.build())
                        .updateAll(item -> item.setIsDefault_(false));
            }
            MysqlQuery cdsTmp = new MysqlQuery(this);
            int it = headIn.getInt("It_");
            // An It_ of 0 or a missing It_ means the next number is assigned. ifnull makes an
            // empty table give 0, so the first entry gets 1. For example, a current maximum of 7
            // gives 8.
            if (it == 0) {
                cdsTmp.add(
                        "select (ifnull(max(It_),0)) as It_ from %s where CorpNo_=N'%s'", "paidproject", this.getCorpNo());
                cdsTmp.open();
                if (!cdsTmp.eof()) {
                    it = cdsTmp.getInt("It_") + 1;
                } else {
                    it = 1;
                }
            }
            // The duplicate check matches on Name_ alone and runs before GetObjCode, so a rejected
            // name never creates an object type record.
            EntityOne<PaidProjectEntity> entity = EntityOne.open(this, PaidProjectEntity.class,
                    (SqlWhere where) -> {
                where.eq("Name_", name); // 这里使用Name_查询
            });
            if (entity.isPresent()) {
                throw new DataValidateException(
                        String.format(Lang.as("摘要 %s 已经存在，不允许重复建立！"), name));
            }
            String code = this.GetObjCode(name);
            // The value is copied into a final local so the insert lambda can capture it.
            int recNo = it;
            entity.orElseInsert(item -> {
                item.setCorpNo_(this.getCorpNo());
                item.setIt_(recNo);
                item.setCode_(code);
                item.setName_(name);
                item.setSystem_(false);
                item.setEnableAR_(headIn.getBoolean("AR_"));
                item.setEnableAP_(headIn.getBoolean("AP_"));
                item.setGroup_(headIn.getString("Group_"));
                item.setRemark_(headIn.getString("Remark_"));
                // 设置默认
                item.setIsDefault_(isDef);
                item.setOffset_(headIn.getBoolean("Offset_"));
                item.onInsertPost(this);
            });
            dataOut().head().setValue("Code_", code);
            tx.commit();
            return true;
        }
    }

    /**
     * The code comes from the head-out of the object type service. A failed call throws instead of
     * returning an empty code.
     */
    private String GetObjCode(String Name) throws ServiceExecuteException {
        DataRow headIn = DataRow.of(new Object[]{
                "PCode_", "1004", "Name_", Name, "Remark_", Lang.as("(自动建立)"),
                "IgnoreError",
                true});
        return PdmServices.TAppObjType.Append.callLocal(this, headIn).getHeadOutElseThrow().getString("Code_");
    }

    //修改往来摘要资料
    public boolean paidModify() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            // 设为默认时，先取消同类摘要的默认标记
            boolean isDef = headIn.getBoolean("IsDefault_");
            // This runs before the lookup by code. A missing code then throws, and the transaction
            // is left uncommitted.
            if (isDef) {
                SqlWhere where = SqlWhere.create(this, PaidProjectEntity.class);
                if (headIn.getBoolean("EnableAR_"))
                    where.eq("EnableAR_", true);
                if (headIn.getBoolean("EnableAP_"))
                    where.eq("EnableAP_", true);
                EntityMany
                        .open(this, PaidProjectEntity.class, where.build())
                        .updateAll(item -> item.setIsDefault_(false));
            }
            String code = headIn.getString("Code_");
            EntityOne<PaidProjectEntity> entity = EntityOne.open(this,
                    PaidProjectEntity.class, code);
            if (entity.isEmpty()) {
                throw new DataValidateException(
                        String.format(Lang.as("摘要 %s 不存在，无法执行修改动作！"), code));
            }
            entity.update(item -> {
                item.setIt_(headIn.getInt("It_"));
                item.setName_(headIn.getString("Name_"));
                item.setGroup_(headIn.getString("Group_"));
                item.setRemark_(headIn.getString("Remark_"));
                // Fields absent from the input keep their stored values. Offset_ and IsDefault_
                // are always overwritten, and an absent value gives false.
                if (headIn.exists("EnableAR_")) {
                    item.setEnableAR_(headIn.getBoolean("EnableAR_"));
                }
                if (headIn.exists("EnableAP_")) {
                    item.setEnableAP_(headIn.getBoolean("EnableAP_"));
                }
                if (headIn.exists("System_")) {
                    item.setSystem_(headIn.getBoolean("System_"));
                }
                // 设置默认
                item.setIsDefault_(isDef);
                item.setOffset_(headIn.getBoolean("Offset_"));
            });
            // 验证名称是否重复
            EntityMany<PaidProjectEntity> entityMany = EntityMany.open(this,
                    PaidProjectEntity.class,
                    (SqlWhere where) -> {
                        where.eq("Name_", headIn.getString("Name_"));
                        // The count is taken after the update, so a size above 1 means another
                        // entry on the same side already has this name.
                        if (headIn.hasValue("EnableAP_")) {
                            where.eq("EnableAP_", true);
                        } else {
                            where.eq("EnableAR_", true);
                        }
                    });
            DataValidateException.stopRun(Lang.as("该摘要已存在，请重新修改！"), entityMany.size() > 1);
            // 修改往来摘要同时修改往来对象类别中的名称
            EntityOne<ObjectTypeEntity> entityObj = EntityOne.open(this,
                    ObjectTypeEntity.class, code).isEmptyThrow(() -> new DataValidateException(
                    String.format(
                            Lang.as("摘要 %s 对应的往来对象类别不存在，无法执行修改动作！"),
                            code)));
            entityObj.update(item -> {
                item.setName_(headIn.getString("Name_"));
            });
            tx.commit();
            return true;
        }
    }

    //删除摘要
    public boolean paidDelete() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            String code = dataIn().head().getString("Code_");
            BuildQuery query = new BuildQuery(this);
            query.byField("CorpNo_", this.getCorpNo());
            query.byField("Code_", code);
            query.add("select * from %s", "paidproject");
            MysqlQuery ds = query.open();
            if (!ds.eof()) {
                // The row is deleted before the object type is checked. If the object type is
                // missing, the throw comes before commit.
                ds.delete();
                // 删除往来摘要同时删除往来对象类别中的代码
                EntityOne<ObjectTypeEntity> entityObj = EntityOne.open(this,
                        ObjectTypeEntity.class, code).isEmptyThrow(() -> new DataValidateException(
                        String.format(
                                Lang.as("摘要 %s 对应的往来对象类别不存在，无法执行删除动作！"), code)));
                entityObj.delete();
                tx.commit();
                return true;
            } else {
                // Returning false with a message leaves the transaction uncommitted.
                this.setMessage(Lang.as("未找到此摘要，请检查！"));
                return false;
            }
        }
    }

    // 获取应收/应付对账明细 getHeadOut()资料
    public boolean getARAPDetail() {
        String tb = dataIn().head().getString("TB_");
        // Any TB_ other than AR is treated as AP.
        if (tb.equals(TBType.AR.name())) {
            this.getARAPAmount();
            this.getARAPDetailA(TBType.AR.name(), true);
        } else {
            this.getARAPAmount();
            this.getARAPDetailA(TBType.AP.name(), true);
        }
        return true;
    }

    // 获取应收/应付银行资金明细
    public boolean getBankDetail() {
        // Bank totals go into the head. AR rows are appended before AP rows.
        this.getBankAmount();
        this.getARAPDetailA(TBType.AR.name(), false);
        this.getARAPDetailA(TBType.AP.name(), false);
        return true;
    }

    // 取得对账客户期初、期内、期末金额
    public boolean getARAPAmount() {
        BuildQuery query = new BuildQuery(this);
        query.byField("CorpNo_", this.getCorpNo());
        query.byField("ObjCode_", dataIn().head().getString("ObjCode_"));
        // YM_ is optional. Without it, every month matches and only the first row is copied into
        // the head.
        if (dataIn().head().exists("YM_")) {
            query.byField("YM_", dataIn().head().getInt("YM_"));
        }
        query.add("select * from %s", "ARAPamount");
        MysqlQuery ds = query.open();
        if (!ds.eof()) {
            dataOut().head().copyValues(ds.current());
        }
        return true;
    }

    // 取得银行资金金额
    public boolean getBankAmount() {
        DataRow headIn = dataIn().head();
        BuildQuery query = new BuildQuery(this);
        query.byField("CorpNo_", this.getCorpNo());
        // The BankName input is matched against the BankCode_ column.
        query.byField("BankCode_", headIn.getString("BankName"));
        if (headIn.hasValue("YM_")) {
            query.byField("YM_", headIn.getInt("YM_"));
        }
        query.add("select * from %s", "BankAmount");
        MysqlQuery ds = query.open();
        if (!ds.eof()) {
            dataOut().head().copyValues(ds.current());
        }
        return true;
    }

    //获取应收应付银行资金面细
    private void getARAPDetailA(String tb, boolean flag) {
        BuildQuery query = new BuildQuery(this);
        DataRow headIn = dataIn().head();
        query.byField("CorpNo_", this.getCorpNo());
        query.byField("TB_", tb);
        query.byField("Final_", true);
        // A flag of true limits the detail to entries marked Offset_. Bank detail passes false to
        // get all finalised entries.
        if (flag) {
            query.byField("Offset_", true);
        }
        query.byField("ObjCode_", headIn.getString("ObjCode_"));
        if (headIn.hasValue("TBDate_From")) {
            // Only TBDate_From is checked. TBDate_To is read as given.
            query.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("BankName")) {
            query.byField("BankName_", headIn.getString("BankName"));
        }
        String Table_ARAP;
        if (tb.equals(TBType.AR.name())) {
            Table_ARAP = "ARCashH";
        } else {
            Table_ARAP = "APCashH";
        }
        query.add("select * from %s", Table_ARAP);
        query.setOrderText("order by TBDate_");
        MysqlQuery ds = query.open();
        ds.first();
        while (ds.fetch()) {
            dataOut().append();
            if (tb.equals(TBType.AR.name())) {
                dataOut().setValue("TB_", Lang.as("实收"));
                // A bank query relabels the rows as income or expense instead of received or paid.
                if (headIn.hasValue("BankName")) {
                    dataOut().setValue("TB_", Lang.as("收入"));
                }
            } else {
                dataOut().setValue("TB_", Lang.as("实付"));
                if (headIn.hasValue("BankName")) {
                    dataOut().setValue("TB_", Lang.as("支出"));
                }
            }
            dataOut().copyRecord(ds.current(),
                    new String[]{"TBNo_", "TBDate_", "Subject_", "AppUser_", "AppDate_", "UpdateUser_", "UpdateDate_",
                            "Remark_", "ObjCode_", "ObjName_"});
            // Amount_ takes the original-currency amount, not a converted one.
            dataOut().setValue("Amount_", ds.getDouble("OriAmount_"));
            dataOut().post();
        }
    }

    //获取应收/应付余额表数据
    public boolean getAPInfo() throws DataValidateException {
        // Both month bounds are required before the balances are built.
        DataValidateException.stopRun(Lang.as("未收到需要查找的起始年月！"), !dataIn().head().hasValue("YMFrom_"));
        DataValidateException.stopRun(Lang.as("未收到需要查找的截止年月！"), !dataIn().head().hasValue("YMTo_"));
        this.getAPInfoByYMFromTo(); // 填入应收/应付余额数据
        boolean noTrade = dataIn().head().getBoolean("IsNoTrade_");
        boolean notZero = dataIn().head().getBoolean("IsEndAmount_");
        dataOut().first();
        while (dataOut().fetch()) {
            // 无交易且各金额均为零，或期末为零时删除
            if (noTrade && dataOut().getDouble("InitAmount_") == 0 && dataOut().getDouble("AddAmount_") == 0
                    && dataOut().getDouble("BackAmount_") == 0 && dataOut().getDouble("ActualAmount_") == 0
                    && dataOut().getDouble("AdjAmount_") == 0 && dataOut().getDouble("EndAmount_") == 0
                    || notZero && dataOut().getDouble("EndAmount_") == 0) {
                dataOut().delete();
            }
        }
        // Sorting is always descending. Any Sort value other than the two named ones sorts by
        // EndAmount_.
        if (dataIn().head().hasValue("Sort")) {
            if ("InitAmount".equals(dataIn().head().getString("Sort"))) {
                dataOut().setSort(new String[]{"InitAmount_ DESC"});
            } else if ("AddAmount".equals(dataIn().head().getString("Sort"))) {
                dataOut().setSort(new String[]{"AddAmount_ DESC"});
            } else {
                dataOut().setSort(new String[]{"EndAmount_ DESC"});
            }
        }
        return true;
    }

}
