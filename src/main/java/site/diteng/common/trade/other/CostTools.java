package site.diteng.common.trade.other;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.cost.entity.StockCostAdjustEntity;
import site.diteng.common.trade.entity.ProjectCostEntity;

/**
 * Helpers of the trade and production cost: supply prices, planned cost shares and the monthly
 * trade cost total of a part.
 */
public class CostTools {
    /** price list kinds kept in PartSupplyH.TB_ */
    public static final String SupplyPrice = "CD";
    public static final String OutsourcePrice = "CB";
    public static final String PiecePrice = "CE";

    /** document types of the moving cost, in the posting order of CostDetailSort */
    private static final List<TBType> CostTypes = List.of(TBType.AB, TBType.BG, TBType.AE, TBType.AO, TBType.AL,
            TBType.AH, TBType.BC, TBType.BE, TBType.AG, TBType.AI, TBType.BO, TBType.BR, TBType.AD, TBType.AM,
            TBType.BA, TBType.BI);

    /** returned documents whose cost differs from their own amount */
    private static final List<String> ReturnTypes = List.of(TBType.BG.name(), TBType.AG.name(), TBType.AI.name());

    /**
     * Document types of the cost tables, for the search option lists.
     */
    public static Map<String, String> tbMap() {
        Map<String, String> items = new LinkedHashMap<>();
        items.put("", Lang.as("所有类别"));
        for (TBType tb : CostTypes)
            items.put(tb.name(), tb.title());
        return items;
    }

    /**
     * The supplier's effective supply price of a part (fields TaxRate_, OriUP_), empty when none.
     */
    public static DataSet getCDPrice(IHandle handle, String supCode, String partCode) {
        return openPrice(handle, SupplyPrice, supCode, partCode, null);
    }

    /**
     * The outsourcing supplier's effective processing price of a part (fields TaxRate_, OriUP_).
     */
    public static DataSet getCBPrice(IHandle handle, String supCode, String partCode) {
        return openPrice(handle, OutsourcePrice, supCode, partCode, null);
    }

    /**
     * The effective piece-rate price of a part at a process (fields TaxRate_, OriUP_).
     */
    public static DataSet getCEPrice(IHandle handle, String partCode, String procCode) {
        return openPrice(handle, PiecePrice, null, partCode, procCode);
    }

