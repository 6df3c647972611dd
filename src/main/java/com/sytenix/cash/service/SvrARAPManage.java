/*
 * Reports the current month's receivable or payable balances in CNY by joining the ARAPamount
 * table with the customer table (cusinfo) or the supplier table (supinfo). Both methods use the
 * same rule: TB_ equal to the AR type name selects receivables and the acc.ar.manage permission,
 * and any other value selects payables. Both add the same optional filters, one for user
 * accreditation and one that, when the show-all-customers option is off, keeps only rows whose
 * customer or supplier lists the current user as sales or app user. searchARAPData returns totals
 * in the head, and searchBarData returns the five largest ending balances as chart rows.
 */
package com.sytenix.cash.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.pdm.utils.PdmTools;

@Component
public class SvrARAPManage implements IService {
    
    /**
     * Builds service source code from this class through ServiceSign; neither service method calls
     * it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrARAPManage.class);
    }
    
    /**
     * 获取当前月份客户与账款余额总和
     * 
     * @param headIn TB_:单别 String
     * @throws WorkingException
     */
    public DataSet searchARAPData(IHandle handle, DataRow headIn) throws WorkingException {
        // The three totals are preset to zero, so a caller without permission still gets every
        // field, each with the value 0.
        DataSet dataOut = new DataSet();
        DataRow head = dataOut.head();
        head.setValue("BillAmount_", 0);
        head.setValue("ActualAmount_", 0);
        head.setValue("EndAmount_", 0);
        
        String tb = headIn.getString("TB_");
        String userCode = handle.getUserCode();
        
        // Only the exact AR name counts as receivable, so an empty or null TB_ falls through to
        // the payable permission and the supplier table.
        boolean isAR = TBType.AR.name().equals(tb);
        String passport = isAR ? "acc.ar.manage" : "acc.ap.manage";
        String objTable = isAR ? "cusinfo" : "supinfo";
        PassportRecord ps = new PassportRecord(handle, passport);
        // A missing permission ends the call with state 1 and zero totals instead of raising an
        // error.
        if (!ps.isExecute()) {    // 没有权限
            return dataOut.setState(1);
        }
        
        // This check runs after the permission check, so an empty TB_ only raises this error for
        // users who hold the payable permission.
        if (Utils.isEmpty(tb)) {
            throw new WorkingException(Lang.as("单别不允许为空！"));
        }
        
        // Only rows whose YM_ matches today's year-month are summed, so earlier periods never
        // appear.
        FastDate now = new FastDate();    // 当前日期
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sum(ActualAmount_) as ActualAmount_,sum(BillAmount_) as BillAmount_,");
        query.add("sum(EndAmount_) as EndAmount_ from %s a inner join %s c", "ARAPamount", objTable);
        query.add("on a.CorpNo_=c.CorpNo_ and a.ObjCode_=c.Code_");
        query.add("where a.CorpNo_='%s' and a.YM_='%s' and a.TB_='%s' and a.Currency_='CNY'", handle.getCorpNo(),
                now.getYearMonth(), tb);
        
        // With ObjCode_ present, the totals cover that one customer or supplier instead of all of
        // them.
        if(headIn.hasValue("ObjCode_"))
        {
            query.add("and a.ObjCode_='%s'", headIn.getString("ObjCode_"));
        }

        if (PdmTools.enableUserAccredit(handle)) {
            query.add("and exists(select UID_ from %s where CorpNo_='%s' and UserCode_='%s' and left(ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", handle.getCorpNo(), userCode);
        }
        // The SalesCode_/AppUser_ condition applies to the joined master row, so turning the
        // option off hides objects the user neither sells to nor handles.
        if (!ShowAllCus.isOn(handle)) {
            query.add("and (c.SalesCode_='%s' or c.AppUser_='%s')", userCode, userCode);
        }
        // An aggregate with no GROUP BY yields one row, whose three sums overwrite the zero
        // defaults.
        query.openReadonly();
        head.setValue("BillAmount_", query.getDouble("BillAmount_"));
        head.setValue("ActualAmount_", query.getDouble("ActualAmount_"));
        head.setValue("EndAmount_", query.getDouble("EndAmount_"));

        return dataOut.setState(1);
    }
    
    /**
     * 获取当前月份客户、供应商账款余额前5.
     * 
     * @param headIn TB_:单别 String
     */
    public DataSet searchBarData(IHandle handle, DataRow headIn) {
        // Five placeholder rows, labelled "no data" with value 0, keep a chart at five bars when
        // permission is missing or nothing matches.
        DataSet dataOut = new DataSet();
        // 设置默认虚化数据
        for (int i = 1; i <= 5; i++) {
            dataOut.append().setValue("XName_", Lang.as("暂无数据"))
                    .setValue("Value_", 0);
        }
        
        String tb = headIn.getString("TB_");
        String userCode = handle.getUserCode();
        
        boolean isAR = TBType.AR.name().equals(tb);
        String passport = isAR ? "acc.ar.manage" : "acc.ap.manage";
        String objTable = isAR ? "cusinfo" : "supinfo";
        PassportRecord ps = new PassportRecord(handle, passport);
        // Without permission the placeholder rows are returned unchanged.
        if (!ps.isExecute()) {    // 没有权限
            return dataOut.setState(1);
        }
        
        FastDate now = new FastDate();    // 当前日期
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select a.EndAmount_ as Value_,o.Name_ as XName_ from %s a", "ARAPamount");
        query.add("inner join %s o on a.CorpNo_=o.CorpNo_ and a.ObjCode_=o.Code_", objTable);
        query.add("where a.CorpNo_='%s' and a.YM_='%s'", handle.getCorpNo(), now.getYearMonth());
        query.add("and a.TB_='%s' and a.Currency_='CNY'", tb);
        if (PdmTools.enableUserAccredit(handle)) {
            query.add("and exists(select UID_ from %s where CorpNo_='%s'", "UserAccredit", handle.getCorpNo());
            query.add("and UserCode_='%s' and left(ObjType_,length(ObjCode_))=ObjCode_)", userCode);
        }
        if (!ShowAllCus.isOn(handle)) {
            query.add("and (o.SalesCode_='%s' or o.AppUser_='%s')", userCode, userCode);
        }
        // Descending order plus a maximum of 5 gives the top five ending balances, for example
        // balances 900, 700, 500, 300, 200 and 100 keep all but 100.
        query.add("order by a.EndAmount_ desc");
        query.setMaximum(5).openReadonly();
        
        // With no rows the placeholders are returned; otherwise the query itself is returned,
        // which may hold fewer than five rows and is not padded.
        if (query.eof()) {
            return dataOut.setState(1);
        } else {
            return query.setState(1);
        }
    }
}
