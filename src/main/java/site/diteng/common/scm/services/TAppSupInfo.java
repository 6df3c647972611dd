package site.diteng.common.scm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.MasterDataService;

/**
 * Supplier master data of the scm module (table supinfo).
 */
@Component
@Scope("prototype")
public class TAppSupInfo extends MasterDataService {

    /**
     * One supplier of the current corp by Code_, every column in the head of dataOut and in its one record.
     */
    public boolean Download() {
        String code = dataIn().head().getString("Code_");
        if (Utils.isEmpty(code))
            return fail(Lang.as("供应商代码不允许为空"));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "supinfo");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("Code_", code);
        where.build();
        query.openReadonly();
        if (query.eof())
            return fail(String.format(Lang.as("供应商代码 %s 不存在"), code));
        dataOut().head().copyValues(query.current());
        // callers read the supplier from the head or from the first record
        dataOut().appendDataSet(query);
        return true;
    }

    /**
     * The suppliers of the current corp, filtered by SearchText_ (code or names), as the lines of dataOut.
     */
    public boolean Search() {
        return searchByText("supinfo", "ShortName_", "Name_");
    }

    /**
     * Adds a supplier by its short name (ShortName_), name (Name_, the short name when empty) and tax
     * rate (TaxRate_, 0 when none) under the code after the highest S-plus-digits one (S00001,
     * S00002, ...); the new code is in the head of dataOut (Code_).
     */
    public boolean Append() {
        DataRow headIn = dataIn().head();
        String shortName = headIn.getString("ShortName_");
        if (Utils.isEmpty(shortName))
            return fail(Lang.as("供应商简称不允许为空"));
        String name = Utils.isEmpty(headIn.getString("Name_")) ? shortName : headIn.getString("Name_");
        String code = nextCode("supinfo", 'S', 5);
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "supinfo");
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("CorpNo_", getCorpNo());
        query.setValue("Code_", code);
        query.setValue("ShortName_", shortName);
        query.setValue("Name_", name);
        query.setValue("Disable_", false);
        query.setValue("TaxRate_", headIn.getDouble("TaxRate_"));
        query.post();
        dataOut().head().setValue("Code_", code);
        return true;
    }

    /**
     * The supplier's payable balance (ARAPamount, TB_ AP, its latest month up to now), given in the head
     * as APAmount_ with the opposite sign (what the corp owes is negative).
     */
    public boolean getSupAPAmount() {
        String supCode = dataIn().head().getString("SupCode_");
        if (Utils.isEmpty(supCode))
            return fail(Lang.as("供应商代码不允许为空"));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select a.Currency_,a.EndAmount_ from %s a", "ARAPamount");
        query.add("where a.CorpNo_='%s' and a.TB_='AP' and a.ObjCode_='%s'", getCorpNo(), Utils.safeString(supCode));
        query.add("and a.YM_=(select max(YM_) from %s where CorpNo_=a.CorpNo_ and TB_='AP'", "ARAPamount");
        query.add("and ObjCode_=a.ObjCode_ and Currency_=a.Currency_ and YM_<='%s')", new Datetime().getYearMonth());
        query.openReadonly();
        double amount = 0;
        while (query.fetch())
            amount += query.getDouble("EndAmount_");
        dataOut().head().setValue("SupCode_", supCode);
        dataOut().head().setValue("APAmount_", -amount);
        return true;
    }
}
