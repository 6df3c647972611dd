/*
 * Builds a month's consignment statement from AB, BG, BC and AG documents. getSendSaleAmount
 * collects the corp's parts with their opening stock and, for a customer, narrows them to parts it
 * has bought. It then walks each document kind from moves through lines, adding up stock movement
 * and the chosen party's quantities, and appends a totals row. getConsignmentDetail reuses moves
 * and lines to list one part's documents with that party.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

/**
 * The consignment statement of a month: for a customer (CusCode_), what was sold to it (BC less AG);
 * for a supplier (SupCode_), what it delivered (AB less BG) and what of its parts was sold. Each part
 * (of the brand Brand_ unless "*") with its opening stock (StockNum), the closing stock, the quantity
 * and amount due; the last row (PartCode_ "合计：") holds the totals. getConsignmentDetail lists the
 * documents of one part behind that figure.
 */
@Component
@Scope("prototype")
public class TAppConsignment extends CustomService {
    /**
     * These figures are zeroed in every part row and summed into the totals row; OutUP2_ is left
     * out, so the totals row has no unit price.
     */
    private static final String[] FIGURES = { "Init_", "OutNum_", "Stock_", "Num_", "Amount_" };

    public boolean getSendSaleAmount() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String ym = headIn.getString("YearMonth_").replace("-", "");
        DataValidateException.stopRun(Lang.as("统计年月不允许为空"), Utils.isEmpty(ym));
        String cusCode = headIn.getString("CusCode_");
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun(Lang.as("请选择需要查询的客户或供应商！"),
                Utils.isEmpty(cusCode) && Utils.isEmpty(supCode));
        // When both codes are given the customer wins; supplier mode applies only when CusCode_ is
        // empty.
        boolean supplier = Utils.isEmpty(cusCode);
        String from = headIn.getString("TBDate_From");
        String to = dayEnd(headIn.getString("TBDate_To"));

        Map<String, DataRow> rows = new LinkedHashMap<>();
        MysqlQuery parts = new MysqlQuery(this);
        parts.add("select p.Code_,p.InUP_,s.InitStock_ from %s p", "PartInfo");
        parts.add("left join %s s on s.CorpNo_=p.CorpNo_ and s.PartCode_=p.Code_", "StockNum");
        // The month sits in the join condition rather than the WHERE, so parts that have no
        // StockNum row for that month are still listed.
        parts.add("and s.YM_='%s'", Utils.safeString(ym));
        SqlWhere where = parts.addWhere();
        where.eq("p.CorpNo_", getCorpNo());
        if (supplier)
            where.eq("p.SupCode_", supCode);
        String brand = headIn.getString("Brand_");
        if (!Utils.isEmpty(brand) && !"*".equals(brand))
            where.eq("p.Brand_", brand);
        where.build();
        parts.add("order by p.Code_");
        parts.openReadonly();
        while (parts.fetch()) {
            DataRow row = new DataRow();
            row.setValue("PartCode_", parts.getString("Code_"));
            row.setValue("CusPart_", "");
            for (String field : FIGURES)
                row.setValue(field, 0);
            row.setValue("Init_", parts.getDouble("InitStock_"));
            row.setValue("OutUP2_", parts.getDouble("InUP_"));
            rows.put(parts.getString("Code_"), row);
        }
        if (!supplier)
            customerParts(rows, cusCode);

        // 全部进出算出期末库存；本期数量、金额只计所选客户或供应商
        for (Object[] move : moves()) {
            TBType tb = (TBType) move[0];
            int sign = (Integer) move[3];
            boolean in = tb == TBType.AB || tb == TBType.BG;
            // Lines are read for every party here because closing stock counts all movement of the
            // part; the party filter is applied inside the loop.
            MysqlQuery query = lines(rows, move, from, to, null, null);
            while (query.fetch()) {
                DataRow row = rows.get(query.getString("PartCode_"));
                if (row == null)
                    continue;
                double num = sign * query.getDouble("Num_");
                // sign flips returns and in sets the direction: AB 10 adds 10, BG 3 adds -3, BC 5
                // subtracts 5 and AG 2 subtracts -2, a net +4 that is added to the opening stock
                // later.
                row.setValue("Stock_", row.getDouble("Stock_") + (in ? num : -num));
                String obj = query.getString("ObjCode_");
                // 供应商：进货减退回为本期进货，其料号的销售减退货为应付数量；客户：销售减退货为本期销售与应收
                if (supplier ? in && supCode.equals(obj) : !in && cusCode.equals(obj)) {
                    row.setValue("OutNum_", row.getDouble("OutNum_") + num);
                    if (!supplier) {
                        row.setValue("Num_", row.getDouble("Num_") + num);
                        row.setValue("Amount_", row.getDouble("Amount_") + sign * query.getDouble("OriAmount_"));
                    }
                }
                // In supplier mode Num_ is the part's net sales to any customer, while OutNum_
                // holds the net receipts from that supplier.
                if (supplier && !in)
                    row.setValue("Num_", row.getDouble("Num_") + num);
            }
        }

