/*
 * Answers office-supply queries for the caller's corporation and maintains an initial-cost table.
 * Every query is limited to handle.getCorpNo() and runs read-only SQL over the supply info, class,
 * document header and document body tables. Most query methods then walk the result rows and add
 * display names looked up in batch caches of department and personnel entities. The init-cost
 * methods work as a set: exportInitCost inserts or refreshes t_office_init_cost rows from current
 * stock grouped by name and spec, searchInitCost reads them back, and saveInitCost changes only
 * the unit price of a name/spec pair that already exists. Every method returns a DataSet with
 * state 1.
 */
package com.sytenix.charge.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.charge.entity.ChargeOfficeInitCost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.pdm.entity.DeptUserPermissionEntity;
import site.diteng.common.person.entity.PhrEntity;

@Description("物品库存表")
@Component
public class SvrChargeInfo implements IService {
    /**
     * User cache injected by Spring; search reads the caller's own department code from it, and an
     * unknown user gives an empty department.
     */
    @Autowired
    private UserList userList;

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrChargeInfo.class);
    }

    /**
     * Lists supply items whose class is not disabled. Optional WareCode_, DeptCode_, HCode_ and
     * CWCode_ values narrow the rows by equality, SearchText_ matches across ware code, class
     * code, spec and name, and SearchStock, when present, drops rows with zero stock. A class
     * shows when it is flagged visible or when one of the user's departments holds a permission
     * for it.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws WorkingException {
        BuildQuery query = new BuildQuery(handle);
        query.byField("wi.CorpNo_", handle.getCorpNo());
        query.byField("wc.Disable_", 0);
        if (headIn.hasValue("WareCode_")) {
            query.byField("wi.WareCode_", headIn.getString("WareCode_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            query.byField("wi.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("HCode_")) {
            query.byField("wi.HCode_", headIn.getString("HCode_"));
        }
        if (headIn.hasValue("CWCode_")) {
            query.byField("wi.CWCode_", headIn.getString("CWCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            query.byLink(new String[]{"wi.WareCode_", "wi.ClassCode_", "wi.WareSpec_", "wc.WareName_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("SearchStock")) {
            query.byParam("wi.Stock_<>0");
        }
        // collect the user's own department and the departments granted to the user
        String userDeptCode = this.userList.get(handle.getUserCode()).map(UserInfoEntity::getDeptCode_).orElse("");
        // Builds a quoted list ending in a comma, such as 'D01','D02', from the user's own
        // department plus each LinkDeptCode_ granted to the user in DeptUserPermissionEntity;
        // every code passes through Utils.safeString before it is quoted.
        StringBuilder stringBuilder = new StringBuilder("");
        if (!Utils.isEmpty(userDeptCode)) {
            stringBuilder.append("'");
            stringBuilder.append(Utils.safeString(userDeptCode));
            stringBuilder.append("'");
            stringBuilder.append(",");
        }
        DataSet dataOutDept = EntityMany.open(handle, DeptUserPermissionEntity.class, new String[]{handle.getUserCode()}).dataSet();
        for (dataOutDept.first(); dataOutDept.fetch(); ) {
            stringBuilder.append("'");
            stringBuilder.append(Utils.safeString(dataOutDept.getString("LinkDeptCode_")));
            stringBuilder.append("'");
            stringBuilder.append(",");
        }
        // With no department at all, only visible classes pass. Otherwise the trailing comma is
        // cut, so 'D01','D02', becomes 'D01','D02' for the IN list of the permission subquery.
        if (Utils.isEmpty(stringBuilder.toString())) {
            query.byParam("wc.IsVisible_ = 1");
        } else {
            String dept = stringBuilder.substring(0, stringBuilder.length() - 1);
            query.byParam(String.format("wc.IsVisible_ = 1 or exists(select * from %s where CorpNo_=%s and DeptCode_ in (%s) and ClassCode_=wi.ClassCode_)", new Object[]{"t_office_supply_permission", handle.getCorpNo(), dept}));
        }
        query.add("select wi.ClassCode_,wi.WareCode_,wi.HCode_,wi.DeptCode_,wi.WareSpec_,wc.WareName_,wi.Unit_,wi.Price_,wi.Remark_,cc.cost_up_ as CostUp_,");
        query.add("date_format(wi.InDate_,'%Y-%m-%d') as InDate_,date_format(wi.OutDate_,'%Y-%m-%d') as OutDate_,");
        query.add("date_format(wi.ScrapDate_,'%Y-%m-%d') as ScrapDate_,wi.Stock_,wi.CWCode_");
        query.add("from %s wi", new Object[]{"t_office_supply_info"});
        query.add("inner join %s wc on wi.CorpNo_=wc.CorpNo_ and wi.ClassCode_=wc.ClassCode_ and wc.Disable_=0", new Object[]{"t_office_supply_class"});
        // A left join, so an item with no matching collected cost row still appears, with CostUp_
        // null; the match is by corporation, ware name and spec.
        query.add("left join %s cc on wi.CorpNo_=cc.corp_no_ and wc.WareName_=cc.desc_ and wi.WareSpec_=cc.spec_", new Object[]{"t_office_cost_collect"});
        query.setOrderText("order by wi.ClassCode_,wi.WareCode_");
        query.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(query.dataSet());
        // Each row's DeptCode_ and HCode_ are resolved to names through batch caches; getOrDefault
        // gives a fallback when a code has no entry.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<PhrEntity> findWorkerName = EntityQuery.findBatch(handle, PhrEntity.class);
        while (dataOut.fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            String workerName = findWorkerName.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_"));
            dataOut.setValue("DeptName_", deptName);
            dataOut.setValue("HrName_", workerName);
        }
        return dataOut.setState(1);
    }

    /**
     * Builds what one employee (HCode_) holds by merging two queries and sorting them by OutDate_.
     * Serial-numbered items come from the info table, and non-serial items are summed from final
     * BU documents. Every row gets the department name plus the employee's name, position, mobile,
     * entry date and work status from the personnel cache.
     */
    @DataValidate(value = "HCode_", message = "员工工号不允许为空")
    public DataSet searchReport(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        BuildQuery stockQuery = new BuildQuery(handle);
        stockQuery.byField("wi.CorpNo_", handle.getCorpNo());
        // Only serial-numbered rows with Stock_ 0 and a non-null OutDate_ are taken for this
        // employee; the loop below rewrites Stock_ to 1, so each such row counts as one unit.
        stockQuery.byField("wi.Stock_", 0);
        stockQuery.byField("wi.HCode_", headIn.getString("HCode_"));
        stockQuery.byField("w.IsSerialNumber_", true);
        stockQuery.byParam("wi.OutDate_ is not null");
        if (headIn.hasValue("WareName_")) {
            stockQuery.byLink(new String[]{"WareName_"}, headIn.getString("WareName_"));
        }
        if (headIn.hasValue("CWCode_")) {
            stockQuery.byField("wi.CWCode_", headIn.getString("CWCode_"));
        }
        if (headIn.hasValue("search_text_")) {
            stockQuery.byLink(new String[]{"WareName_"}, headIn.getString("search_text_"));
        }
        stockQuery.add("select wi.Stock_, wi.HCode_,wi.DeptCode_,wi.WareSpec_,w.WareName_,wi.Unit_,wi.Remark_,");
        stockQuery.add("date_format(wi.OutDate_,'%Y-%m-%d') as OutDate_,wi.Stock_,wi.CWCode_");
        stockQuery.add("from %s wi", new Object[]{"t_office_supply_info"});
        stockQuery.add("inner join %s w on wi.CorpNo_=w.CorpNo_ and wi.ClassCode_=w.ClassCode_ and w.Disable_=0", new Object[]{"t_office_supply_class"});
        stockQuery.setOrderText("order by wi.ClassCode_,wi.WareCode_");
        stockQuery.openReadonly();
        DataSet returnData = stockQuery.dataSet();
        returnData.first();
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<PhrEntity> findHrBatch = EntityQuery.findBatch(handle, PhrEntity.class);
        while (returnData.fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, returnData.getString("DeptCode_"));
            // The personnel fields use the row's own HCode_, which equals the requested code
            // because the query filters on it.
            String hCode = returnData.getString("HCode_");
            returnData.setValue("Stock_", 1);
            returnData.setValue("IsSerialNumber_", true);
            returnData.setValue("DeptName_", deptName);
            returnData.setValue("Name_", findHrBatch.getOrDefault(PhrEntity::getName_, hCode));
            returnData.setValue("Position_", findHrBatch.getOrDefault(PhrEntity::getPosition_, hCode));
            returnData.setValue("Mobile_", findHrBatch.getOrDefault(PhrEntity::getMobile_, hCode));
            // When the employee is missing from the PHR cache, these fields are left empty.
            returnData.setValue("EntryDate_", findHrBatch.get(new String[]{hCode}).map(item -> item.getEntryDate_()).orElse(null));
            returnData.setValue("WorkStatus_", findHrBatch.get(new String[]{hCode}).map(item -> item.getWorkStatus_()).orElse(null));
        }
        dataOut.appendDataSet(returnData);
        BuildQuery outQuery = new BuildQuery(handle);
        // In the second query every row is filtered to the requested employee, so this single code
        // serves for all personnel lookups below.
        String hCode = headIn.getString("HCode_");
        outQuery.byField("h.CorpNo_", handle.getCorpNo());
        outQuery.byField("h.TB_", TBType.BU.name());
        outQuery.byField("h.Final_", Boolean.valueOf(true));
        outQuery.byField("h.HCode_", hCode);
        outQuery.byField("w.IsSerialNumber_", Boolean.valueOf(false));
        if (headIn.hasValue("WareName_")) {
            outQuery.byLink(new String[]{"w.WareName_"}, headIn.getString("WareName_"));
        }
        if (headIn.hasValue("CWCode_")) {
            outQuery.byField("b.CWCode_", headIn.getString("CWCode_"));
        }
        if (headIn.hasValue("search_text_")) {
            outQuery.byLink(new String[]{"WareName_"}, headIn.getString("search_text_"));
        }
        // Grouped by ware code, the sum of Num_ is the quantity issued and max TBDate_ is the
        // latest issue date. Example: two final BU documents issuing 3 and 2 of one ware give a
        // single row with Stock_ 5.
        outQuery.add("select max(h.TBDate_)as OutDate_,  w.IsSerialNumber_, sum(b.Num_)as Stock_,");
        outQuery.add("h.DeptCode_,h.HCode_,w.WareName_,b.WareSpec_,b.Remark_,b.Unit_,b.CWCode_");
        outQuery.add("from %s h", new Object[]{"t_office_supply_h"});
        outQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", new Object[]{"t_office_supply_b"});
        outQuery.add("inner join %s w on w.CorpNo_=b.CorpNo_ and w.ClassCode_=b.ClassCode_", new Object[]{"t_office_supply_class"});
        outQuery.setOrderText("Group by b.WareCode_ order by h.TBDate_,h.UpdateDate_,h.TBNo_");
        outQuery.openReadonly();
        DataSet data = outQuery.dataSet();
        data.first();
        while (data.fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, data.getString("DeptCode_"));
            data.setValue("DeptName_", deptName);
            data.setValue("Name_", findHrBatch.getOrDefault(PhrEntity::getName_, hCode));
            data.setValue("Position_", findHrBatch.getOrDefault(PhrEntity::getPosition_, hCode));
            data.setValue("Mobile_", findHrBatch.getOrDefault(PhrEntity::getMobile_, hCode));
            data.setValue("EntryDate_", findHrBatch.get(new String[]{hCode}).map(item -> item.getEntryDate_()).orElse(null));
            data.setValue("WorkStatus_", findHrBatch.get(new String[]{hCode}).map(item -> item.getWorkStatus_()).orElse(null));
        }
        dataOut.appendDataSet(data);
        // Both result sets are appended into dataOut first, so this sort interleaves serial and
        // non-serial rows by date.
        dataOut.setSort(new String[]{"OutDate_"});
        return dataOut.setState(1);
    }

    /**
     * Lists every final document line for one ware code, ordered by document date and then update
     * time, with department and employee names. TypeName is chosen from TB_: AU, BU, AT, FC, RM
     * and BL each map to their own localized label, and any other type leaves TypeName unset.
     */
    @DataValidate(value = "WareCode_", message = "代码不允许为空！")
    public DataSet searchHistory(IHandle handle, DataRow headIn) {
        String wareCode = headIn.getString("WareCode_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBDate_,h.TB_,h.DeptCode_,h.HCode_,b.TBNo_,b.It_,b.WareCode_,w.WareName_,b.WareSpec_,b.Unit_,b.Num_");
        query.add("from %s b", new Object[]{"t_office_supply_b"});
        query.add("inner join %s w on b.CorpNo_=w.CorpNo_ and b.ClassCode_=w.ClassCode_", new Object[]{"t_office_supply_class"});
        query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", new Object[]{"t_office_supply_h"});
        // The ware code is passed through safeString because it is formatted straight into the SQL
        // text.
        query.add("where b.CorpNo_='%s' and b.WareCode_='%s' and b.Final_=1", new Object[]{handle.getCorpNo(), Utils.safeString(wareCode)});
        query.add("order by h.TBDate_,h.UpdateDate_");
        query.open();
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(query);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<PhrEntity> findWorkerName = EntityQuery.findBatch(handle, PhrEntity.class);
        while (dataOut.fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            String workerName = findWorkerName.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_"));
            dataOut.setValue("DeptName_", deptName);
            dataOut.setValue("HrName_", workerName);
            // Each match ends with continue, so a row gets at most one label and the later
            // comparisons are skipped.
            if (TBType.AU.name().equals(dataOut.getString("TB_"))) {
                dataOut.setValue("TypeName", Lang.as("进库"));
                continue;
            }
            if (TBType.BU.name().equals(dataOut.getString("TB_"))) {
                dataOut.setValue("TypeName", Lang.as("领用"));
                continue;
            }
            if (TBType.AT.name().equals(dataOut.getString("TB_"))) {
                dataOut.setValue("TypeName", Lang.as("还库"));
                continue;
            }
            if (TBType.FC.name().equals(dataOut.getString("TB_"))) {
                dataOut.setValue("TypeName", Lang.as("请购"));
                continue;
            }
            if (TBType.RM.name().equals(dataOut.getString("TB_"))) {
                dataOut.setValue("TypeName", Lang.as("交接"));
                continue;
            }
            if (TBType.BL.name().equals(dataOut.getString("TB_"))) {
                dataOut.setValue("TypeName", Lang.as("报废"));
            }
        }
        return dataOut.setState(1);
    }

    /**
     * Reads the corporation's init-cost rows and computes amount_ as inup_*stock_; for example, a
     * unit price of 2.5 with stock 4 gives 10. DescSpec is matched against name or spec with
     * wildcards on both sides (LinkOptionEnum.All). The mere presence of inup_ drops rows whose
     * unit price is 0, whatever value it holds. maxRecord limits the number of rows returned.
     */
    public DataSet searchInitCost(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select desc_,spec_,inup_,stock_,tb_date_,inup_*stock_ as amount_");
        query.add("from %s", new Object[]{"t_office_init_cost"});
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        // A nested condition joined to the corporation filter with AND; the name and spec
        // alternatives are both built on it.
        SqlWhere search = where.AND();
        if (headIn.hasValue("DescSpec")) {
            search.like("desc_", headIn.getString("DescSpec"), SqlWhere.LinkOptionEnum.All).or().like("spec_", headIn.getString("DescSpec"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("inup_")) {
            where.neq("inup_", Integer.valueOf(0));
        }
        if (headIn.hasValue("maxRecord")) {
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        }
        where.build();
        query.openReadonly();
        return query.setState(1);
    }

    /**
     * For each input row, finds the init-cost record keyed by desc_ and spec_ and overwrites only
     * its unit price; stock and date stay as stored. An empty desc_ stops the call with a
     * DataValidateException, and a name/spec pair with no record throws WorkingException naming
     * both values.
     */
    public DataSet saveInitCost(IHandle handle, DataSet dataIn) throws WorkingException, DataValidateException {
        while (dataIn.fetch()) {
            String desc = dataIn.getString("desc_");
            String spec = dataIn.getString("spec_");
            double inup = dataIn.getDouble("inup_");
            DataValidateException.stopRun(Lang.as("物品名称不允许为空！"), Utils.isEmpty(desc));
            EntityOne<ChargeOfficeInitCost> entity = EntityOne.open(handle, ChargeOfficeInitCost.class, new String[]{desc, spec}).isEmptyThrow(() -> new WorkingException(String.format(Lang.as("物品 %s %s 不存在"), new Object[]{desc, spec})));
            entity.update(item -> item.setInup_(inup));
        }
        return (new DataSet()).setState(1);
    }

    /**
     * Copies current stock into the init-cost table, one record per ware name and spec. Each
     * record gets the summed stock, the price and the current time as tb_date_, and is inserted
     * when absent or updated otherwise. The returned DataSet holds no rows.
     */
    public DataSet exportInitCost(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sc.WareName_,si.WareSpec_,si.Price_,sum(si.Stock_) as Stock_");
        query.add("from %s si", new Object[]{"t_office_supply_info"});
        query.add("inner join %s sc on si.CorpNo_=sc.CorpNo_ and sc.ClassCode_=si.ClassCode_", new Object[]{"t_office_supply_class"});
        // Only rows with nonzero stock count, and the grouping merges items sharing a name and
        // spec. Example: two info rows of the same name and spec holding 3 and 4 give one record
        // with Stock_ 7.
        query.add("where si.CorpNo_='%s' and si.Stock_<>0", new Object[]{handle.getCorpNo()});
        query.add("group by sc.WareName_,si.WareSpec_");
        query.openReadonly();
        while (query.fetch()) {
            String desc = query.getString("WareName_");
            String spec = query.getString("WareSpec_");
            EntityOne<ChargeOfficeInitCost> entity = EntityOne.open(handle, ChargeOfficeInitCost.class, new String[]{desc, spec});
            // When no record exists for the pair, a new one is inserted with name, spec, stock,
            // price and date; continue then skips the update branch.
            if (entity.isEmpty()) {
                entity.orElseInsert(item -> {
                    item.setDesc_(desc);
                    item.setSpec_(spec);
                    item.setStock_(query.getDouble("Stock_"));
                    item.setInup_(query.getDouble("Price_"));
                    item.setTb_date_(new Datetime());
                });
                continue;
            }
            entity.update(item -> {
                item.setStock_(query.getDouble("Stock_"));
                item.setInup_(query.getDouble("Price_"));
                item.setTb_date_(new Datetime());
            });
        }
        return (new DataSet()).setState(1);
    }
}
