package site.diteng.common.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;

/**
 * The bank accounts' figures the cash reports and prints read: the monthly balances of table BankAmount
 * (BankCode_ holds the bank's name), the effective receipts, payments, expenses and transfers of a bank in a
 * date range, and a transfer or expense document with its lines for printing.
 */
@Component
public class TAppAccType2 implements IService {
    @Autowired
    private UserList userList;

    /**
     * The balances of the month YM_ (of one bank when BankCode_ is given, of the currency when Currency_
     * is), with a total row (BankCode_ "合计：") when they are of several banks.
     */
    public DataSet getBankAmount(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = headIn.getString("YM_");
        DataValidateException.stopRun(Lang.as("年月不允许为空！"), Utils.isEmpty(ym));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select a.* from %s a", "BankAmount");
        if (headIn.hasValue("Currency_"))
            query.add("inner join %s b on b.CorpNo_=a.CorpNo_ and b.Name_=a.BankCode_", "scmbank");
        SqlWhere where = query.addWhere();
        where.eq("a.CorpNo_", handle.getCorpNo()).eq("a.YM_", ym);
        if (headIn.hasValue("BankCode_"))
            where.eq("a.BankCode_", headIn.getString("BankCode_"));
        if (headIn.hasValue("Currency_"))
            where.eq("b.Currency_", headIn.getString("Currency_"));
        where.build();
        query.add("order by a.BankCode_");
        query.openReadonly();
        DataSet dataOut = new DataSet();
        double init = 0, in = 0, out = 0, end = 0;
        while (query.fetch()) {
            dataOut.append();
            dataOut.current().copyValues(query.current());
            init += query.getDouble("InitAmount_");
            in += query.getDouble("InAmount_");
            out += query.getDouble("OutAmount_");
            end += query.getDouble("EndAmount_");
        }
        if (!headIn.hasValue("BankCode_") && dataOut.size() > 0) {
            dataOut.append();
            dataOut.setValue("BankCode_", Lang.as("合计："));
            dataOut.setValue("InitAmount_", Utils.roundTo(init, -2));
            dataOut.setValue("InAmount_", Utils.roundTo(in, -2));
            dataOut.setValue("OutAmount_", Utils.roundTo(out, -2));
            dataOut.setValue("EndAmount_", Utils.roundTo(end, -2));
        }
        dataOut.first();
        return dataOut.setState(1);
    }

    /**
     * The effective documents that moved the bank BankCode_ (its name) from TBDateFm to TBDateTo: TBDate_,
     * TBNo_, ObjCode_, ObjName_, Remark_ and TOriAmount_ (received positive, paid negative).
     */
    public DataSet getBankDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        String bank = headIn.getString("BankCode_");
        DataValidateException.stopRun(Lang.as("银行名称不允许为空！"), Utils.isEmpty(bank));
        String dateFm = headIn.getString("TBDateFm");
        String dateTo = headIn.getString("TBDateTo") + " 23:59:59";
        MysqlQuery bankInfo = new MysqlQuery(handle);
        bankInfo.add("select Code_ from %s", "scmbank");
        bankInfo.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Name_", bank).build();
        bankInfo.openReadonly();
        String bankCode = bankInfo.eof() ? "" : bankInfo.getString("Code_");

