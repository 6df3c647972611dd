/*
 * Manages the cost of sales order lines in the OrdCost table, with every query scoped to the
 * caller's corp. The flow runs in four steps. SearchODToCost lists effective order lines that have
 * no cost row yet. AppendOrdCost turns the chosen lines into cost rows whose sale figures are
 * copied and whose costs start at zero. ModifyOrdCost later fills in the costs and works out the
 * derived figures again. The remaining read actions return costed lines, one cost row, or the
 * posted sales that shipped against an order. The read and write paths share openOrdCost, which
 * finds one cost row by order number and line.
 */
package site.diteng.common.manufacture.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.TranStatusService;

/**
 * Order cost of the manufacture module: one row a sales order line (table OrdCost) with its
 * material, labour and overhead cost beside the sale; and the status of the production daily
 * reports (OP, table ProDayH) after their sign-off.
 */
@Component
@Scope("prototype")
public class TAppODToTB extends TranStatusService {
    /**
     * Name of the cost table. The searches and openOrdCost format it into their SQL, so inside
     * this class a table rename touches only this constant.
     */
    public static final String Table = "OrdCost";

    /**
     * Fields that ModifyOrdCost copies from the request head when they are present. ProfitRate_
     * and ProfitAmount_ are listed here, but the recalculation that follows always overwrites
     * them, so values sent for them never reach the row.
     */
    private static final String[] CostFields = { "MatAmount_", "LabAmount_", "MakeAmount_", "CostAmount_",
            "CostUP_", "Num_", "SaleUP_", "SaleAmount_", "ProfitRate_", "ProfitAmount_", "Remark_" };

