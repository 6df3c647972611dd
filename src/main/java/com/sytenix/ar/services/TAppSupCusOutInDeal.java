/*
 * Reconciles quantities between our effective sales to a linked customer and that customer's
 * effective purchase receipts from us, read from the customer's own corp data. getVineCorp
 * validates the customer and yields its corp. whereOut and whereIn build the header filter for
 * each side, and dateRange adds the optional date window to both. The total service first lists
 * our sold parts, then merges in the customer's purchased parts by customer part code, adding rows
 * for parts seen only on their side, and finally computes the difference per row. The two detail
 * services return the lines of one part on one side, using the same filters as the total.
 */
package com.sytenix.ar.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;

/**
 * Goods a linked customer (CusCode_ with a VineCorp_) received: our sales to it (BC in TranB1H/B)
 * against its purchases from us (AB in TranA2H/B of its corp, from the supplier records that link to
 * our corp), between TBDate_From and TBDate_To. Part codes of the customer are mapped through part_cus
 * (same code when unmapped).
 */
@Component
@Scope("prototype")
public class TAppSupCusOutInDeal extends CustomService {

    /** One row a part: PartCode_, CusPart_, Desc_, Spec_, Unit_, OutNum_, InNum_, DiffNum_. */
    public boolean getSupCusOutInTotal() throws DataValidateException {
        // Every read below depends on getVineCorp, which stops the run before any totals when the
        // customer is empty, unknown or not linked.
        DataRow headIn = dataIn().head();
        String cusCode = headIn.getString("CusCode_");
        String vineCorp = getVineCorp(cusCode);
        // The mapping is keyed by our PartCode_ with the customer's part code as value. Rows with
        // a blank CusPart_ are left out, so those parts keep their own code.
        Map<String, String> cusParts = getCusParts(cusCode);

        DataSet out = new DataSet();
        MysqlQuery query = new MysqlQuery(this);
        // Quantities are summed per part, and max() picks one description, spec and unit when the
        // lines differ.
        query.add("select b.PartCode_,max(b.Desc_) as Desc_,max(b.Spec_) as Spec_,max(b.Unit_) as Unit_,"
                + "sum(b.Num_) as Num_ from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "TranB1H", "TranB1B");
        whereOut(query.addWhere(), headIn, cusCode).build();
        // Only this side is ordered; the receiving side is matched by locate, so its order does
        // not matter.
        query.add("group by b.PartCode_ order by b.PartCode_");
        query.openReadonly();
        for (query.first(); query.fetch();) {
            String partCode = query.getString("PartCode_");
            out.append();
            out.copyRecord(query.current(), "PartCode_", "Desc_", "Spec_", "Unit_");
            // For example, our P100 mapped to C-9 gets CusPart_ C-9, while an unmapped P200 gets
            // CusPart_ P200.
            out.setValue("CusPart_", cusParts.getOrDefault(partCode, partCode));
            out.setValue("OutNum_", query.getDouble("Num_"));
            // InNum_ starts at zero so the received quantities below can be added onto it.
            out.setValue("InNum_", 0);
        }

        MysqlQuery in = new MysqlQuery(this);
        in.add("select b.PartCode_,max(b.Desc_) as Desc_,max(b.Spec_) as Spec_,max(b.Unit_) as Unit_,"
                + "sum(b.Num_) as Num_ from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "TranA2H", "TranA2B");
        // This side reads the customer's corp and only its supplier records that point back to our
        // corp.
        whereIn(in.addWhere(), headIn, vineCorp).build();
        in.add("group by b.PartCode_");
        in.openReadonly();
        for (in.first(); in.fetch();) {
            String cusPart = in.getString("PartCode_");
            // Matching uses CusPart_ because the customer's lines carry its own part codes. If two
            // of our parts map to the same customer part, locate finds the first such row, and all
            // of the received quantity goes there.
            if (!out.locate("CusPart_", cusPart)) {
                // A reverse lookup of our part mapped to this customer part. Iteration over a
                // HashMap has no fixed order, so with several matches any one may be taken. With
                // no match, the customer code itself is used.
                String partCode = cusParts.entrySet()
                        .stream()
                        .filter(e -> e.getValue().equals(cusPart))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(cusPart);
                // A row for a part the customer received that we did not sell in the range, so
                // OutNum_ is 0.
                out.append();
                out.copyRecord(in.current(), "Desc_", "Spec_", "Unit_");
                out.setValue("PartCode_", partCode);
                out.setValue("CusPart_", cusPart);
                out.setValue("OutNum_", 0);
            }
            // out is on the located or the new row, and the quantity is added rather than set,
            // because several grouped rows can share one CusPart_.
            out.setValue("InNum_", out.getDouble("InNum_") + in.getDouble("Num_"));
        }
        // DiffNum_ is sent minus received, e.g. 10 sent and 7.5 received gives 2.5. A negative
        // value means the customer recorded more than we sent.
        for (out.first(); out.fetch();)
            out.setValue("DiffNum_", Utils.roundTo(out.getDouble("OutNum_") - out.getDouble("InNum_"), -4));
        // The rows are built in a separate DataSet and appended to the output only once they are
        // complete.
        dataOut().appendDataSet(out);
        dataOut().first();
        return true;
    }

    /** Our sale lines of PartCode_ to the customer. */
    public boolean getSupOutDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String cusCode = headIn.getString("CusCode_");
        // The corp is not used here, but the call still refuses unlinked or unknown customers,
        // just as the total does.
        getVineCorp(cusCode);
        String partCode = headIn.getString("PartCode_");
        // PartCode_ here is our own part code, as shown in the total's PartCode_ column.
        DataValidateException.stopRun(Lang.as("上游商品编号不允许为空！"), Utils.isEmpty(partCode));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select h.TBDate_,b.TBNo_,b.It_,b.Num_,b.GoodUP_,b.Discount_,b.OriUP_,b.OriAmount_,b.IsFree_,"
                + "b.Remark_ from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H",
                "TranB1B");
        // The header filter is the same as in the total, so the Num_ of these lines adds up to
        // that part's OutNum_.
        whereOut(query.addWhere(), headIn, cusCode).eq("b.PartCode_", partCode).build();
        query.add("order by h.TBDate_,b.TBNo_,b.It_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }

    /** The customer's purchase lines of its part PartCode_ from us, read in its corp. */
    public boolean getCusInDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String vineCorp = getVineCorp(headIn.getString("CusCode_"));
        // PartCode_ here is the customer's part code, the total's CusPart_, and it is looked up in
        // the customer's corp.
        String cusPart = headIn.getString("PartCode_");
        DataValidateException.stopRun(Lang.as("下游商品编号不允许为空！"), Utils.isEmpty(cusPart));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select h.TBDate_,b.TBNo_,b.It_,b.Num_,b.GoodUP_,b.Discount_,b.OriUP_,b.OriAmount_,b.IsFree_,"
                + "b.Remark_ from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H",
                "TranA2B");
        // The filters are the same as the total's receiving side, so these lines add up to the
        // InNum_ of the row with this CusPart_.
        whereIn(query.addWhere(), headIn, vineCorp).eq("b.PartCode_", cusPart).build();
        query.add("order by h.TBDate_,b.TBNo_,b.It_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }

    /**
     * Our effective sale (BC) documents to this customer; status is compared by the enum's
     * ordinal.
     */
    private SqlWhere whereOut(SqlWhere where, DataRow headIn, String cusCode) {
        where.eq("h.CorpNo_", getCorpNo()).eq("h.TB_", TBType.BC.name()).eq("h.CusCode_", cusCode).eq("h.Status_", TBStatusEnum.已生效.ordinal());
        return dateRange(where, headIn);
    }

    private SqlWhere whereIn(SqlWhere where, DataRow headIn, String vineCorp) {
        // Collects the codes under which the customer's corp records our corp as a supplier. Its
        // purchase documents are then limited to those codes.
        List<String> supCodes = new ArrayList<>();
        MysqlQuery sup = new MysqlQuery(this);
        sup.add("select Code_ from %s", "supinfo");
        sup.addWhere().eq("CorpNo_", vineCorp).eq("VineCorp_", getCorpNo()).build();
        sup.openReadonly();
        for (sup.first(); sup.fetch();)
            supCodes.add(sup.getString("Code_"));
        where.eq("h.CorpNo_", vineCorp).eq("h.TB_", TBType.AB.name()).in("h.SupCode_", supCodes).eq("h.Status_", TBStatusEnum.已生效.ordinal());
        return dateRange(where, headIn);
    }

    /**
     * Both bounds are optional. The upper bound becomes "before the next day", so documents later
     * on the TBDate_To day are still included.
     */
    private SqlWhere dateRange(SqlWhere where, DataRow headIn) {
        if (headIn.hasValue("TBDate_From"))
            where.gte("h.TBDate_", headIn.getFastDate("TBDate_From").toString());
        if (headIn.hasValue("TBDate_To"))
            where.lt("h.TBDate_", headIn.getFastDate("TBDate_To").inc(Datetime.DateType.Day, 1).toString());
        return where;
    }

    /**
     * Stops on an empty code, on a code missing from cusinfo, or on a customer with an empty
     * VineCorp_. Otherwise it returns the linked corp number.
     */
    private String getVineCorp(String cusCode) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("请先选择已经建立互联关系的客户，在进行对账查询！"), Utils.isEmpty(cusCode));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select VineCorp_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", cusCode).build();
        query.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("客户代码 %s 不存在"), cusCode), query.eof());
        String vineCorp = query.getString("VineCorp_");
        DataValidateException.stopRun(String.format(Lang.as("客户 %s 尚未建立互联关系！"), cusCode),
                Utils.isEmpty(vineCorp));
        return vineCorp;
    }

    /**
     * If part_cus holds several rows for one PartCode_, the last one read wins, because put
     * overwrites.
     */
    private Map<String, String> getCusParts(String cusCode) {
        Map<String, String> items = new HashMap<>();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select PartCode_,CusPart_ from %s", "part_cus");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("CusCode_", cusCode).build();
        query.openReadonly();
        for (query.first(); query.fetch();)
            if (!Utils.isEmpty(query.getString("CusPart_")))
                items.put(query.getString("PartCode_"), query.getString("CusPart_"));
        return items;
    }
}