        DataRow total = new DataRow();
        for (String field : FIGURES)
            total.setValue(field, 0);
        for (DataRow row : rows.values()) {
            row.setValue("Stock_", row.getDouble("Init_") + row.getDouble("Stock_"));
            if (supplier)
                row.setValue("Amount_", Utils.roundTo(row.getDouble("Num_") * row.getDouble("OutUP2_"), -2));
            else if (row.getDouble("Num_") != 0)
                row.setValue("OutUP2_", Utils.roundTo(row.getDouble("Amount_") / row.getDouble("Num_"), -4));
            // Rows whose OutNum_, Num_ and Init_ are all 0 are dropped even when Stock_ changed,
            // and they add nothing to the totals.
            if (row.getDouble("OutNum_") == 0 && row.getDouble("Num_") == 0 && row.getDouble("Init_") == 0)
                continue;
            dataOut().append().current().copyValues(row);
            for (String field : FIGURES)
                total.setValue(field, total.getDouble(field) + row.getDouble(field));
        }
        dataOut().append().current().copyValues(total);
        dataOut().setValue("PartCode_", Lang.as("合计："));
        return true;
    }

    /** 某料号（PartCode_）在期间内与所选客户（销售、退货）或供应商（进货、退回）的单据行 */
    public boolean getConsignmentDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun(Lang.as("商品编号不允许为空"), Utils.isEmpty(partCode));
        String cusCode = headIn.getString("CusCode_");
        String supCode = headIn.getString("SupCode_");
        boolean supplier = Utils.isEmpty(cusCode);
        String obj = supplier ? supCode : cusCode;
        DataValidateException.stopRun(Lang.as("请选择需要查询的客户或供应商！"), Utils.isEmpty(obj));
        // A one-entry map makes lines filter on just this part.
        Map<String, DataRow> part = Map.of(partCode, new DataRow());
        for (Object[] move : moves()) {
            boolean in = move[0] == TBType.AB || move[0] == TBType.BG;
            // Only the kinds of the chosen side are read: AB and BG for a supplier, BC and AG for
            // a customer.
            if (in != supplier)
                continue;
            MysqlQuery query = lines(part, move, headIn.getString("TBDate_From"),
                    dayEnd(headIn.getString("TBDate_To")), obj, supplier ? "supinfo" : "cusinfo");
            while (query.fetch()) {
                int sign = (Integer) move[3];
                dataOut().append();
                dataOut().copyRecord(query.current(), "TBNo_", "TBDate_", "It_", "PartCode_", "OriUP_", "Remark_");
                dataOut().setValue("CusCode_", query.getString("ObjCode_"));
                dataOut().setValue("CusName_", query.getString("ObjName_"));
                // Quantity and amount are signed, so return lines show negative values; IsFree_
                // marks lines whose amount is 0.
                dataOut().setValue("Num_", sign * query.getDouble("Num_"));
                dataOut().setValue("OriAmount_", sign * query.getDouble("OriAmount_"));
                dataOut().setValue("GoodUP_", query.getDouble("OriUP_"));
                dataOut().setValue("Discount_", 1);
                dataOut().setValue("IsFree_", query.getDouble("OriAmount_") == 0);
            }
        }
        // Lines from the different document kinds are merged into date, number and line order.
        dataOut().setSort("TBDate_", "TBNo_", "It_");
        dataOut().first();
        return true;
    }

    /** 单别、单头表、单身表、正负号、对象栏位 */
    private static Object[][] moves() {
        // Returns a fresh array on each call: AB and BC count positive and their returns BG and AG
        // negative, with AB and BG matched on SupCode_ and BC and AG on CusCode_.
        return new Object[][] { { TBType.AB, "TranA2H", "TranA2B", 1, "SupCode_" },
                { TBType.BG, "TranA2H", "TranA2B", -1, "SupCode_" },
                { TBType.BC, "TranB1H", "TranB1B", 1, "CusCode_" },
                { TBType.AG, "TranB2H", "TranB2B", -1, "CusCode_" } };
    }

    /** 客户模式：只列该客户买过（期间不限）的料号 */
    private void customerParts(Map<String, DataRow> rows, String cusCode) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select distinct b.PartCode_ from %s h", "TranB1H");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB1B");
        query.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.CusCode_", cusCode).eq("h.Status_", 1).build();
        query.openReadonly();
        java.util.Set<String> bought = new java.util.HashSet<>();
        while (query.fetch())
            bought.add(query.getString("PartCode_"));
        // retainAll edits the caller's map in place, dropping every part that has no Status_ 1
        // sale to this customer.
        rows.keySet().retainAll(bought);
    }

    private MysqlQuery lines(Map<String, DataRow> rows, Object[] move, String from, String to, String obj,
            String objTable) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select h.TBNo_,h.TBDate_,h.%s as ObjCode_,b.It_,b.PartCode_,b.Num_,b.OriUP_,b.OriAmount_,",
                move[4]);
        // With objTable set, the party's ShortName_ is selected as ObjName_ through a left join,
        // so lines remain when the party record is missing.
        query.add("b.Remark_%s from %s h", objTable != null ? ",o.ShortName_ as ObjName_" : "", move[1]);
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", move[2]);
        if (objTable != null)
            query.add("left join %s o on o.CorpNo_=h.CorpNo_ and o.Code_=h.%s", objTable, move[4]);
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", getCorpNo()).eq("h.TB_", ((TBType) move[0]).name()).eq("h.Status_", 1);
        where.in("b.PartCode_", rows.isEmpty() ? List.of("") : List.copyOf(rows.keySet()));
        where.between("h.TBDate_", from, to);
        if (obj != null)
            where.eq("h." + move[4], obj);
        where.build();
        query.openReadonly();
        return query;
    }

    /** 截止日期含当天全天 */
    private static String dayEnd(String date) {
        // Keeps the first ten characters, the yyyy-MM-dd part, and appends 23:59:59, so any time
        // in the input is replaced by the end of that day.
        return Utils.copy(date, 1, 10) + " 23:59:59";
    }
}