    /**
     * Order costs with their order, customer and part, filtered by PartCode_ (code, name or spec),
     * TBDate_From/TBDate_To (order date), CusCode_, DeptCode_, OrdNo_, ManageNo_, MaxRecord.
     */
    public boolean SearchOrdCost() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select oc.*,h.TBDate_,h.CusCode_,h.DeptCode_,h.ManageNo_,c.ShortName_ as CusName_,");
        query.add("p.Desc_,p.Spec_,p.Unit_");
        query.add("from %s oc", Table);
        // The inner join drops any cost row whose order head is not in OrdH. Customer and part use
        // left joins, so missing master data only blanks the names and spec.
        query.add("inner join %s h on h.CorpNo_=oc.CorpNo_ and h.TBNo_=oc.OrdNo_", "OrdH");
        query.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "CusInfo");
        query.add("left join %s p on p.CorpNo_=oc.CorpNo_ and p.Code_=oc.PartCode_", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("oc.CorpNo_", getCorpNo());
        // The corp filter always applies. The date range applies only when both bounds are given;
        // a single bound is ignored.
        if (headIn.hasValue("TBDate_From") && headIn.hasValue("TBDate_To"))
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("CusCode_"))
            where.eq("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("DeptCode_"))
            where.eq("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("OrdNo_"))
            where.eq("oc.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("ManageNo_"))
            where.like("h.ManageNo_", headIn.getString("ManageNo_"), SqlWhere.LinkOptionEnum.All);
        // The text is matched against the part code, description or spec. The three patterns are
        // joined with or() inside one AND() group, so any one of them can match while the other
        // filters still hold.
        if (headIn.hasValue("PartCode_")) {
            String text = headIn.getString("PartCode_");
            where.AND().like("oc.PartCode_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // Sorting by order number and then by line keeps the lines of one order together.
        query.add("order by oc.OrdNo_,oc.OrdIt_");
        // When MaxRecord is absent, no setMaximum call is made here.
        if (headIn.hasValue("MaxRecord"))
            query.setMaximum(headIn.getInt("MaxRecord"));
        query.openReadonly();
        // Appending the rows and then calling first() leaves the output cursor on row one for the
        // caller.
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }

    /**
     * Effective sales order lines that have no order cost yet, filtered by PartCode_, TBDate_From /
     * TBDate_To, CusCode_, TBNo_, It_, ManageNo_.
     */
    public boolean SearchODToCost() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select h.TBNo_,b.It_,h.TBDate_,h.CusCode_,h.ManageNo_,b.PartCode_,p.Desc_,p.Spec_,p.Unit_,");
        query.add("b.OriUP_,b.Num_,b.OriAmount_,b.Remark_");
        query.add("from %s h", "OrdH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        query.add("left join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        query.add("left join %s oc on oc.CorpNo_=b.CorpNo_ and oc.OrdNo_=b.TBNo_ and oc.OrdIt_=b.It_", Table);
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", getCorpNo()).eq("h.Status_", 1).isNull("oc.OrdNo_", true);
        if (headIn.hasValue("TBDate_From") && headIn.hasValue("TBDate_To"))
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("CusCode_"))
            where.eq("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("TBNo_"))
            where.eq("h.TBNo_", headIn.getString("TBNo_"));
        // It_ is compared as an int, unlike the string key that openOrdCost receives.
        if (headIn.hasValue("It_"))
            where.eq("b.It_", headIn.getInt("It_"));
        if (headIn.hasValue("ManageNo_"))
            where.like("h.ManageNo_", headIn.getString("ManageNo_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("PartCode_")) {
            String text = headIn.getString("PartCode_");
            where.AND().like("b.PartCode_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // Sorting by order date, then number and line, lists the oldest orders first.
        query.add("order by h.TBDate_,h.TBNo_,b.It_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }

    /**
     * Order cost of one order line (OrdNo_, OrdIt_) in the head of dataOut.
     */
    public boolean DownloadOrdCost() {
        DataRow headIn = dataIn().head();
        // This lookup is read-only. A missing OrdNo_ or OrdIt_ is not rejected here; it simply
        // finds no row and takes the failure branch below.
        MysqlQuery query = openOrdCost(headIn.getString("OrdNo_"), headIn.getString("OrdIt_"), true);
        if (query.eof())
            return fail(String.format(Lang.as("订单 %s-%s 的成本记录不存在"), headIn.getString("OrdNo_"),
                    headIn.getString("OrdIt_")));
        // Every column of the cost row is copied into the output head; the output body stays
        // empty.
        dataOut().head().copyValues(query.current());
        return true;
    }

    /**
     * Changes the cost and sale figures of one order line (OrdNo_, OrdIt_); the cost unit price,
     * sale amount and profit are worked out again when they were left empty.
     */
    public boolean ModifyOrdCost() {
        DataRow headIn = dataIn().head();
        String ordNo = headIn.getString("OrdNo_");
        String ordIt = headIn.getString("OrdIt_");
        // Both key parts are required, and the method returns before any query when either one is
        // empty.
        if (Utils.isEmpty(ordNo) || Utils.isEmpty(ordIt))
            return fail(Lang.as("订单编号与单序不允许为空"));
        // The query is opened editable because edit() and post() follow.
        MysqlQuery query = openOrdCost(ordNo, ordIt, false);
        if (query.eof())
            return fail(String.format(Lang.as("订单 %s-%s 的成本记录不存在"), ordNo, ordIt));
        query.edit();
        // Only fields present in the head change. An absent field keeps its stored value, while a
        // field sent as zero triggers the matching recalculation below.
        for (String field : CostFields) {
            if (headIn.exists(field))
                query.setValue(field, headIn.getValue(field));
        }
        // Worked example: MatAmount_ 100, LabAmount_ 50 and MakeAmount_ 30 with CostAmount_ 0 give
        // a cost of 180. Num_ 12 then gives CostUP_ 15, and SaleUP_ 20 with SaleAmount_ 0 gives a
        // sale of 240. The profit is 60 and the rate is 60 / 240 * 100 = 25.
        double costAmount = query.getDouble("CostAmount_");
        if (costAmount == 0) {
            costAmount = Utils.roundTo(query.getDouble("MatAmount_") + query.getDouble("LabAmount_")
                    + query.getDouble("MakeAmount_"), -2);
            query.setValue("CostAmount_", costAmount);
        }
        double num = query.getDouble("Num_");
        // Testing num != 0 prevents a division by zero; with a zero quantity, CostUP_ stays 0.
        if (query.getDouble("CostUP_") == 0 && num != 0)
            query.setValue("CostUP_", Utils.roundTo(costAmount / num, -4));
        double saleAmount = query.getDouble("SaleAmount_");
        if (saleAmount == 0) {
            saleAmount = Utils.roundTo(query.getDouble("SaleUP_") * num, -2);
            query.setValue("SaleAmount_", saleAmount);
        }
        // Profit is recomputed on every call from the final cost and sale amounts.
        double profit = Utils.roundTo(saleAmount - costAmount, -2);
        query.setValue("ProfitAmount_", profit);
        // A zero sale amount stores a rate of 0 rather than dividing by zero.
        query.setValue("ProfitRate_", saleAmount != 0 ? Utils.roundTo(profit / saleAmount * 100, -2) : 0d);
        query.setValue("UpdateUser_", getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
        return true;
    }

    /**
     * Adds an order cost for each given order line (TBNo_, It_, PartCode_, OriUP_, Num_, OriAmount_,
     * Remark_), the sale taken from the order and the costs left at zero; a line that has one
     * already is refused.
     */
    public boolean AppendOrdCost() {
        DataSet dataIn = dataIn();
        // An input with no rows is refused before the transaction starts.
        if (dataIn.eof())
            return fail(Lang.as("没有要导入的订单"));
        // All rows are written inside one transaction, and commit is reached only after the last
        // row has been posted.
        try (Transaction tx = new Transaction(this)) {
            dataIn.first();
            while (dataIn.fetch()) {
                String ordNo = dataIn.getString("TBNo_");
                String ordIt = dataIn.getString("It_");
                MysqlQuery query = openOrdCost(ordNo, ordIt, false);
                // A line that already has a cost returns fail from inside the try block, so
                // tx.commit is not reached for this batch.
                if (!query.eof())
                    return fail(String.format(Lang.as("订单 %s-%s 已有成本记录，不允许重复导入"), ordNo, ordIt));
                query.append();
                query.setValue("CorpNo_", getCorpNo());
                query.setValue("OrdNo_", ordNo);
                // The lookup above used It_ as a string, while the row stores it through getInt.
                query.setValue("OrdIt_", dataIn.getInt("It_"));
                query.setValue("PartCode_", dataIn.getString("PartCode_"));
                query.setValue("Num_", dataIn.getDouble("Num_"));
                query.setValue("SaleUP_", dataIn.getDouble("OriUP_"));
                query.setValue("SaleAmount_", dataIn.getDouble("OriAmount_"));
                query.setValue("MatAmount_", 0d);
                query.setValue("LabAmount_", 0d);
                query.setValue("MakeAmount_", 0d);
                query.setValue("CostAmount_", 0d);
                query.setValue("CostUP_", 0d);
                query.setValue("StdAmount_", 0d);
                // With every cost at zero, the whole sale counts as profit. For example,
                // OriAmount_ 500 gives a profit of 500 and a rate of 100; a zero sale gives 0 for
                // both.
                query.setValue("ProfitAmount_", dataIn.getDouble("OriAmount_"));
                query.setValue("ProfitRate_", dataIn.getDouble("OriAmount_") != 0 ? 100d : 0d);
                query.setValue("Remark_", dataIn.getString("Remark_"));
                query.setValue("AppUser_", getUserCode());
                query.setValue("AppDate_", new Datetime());
                query.setValue("UpdateUser_", getUserCode());
                query.setValue("UpdateDate_", new Datetime());
                query.post();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Status of a production daily report (ProDayH) after its sign-off.
     */
    public boolean update_status() {
        // Hands the daily report head table to the inherited status update, passing the boolean
        // through unchanged.
        return updateStatus("ProDayH", false);
    }

    /**
     * Selects one cost row by corp, order number and line. Lookups open it read-only, while
     * ModifyOrdCost and AppendOrdCost open it editable so they can call edit or append on the
     * returned query.
     */
    private MysqlQuery openOrdCost(String ordNo, String ordIt, boolean readonly) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", Table);
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("OrdNo_", ordNo).eq("OrdIt_", ordIt);
        where.build();
        if (readonly)
            query.openReadonly();
        else
            query.open();
        return query;
    }

    /** The posted sales lines (TranB1B) shipped against the order OrdNo_, with ODNum_ the ordered quantity. */
    public boolean getDetailOut() {
        String ordNo = dataIn().head().getString("OrdNo_");
        // An empty order number is refused before any query runs.
        if (Utils.isEmpty(ordNo))
            return fail(Lang.as("订单号不允许为空！"));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Num_,b.OriUP_,b.OriAmount_,b.Remark_,");
        query.add("h.ManageNo_,o.Num_ as ODNum_ from %s b", "TranB1B");
        query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        // Because this is a left join, a sales line whose order line is missing still appears,
        // with ODNum_ left null.
        query.add("left join %s o on o.CorpNo_=b.CorpNo_ and o.TBNo_=b.OrdNo_ and o.It_=b.OrdIt_", "OrdB");
        // Only lines whose sales head has Status_ 1 are listed, sorted by sales number and then
        // line.
        query.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.OrdNo_", ordNo).eq("h.Status_", 1).build();
        query.add("order by b.TBNo_,b.It_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }
}