        DataSet dataOut = new DataSet();
        // receipts (in) and payments (out)
        for (String table : new String[] { "ARCashH", "APCashH" }) {
            boolean isIn = "ARCashH".equals(table);
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select h.TBDate_,h.TBNo_,h.ObjCode_,h.Subject_,h.Amount_,o.ShortName_");
            query.add("from %s h", table);
            query.add("left join %s o on o.CorpNo_=h.CorpNo_ and o.Code_=h.ObjCode_", isIn ? "cusinfo" : "supinfo");
            query.addWhere()
                    .eq("h.CorpNo_", handle.getCorpNo())
                    .eq("h.BankName_", bank)
                    .eq("h.Status_", TBStatusEnum.已生效.ordinal())
                    .between("h.TBDate_", dateFm, dateTo)
                    .build();
            query.openReadonly();
            while (query.fetch()) {
                dataOut.append();
                dataOut.setValue("TBDate_", query.getFastDate("TBDate_").getDate());
                dataOut.setValue("TBNo_", query.getString("TBNo_"));
                dataOut.setValue("ObjCode_", query.getString("ObjCode_"));
                dataOut.setValue("ObjName_", query.getString("ShortName_"));
                dataOut.setValue("Remark_", query.getString("Subject_"));
                double amount = query.getDouble("Amount_");
                dataOut.setValue("TOriAmount_", isIn ? amount : -amount);
            }
        }
        // expenses paid from the bank (out) and transfers from (out) or to (in) it
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TB_,TBDate_,TBNo_,BankName_,DeptCode_,OriAmount_,Remark_ from %s", "APDeptH");
        query.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .in("TB_", java.util.List.of(TBType.FY.name(), TBType.BM.name()))
                .eq("Status_", TBStatusEnum.已生效.ordinal())
                .between("TBDate_", dateFm, dateTo)
                .build();
        query.openReadonly();
        while (query.fetch()) {
            boolean out = bank.equals(query.getString("BankName_"));
            boolean in = TBType.BM.name().equals(query.getString("TB_")) && !Utils.isEmpty(bankCode)
                    && bankCode.equals(query.getString("DeptCode_"));
            if (!out && !in)
                continue;
            dataOut.append();
            dataOut.setValue("TBDate_", query.getFastDate("TBDate_").getDate());
            dataOut.setValue("TBNo_", query.getString("TBNo_"));
            dataOut.setValue("ObjCode_", query.getString("DeptCode_"));
            dataOut.setValue("ObjName_", "");
            dataOut.setValue("Remark_", query.getString("Remark_"));
            double amount = query.getDouble("OriAmount_");
            dataOut.setValue("TOriAmount_", out ? -amount : amount);
        }
        dataOut.setSort("TBDate_", "TBNo_");
        dataOut.first();
        return dataOut.setState(1);
    }

    /**
     * A transfer (BM) or expense (FY) document for printing: the head with the corp's name, the bank or
     * department it goes to (ObjName_, DeptName), the maker (AppUser_) and the printing user (PrintUser_);
     * its lines as the records.
     */
    public DataSet getDetailData(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), Utils.isEmpty(tbNo));
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", "APDeptH");
        SqlWhere where = head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo);
        if (headIn.hasValue("FTB_"))
            where.eq("TB_", headIn.getString("FTB_"));
        where.build();
        head.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("单据 %s 不存在"), tbNo), head.eof());

        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(head.current());
        String deptCode = head.getString("DeptCode_");
        String objName = name(handle, "scmbank", deptCode);
        String deptName = name(handle, "dept", deptCode);
        dataOut.head().setValue("ObjName_", Utils.isEmpty(objName) ? deptName : objName);
        dataOut.head().setValue("DeptName", Utils.isEmpty(deptName) ? objName : deptName);
        dataOut.head().setValue("HeadRemark", head.getString("Remark_"));
        dataOut.head().setValue("CorpName_", new ReportOptions(handle).getCorpName());
        dataOut.head().setValue("AppUser_", userList.getName(head.getString("AppUser_")));
        dataOut.head().setValue("PrintUser_", userList.getName(handle.getUserCode()));

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", "APDeptB");
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        body.add("order by It_");
        body.openReadonly();
        while (body.fetch()) {
            dataOut.append();
            dataOut.current().copyValues(body.current());
        }
        dataOut.first();
        return dataOut.setState(1);
    }

    private static String name(IHandle handle, String table, String code) {
        if (Utils.isEmpty(code))
            return "";
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Name_ from %s", table);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        query.openReadonly();
        return query.eof() ? "" : query.getString("Name_");
    }
}
