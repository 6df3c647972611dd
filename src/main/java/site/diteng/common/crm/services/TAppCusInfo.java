package site.diteng.common.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;

import site.diteng.common.crm.other.CusNotFindException;
import org.springframework.stereotype.Component;

/**
 * Customer master data of the crm module (table CusInfo).
 */
@Component
@Scope("prototype")
public class TAppCusInfo extends CustomService {

    /**
     * Customers of the current corp as the lines of dataOut (the head holds the first one): by
     * Code_, or filtered by SearchText_ (code or names), SalesCode_, SalesMode_, Disable_, up to
     * MaxRecord_.
     */
    public boolean Download() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "CusInfo");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo());
        if (headIn.hasValue("Code_"))
            where.eq("Code_", headIn.getString("Code_"));
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("Code_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("ShortName_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("Name_", text, SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("SalesCode_"))
            where.eq("SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.exists("SalesMode_"))
            where.eq("SalesMode_", headIn.getInt("SalesMode_"));
        if (headIn.exists("Disable_"))
            where.eq("Disable_", headIn.getBoolean("Disable_"));
        where.build();
        query.add("order by Code_");
        if (headIn.getInt("MaxRecord_") > 0)
            query.setMaximum(headIn.getInt("MaxRecord_"));
        query.openReadonly();
        if (headIn.hasValue("Code_") && query.eof())
            return fail(String.format(Lang.as("客户代码 %s 不存在"), headIn.getString("Code_")));
        if (!query.eof())
            dataOut().head().copyValues(query.current());
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }

    /**
     * One customer of the current corp by Code_, every column in the head of dataOut.
     */
    public boolean DownloadSingle() {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        if (Utils.isEmpty(code))
            return fail(Lang.as("客户代码不允许为空"));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "CusInfo");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("Code_", code);
        where.build();
        query.openReadonly();
        if (query.eof())
            return fail(String.format(Lang.as("客户代码 %s 不存在"), code));
        dataOut().head().copyValues(query.current());
        return true;
    }

    /** The customer's account code (AccCode_), empty when it has none of its own. */
    public static String GetAccCode(IHandle handle, String cusCode) throws DataValidateException, CusNotFindException {
        return cusRow(handle, cusCode).getString("AccCode_");
    }

    /** The customer's accounting object code (ObjCode_). */
    public static String GetObjCode(IHandle handle, String cusCode) throws DataValidateException, CusNotFindException {
        return cusRow(handle, cusCode).getString("ObjCode_");
    }

    private static DataRow cusRow(IHandle handle, String cusCode) throws DataValidateException, CusNotFindException {
        DataValidateException.stopRun(Lang.as("客户代码不允许为空"), Utils.isEmpty(cusCode));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "CusInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode).build();
        query.openReadonly();
        if (query.eof())
            throw new CusNotFindException(String.format(Lang.as("客户代码 %s 不存在"), cusCode));
        return query.current();
    }

    /** The tax rate of a customer as a fraction (13 is taken as 13%, 0.13 as it stands); 0 when unknown. */
    public static double getTaxRate(IHandle handle, String cusCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TaxRate_ from %s", "CusInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode).build();
        query.openReadonly();
        if (query.eof())
            return 0;
        double taxRate = query.getDouble("TaxRate_");
        return taxRate >= 1 ? Utils.roundTo(taxRate / 100, -4) : taxRate;
    }
    /**
     * The receivable of a customer (CusCode_) as it stands: the end balance of its latest month in the AR
     * books (ARAPamount, TB_ AR and AS) up to this month, given negated in ARAmount_ of the head.
     */
    public boolean GetCusARAmount() {
        String cusCode = dataIn().head().getString("CusCode_");
        if (Utils.isEmpty(cusCode))
            return fail(Lang.as("客户代码不允许为空"));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select YM_,sum(EndAmount_) as EndAmount_ from %s", "ARAPamount");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("ObjCode_", cusCode).in("TB_", java.util.List.of("AR", "AS"))
                .lte("YM_", new cn.cerc.db.core.Datetime().getYearMonth()).build();
        query.add("group by YM_ order by YM_ desc");
        query.setMaximum(1);
        query.openReadonly();
        dataOut().head().setValue("CusCode_", cusCode);
        dataOut().head().setValue("ARAmount_", query.eof() ? 0 : -query.getDouble("EndAmount_"));
        return true;
    }
    /**
     * The customers the user worked with last (receipts in ARCashH and receivable statements in crbillh the
     * user last changed), newest first, at most 10: CusCode_, CusName_.
     */
    public boolean getHistory() {
        String cond = new SqlWhere().eq("CorpNo_", getCorpNo()).eq("UpdateUser_", getUserCode()).toString();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select c.Code_ as CusCode_,c.ShortName_ as CusName_,max(x.Date_) as Date_ from (");
        query.add("select ObjCode_ as CusCode_,UpdateDate_ as Date_ from %s where %s", "ARCashH", cond);
        query.add("union all select CusCode_,UpdateDate_ from %s where %s", "crbillh", cond);
        query.add(") x inner join %s c on c.Code_=x.CusCode_", "CusInfo");
        query.addWhere().eq("c.CorpNo_", getCorpNo()).build();
        query.add("group by c.Code_,c.ShortName_ order by Date_ desc");
        query.setMaximum(10);
        query.openReadonly();
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }
}
