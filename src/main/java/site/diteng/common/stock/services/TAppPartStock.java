package site.diteng.common.stock.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/**
 * Parts of the current corp (table PartInfo) and their stock totals (StockNum of each part's latest month,
 * valued at PartInfo.CostUP_; by warehouse from the posted purchase, sales and return lines).
 */
@Component
@Scope("prototype")
public class TAppPartStock extends CustomService {

    /** The part of Code_ as the line of dataOut (none when it does not exist). */
    public boolean download() throws DataValidateException {
        String code = dataIn().head().getString("Code_");
        DataValidateException.stopRun(Lang.as("商品料号不允许为空！"), Utils.isEmpty(code));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        query.openReadonly();
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }

    /** Stock by major class; with Class1_ by its middle classes; with Class1_ and Class2_ by minor classes. */
    public boolean Search_StockTotal_1() {
        String class1 = dataIn().head().getString("Class1_");
        String class2 = dataIn().head().getString("Class2_");
        SqlWhere where = new SqlWhere();
        String group = "Class1_";
        if (!Utils.isEmpty(class1)) {
            where.eq("p.Class1_", class1);
            group = "Class2_";
            if (!Utils.isEmpty(class2)) {
                where.eq("p.Class2_", class2);
                group = "Class3_";
            }
        }
        return openTotal(group, where);
    }

    /** Stock by brand. */
    public boolean Search_StockTotal_2() {
        return openTotal("Brand_", new SqlWhere());
    }

    /** Stock of the brand Brand_, by major class. */
    public boolean Search_StockTotal_2_detail() {
        String brand = dataIn().head().getString("Brand_");
        return openTotal("Class1_", new SqlWhere().eq("p.Brand_", brand));
    }

    /**
     * Stock by warehouse: posted purchases in (purchase returns BG out), less posted sales, plus posted sales and
     * retail returns (retail sales BE out).
     */
    public boolean Search_StockTotal_3() {
        String corpNo = SqlWhere.quote(getCorpNo());
        String moves = "select b.CWCode_,b.PartCode_,case when h.TB_='BG' then -b.Num_ else b.Num_ end as Num_ from TranA2B b"
                + " inner join TranA2H h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ where h.CorpNo_=" + corpNo + " and h.Status_=1"
                + " union all select b.CWCode_,b.PartCode_,-b.Num_ from TranB1B b inner join TranB1H h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                + " where h.CorpNo_=" + corpNo + " and h.Status_=1"
                + " union all select b.CWCode_,b.PartCode_,case when h.TB_='BE' then -b.Num_ else b.Num_ end from TranB2B b"
                + " inner join TranB2H h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ where h.CorpNo_=" + corpNo + " and h.Status_=1";
        MysqlQuery query = new MysqlQuery(this);
        query.add("select m.CWCode_ as Code_,count(distinct m.PartCode_) as Count_,sum(m.Num_) as Stock_,");
        query.add("sum(m.Num_*ifnull(p.CostUP_,0)) as Amount_ from (%s) m", moves);
        query.add("left join PartInfo p on p.CorpNo_=%s and p.Code_=m.PartCode_", corpNo);
        query.add("group by m.CWCode_ having sum(m.Num_)<>0 order by Amount_ desc");
        query.openReadonly();
        return output(query);
    }

    private boolean openTotal(String group, SqlWhere filter) {
        String corpNo = SqlWhere.quote(getCorpNo());
        MysqlQuery query = new MysqlQuery(this);
        query.add("select ifnull(p.%s,'') as Code_,count(*) as Num_,", group);
        query.add("sum(case when ifnull(s.Stock_,0)<>0 then 1 else 0 end) as Count_,sum(ifnull(s.Stock_,0)) as Stock_,");
        query.add("sum(ifnull(s.Stock_,0)*ifnull(p.CostUP_,0)) as Amount_ from PartInfo p");
        query.add("left join (select a.PartCode_,a.Stock_ from StockNum a where a.CorpNo_=%s", corpNo);
        query.add("and a.YM_=(select max(c.YM_) from StockNum c where c.CorpNo_=a.CorpNo_ and c.PartCode_=a.PartCode_)) s");
        query.add("on s.PartCode_=p.Code_");
        SqlWhere where = query.addWhere().eq("p.CorpNo_", getCorpNo());
        if (filter.size() > 0)
            where.add(filter.toString());
        where.build();
        query.add("group by ifnull(p.%s,'') order by Amount_ desc", group);
        query.openReadonly();
        return output(query);
    }

    /** Rows with their rank and share of the amount, then the total row (Code_ = 合计). */
    private boolean output(MysqlQuery query) {
        DataSet out = dataOut();
        double num = 0, count = 0, stock = 0, amount = 0;
        query.first();
        while (query.fetch()) {
            num += query.getDouble("Num_");
            count += query.getDouble("Count_");
            stock += query.getDouble("Stock_");
            amount += query.getDouble("Amount_");
        }
        query.first();
        int it = 0;
        while (query.fetch()) {
            out.append();
            out.copyRecord(query.current());
            out.setValue("It_", ++it);
            out.setValue("AmountPercent_", amount == 0 ? 0 : Utils.roundTo(query.getDouble("Amount_") * 100 / amount, -2));
        }
        out.append();
        out.setValue("Code_", Lang.as("合计"));
        out.setValue("Num_", num);
        out.setValue("Count_", count);
        out.setValue("Stock_", stock);
        out.setValue("Amount_", amount);
        out.setValue("AmountPercent_", amount == 0 ? 0 : 100);
        out.first();
        return true;
    }
}