    private static DataSet openPrice(IHandle handle, String tb, String supCode, String partCode, String procCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBNo_,h.TBDate_,h.SupCode_,h.TaxRate_,b.PartCode_,b.OriUP_ from %s h", "PartSupplyH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PartSupplyB");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", tb).eq("h.Status_", 1).eq("b.PartCode_", partCode);
        if (supCode != null)
            where.eq("h.SupCode_", supCode);
        if (procCode != null)
            where.eq("b.ProcCode_", procCode);
        where.build();
        query.add("order by h.TBDate_ desc,h.TBNo_ desc");
        query.setMaximum(1);
        query.openReadonly();
        return query;
    }

    /**
     * Unit prices of work, charge and other cost for a part unit price, from the planned cost shares
     * of the month (keys workOriUP, chargeOriUP, otherOriUP); empty when the month has no plan.
     */
    public static Map<String, Double> getProjectOriUP(IHandle handle, double inup, String ym, int pointUP) {
        Map<String, Double> items = new HashMap<>();
        EntityOne<ProjectCostEntity> entity = EntityOne.open(handle, ProjectCostEntity.class, ym);
        if (entity.isEmpty())
            return items;
        DataSet item = entity.dataSet();
        items.put("workOriUP", Utils.roundTo(item.getDouble("work_ratio_") * inup, pointUP));
        items.put("chargeOriUP", Utils.roundTo(item.getDouble("charge_ratio_") * inup, pointUP));
        items.put("otherOriUP", Utils.roundTo(item.getDouble("other_ratio_") * inup, pointUP));
        return items;
    }

    /**
     * Rebuilds the part's row of t_stock_cost_total for the month: opening balance (last shift-cost
     * row before the month, else the opening cost record), quantities and amounts a document type,
     * closing balance (last shift-cost row of the month). The month's cost adjustment of the part and
     * warehouse (t_stock_cost_adjust) is the adjustment amount, added to the closing amount. A new row
     * is not yet turned into a voucher (to_acc_ 0).
     */
    public static void calPartCostTotal(IHandle handle, String ym, String partCode, String cwCode) {
        Datetime bof = new Datetime(ym).toMonthBof();
        Datetime eof = new Datetime(ym).toMonthEof();

        // 期初
        double initStock = 0;
        double initAmount = 0;
        double initInup = 0;
        MysqlQuery before = new MysqlQuery(handle);
        before.add("select cost_amount_,cost_stock_,costup_ from %s", "t_shift_cost");
        SqlWhere whereBefore = before.addWhere();
        whereBefore.eq("corp_no_", handle.getCorpNo()).eq("part_code_", partCode).lt("tb_date_", bof);
        whereBefore.build();
        before.add("order by UID_ desc");
        before.setMaximum(1);
        before.openReadonly();
        if (!before.eof()) {
            initStock = before.getDouble("cost_stock_");
            initAmount = before.getDouble("cost_amount_");
            initInup = before.getDouble("costup_");
        } else {
            MysqlQuery init = openInitCost(handle, partCode);
            if (!init.eof() && !init.getDatetime("tb_date_").after(eof)) {
                initStock = init.getDouble("stock_");
                initAmount = init.getDouble("amount_");
                initInup = Utils.roundTo(init.getDouble("costup_"), -4);
            }
        }

        // 本月异动
        MysqlQuery shift = new MysqlQuery(handle);
        shift.add("select tb_,num_,inup_,amount_,cost_amount_,cost_stock_,costup_ from %s", "t_shift_cost");
        SqlWhere whereShift = shift.addWhere();
        whereShift.eq("corp_no_", handle.getCorpNo()).eq("part_code_", partCode).between("tb_date_", bof, eof);
        whereShift.build();
        shift.add("order by UID_");
        shift.openReadonly();
        Map<String, double[]> sums = new HashMap<>();
        double stock = initStock;
        double amount = initAmount;
        double inup = initInup;
        while (shift.fetch()) {
            String tb = shift.getString("tb_");
            double[] sum = sums.computeIfAbsent(tb, key -> new double[3]);
            double lineNum = shift.getDouble("num_");
            sum[0] += lineNum;
            if (ReturnTypes.contains(tb)) {
                sum[1] += lineNum * shift.getDouble("inup_");
                sum[2] += shift.getDouble("amount_");
            } else {
                sum[1] += shift.getDouble("amount_");
            }
            stock = shift.getDouble("cost_stock_");
            amount = shift.getDouble("cost_amount_");
            inup = shift.getDouble("costup_");
        }

        MysqlQuery total = new MysqlQuery(handle);
        StringBuilder fields = new StringBuilder(
                "UID_,corp_no_,ym_,part_code_,cw_code_,init_stock_,init_inup_,init_amount_,stock_,inup_,amount_,adjust_amount_");
        for (TBType type : CostTypes) {
            String tb = type.name();
            fields.append(",num_").append(tb).append("_,amount_").append(tb).append("_");
            if (ReturnTypes.contains(tb))
                fields.append(",cost_amount_").append(tb).append("_");
        }
        total.add("select " + fields + " from %s", "t_stock_cost_total");
        SqlWhere whereTotal = total.addWhere();
        whereTotal.eq("corp_no_", handle.getCorpNo()).eq("ym_", ym).eq("part_code_", partCode);
        whereTotal.build();
        total.open();
        if (total.eof()) {
            total.append();
            total.setValue("corp_no_", handle.getCorpNo());
            total.setValue("ym_", ym);
            total.setValue("part_code_", partCode);
            total.setValue("cw_code_", cwCode);
            total.setValue("adjust_amount_", 0d);
            total.setValue("to_acc_", 0);
        } else {
            total.edit();
        }
        EntityOne<StockCostAdjustEntity> adjustOne = EntityOne.open(handle, StockCostAdjustEntity.class, ym, partCode,
                cwCode);
        double adjust = adjustOne.isPresent() ? num(adjustOne.get().getAmount_()) : 0;
        total.setValue("adjust_amount_", adjust);
        total.setValue("init_stock_", Utils.roundTo(initStock, -4));
        total.setValue("init_amount_", Utils.roundTo(initAmount, -2));
        total.setValue("init_inup_", initInup);
        for (TBType type : CostTypes) {
            String tb = type.name();
            double[] sum = sums.getOrDefault(tb, new double[3]);
            total.setValue("num_" + tb + "_", Utils.roundTo(sum[0], -4));
            total.setValue("amount_" + tb + "_", Utils.roundTo(sum[1], -2));
            if (ReturnTypes.contains(tb))
                total.setValue("cost_amount_" + tb + "_", Utils.roundTo(sum[2], -2));
        }
        double endAmount = Utils.roundTo(amount + adjust, -2);
        total.setValue("stock_", Utils.roundTo(stock, -4));
        total.setValue("amount_", endAmount);
        total.setValue("inup_", stock != 0 ? Utils.roundTo(endAmount / stock, -4) : inup);
        total.post();
    }

    /**
     * Parts whose trade cost total of the month is to be rebuilt: those moved in the month and those
     * with an opening balance.
     */
    public static List<String> getCostParts(IHandle handle, String ym) {
        Datetime eof = new Datetime(ym).toMonthEof();
        Set<String> parts = new LinkedHashSet<>();
        MysqlQuery shift = new MysqlQuery(handle);
        shift.add("select distinct part_code_ from %s", "t_shift_cost");
        SqlWhere where = shift.addWhere();
        where.eq("corp_no_", handle.getCorpNo()).lte("tb_date_", eof);
        where.build();
        shift.openReadonly();
        while (shift.fetch())
            parts.add(shift.getString("part_code_"));
        MysqlQuery init = new MysqlQuery(handle);
        init.add("select part_code_ from %s", "t_init_cost");
        SqlWhere whereInit = init.addWhere();
        whereInit.eq("corp_no_", handle.getCorpNo()).lte("tb_date_", eof);
        whereInit.build();
        init.openReadonly();
        while (init.fetch())
            parts.add(init.getString("part_code_"));
        return new ArrayList<>(parts);
    }

    /**
     * The part's opening cost record (t_init_cost): tb_date_, stock_, amount_ and its unit cost costup_
     * (part, work, charge and other unit prices added up); eof when it has none.
     */
    public static MysqlQuery openInitCost(IHandle handle, String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select tb_date_,stock_,amount_,");
        query.add("part_oriup_+work_oriup_+charge_oriup_+other_oriup_ as costup_ from %s", "t_init_cost");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo()).eq("part_code_", partCode);
        where.build();
        query.setMaximum(1);
        query.openReadonly();
        return query;
    }

    /**
     * The number of an entity getter, whether it is a primitive or a boxed value (null gives 0).
     */
    public static double num(Object value) {
        if (value instanceof Number number)
            return number.doubleValue();
        return 0;
    }
}
