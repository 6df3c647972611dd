/*
 * Answers an asset movement query by collecting finished AF, BD, AJ and BF document lines into the
 * service output, then adding display names to every row. search reads the request head. A TB_
 * value picks the one matching loader through TBType, and with no TB_ all four loaders run in the
 * order AF, BD, AJ, BF. Each loader builds its own header/body join from the same head filters and
 * appends the result to the shared output. Rows therefore stay grouped by document kind, sorted by
 * date and number only within each group. After loading, search walks the output once to fill
 * ware, department, user and type names.
 */
package com.sytenix.pa.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;

import com.sytenix.pa.entity.WareClassEntity;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.person.entity.PhrEntity;

@Description("资产进出查询")
@Component
@Scope("prototype")
public class SvrWareInOut extends CustomService {
    /**
     * Maps the four TB_ codes handled here to translated labels for TypeName_. A code missing from
     * the map makes get return null, so TypeName_ is then set to null.
     */
    private static final Map<String, String> items = new HashMap<>();
    static {
        items.put("AF", Lang.as("进库"));
        items.put("BD", Lang.as("领用"));
        items.put("AJ", Lang.as("还库"));
        items.put("BF", Lang.as("报废"));
    }

    public boolean search() {
        var dataOut = this.dataOut();
        var head = this.dataIn().head();
        // 单据类型
        if (head.hasValue("TB_")) {
            // Only AF, BD, AJ and BF load rows here; any other type TBType.of returns loads
            // nothing, as the switch has no default.
            String TB_ = head.getString("TB_");
            switch (TBType.of(TB_)) {
                case AF:
                    this.getDataAF(dataOut);
                    break;
                case BD:
                    this.getDataBD(dataOut);
                    break;
                case AJ:
                    this.getDataAJ(dataOut);
                    break;
                case BF:
                    this.getDataBF(dataOut);
            }
        } else {
            // Without TB_ all four loaders append to one output. MaxRecord_ caps each query
            // separately, so MaxRecord_ = 100 can give up to 400 rows in total.
            this.getDataAF(dataOut);
            this.getDataBD(dataOut);
            this.getDataAJ(dataOut);
            this.getDataBF(dataOut);
        }
        // 建立池子

        final var findDepts = EntityQuery.findBatch(this, DeptEntity.class);
        // The three lookups are created once, after all rows are loaded, and reused for every row
        // of the loop.
        final var findUsers = EntityQuery.findBatch(this, PhrEntity.class);
        final var findWare = EntityQuery.findBatch(this, WareClassEntity.class);

        var dsOut = this.dataOut();
        // dsOut comes from the same dataOut() call that gave the loaders their target, and first()
        // rewinds it before walking every appended row.
        dsOut.first();
        while (dsOut.fetch()) {
            // 存货
            var wareName = findWare.getOrDefault(WareClassEntity::getWareName_, dsOut.getString("ClassCode_"));
            dsOut.setValue("WareName_", wareName);
            // 收货部门
            var deptName = findDepts.getOrDefault(DeptEntity::getName_, dsOut.getString("DeptCode_"));
            // For AJ rows DeptCode_ carries the header's GoalDeptCode_, aliased in getDataAJ, so
            // DeptName_ names that department.
            dsOut.setValue("DeptName_", deptName);
            // 客服人员
            var pName = findUsers.getOrDefault(PhrEntity::getName_, dsOut.getString("UserCode_"));
            dsOut.setValue("UserName_", pName);
            // 单据类型
            var tbType = dsOut.getString("TB_");
            // Turns the code into its label, e.g. "BF" becomes the translated 报废 text.
            tbType = items.get(tbType);
            dsOut.setValue("TypeName_", tbType);
        }
        return true;
    }

    // 进货单
    public void getDataAF(DataSet dataOut) {
        // Reads finished AF headers joined to their body lines for the current corp and appends
        // them to dataOut. Each request filter is added only when its head field has a value.
        var sql = new BuildQuery(this);
        var head = this.dataIn().head();
        sql.byField("h.CorpNo_", this.getCorpNo());
        sql.add("select h.UserCode_,h.TBNo_,h.TB_,h.TBDate_,h.DeptCode_,h.SalesName_,");
        sql.add("b.ClassCode_,b.It_,b.WareSpec_,b.WareCode_,b.Remark_,b.Num_,b.Unit_,b.OriAmount_");
        sql.add("from %s h", "ware_afh");
        // Joining on both CorpNo_ and TBNo_ gives one row per body line, and a header with no
        // lines yields no row.
        sql.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ware_afb");
        sql.setOrderText("order by h.TBDate_,h.TBNo_");
        // 单据日期
        if (head.hasValue("TBDate_From")) {
            // Only TBDate_From decides whether the range is added, but both TBDate_From and
            // TBDate_To are read into it.
            sql.byBetween("h.TBDate_", head.getFastDate("TBDate_From"), head.getFastDate("TBDate_To"));
        }
        // 收货部门
        if (head.hasValue("DeptCode_")) {
            sql.byField("h.DeptCode_", head.getString("DeptCode_"));
        }
        // 单据类型
        if (head.hasValue("TB_")) {
            // When search dispatched on TB_, this adds the same value again as a header filter.
            sql.byField("h.TB_", head.getString("TB_"));
        }
        // 查询引擎
        if (head.hasValue("SearchText_")) {
            String[] searchFields = new String[]{"b.WareSpec_", "b.WareCode_", "h.TBNo_", "h.Remark_", "b.Remark_", "h.SalesName_"};
            // One search text is matched through byLink across body spec, code and remark and
            // header number, remark and sales name.
            sql.byLink(searchFields, head.getString("SearchText_"));
        }
        // 客服人员
        if (head.hasValue("UserCode_")) {
            // UserCode_ goes through byLink like the search text, not byField as DeptCode_ does.
            sql.byLink(new String[]{"h.UserCode_"}, head.getString("UserCode_"));
        }
        // 确认是否完工
        sql.byField("h.Final_", true);
        // 是否限制最大记录数
        if (head.hasValue("MaxRecord_")) {
            // Limits only this loader's query, not the combined output search returns.
            sql.setMaximum(head.getInt("MaxRecord_"));
        }
        var cdsTranAF = sql.open();
        // 返回参数
        dataOut.appendDataSet(cdsTranAF);
    }

    // 领用单
    public void getDataBD(DataSet dataOut) {
        // Same filters and columns as getDataAF, reading the BD header and body tables.
        var sql = new BuildQuery(this);
        var head = this.dataIn().head();
        sql.byField("h.CorpNo_", this.getCorpNo());
        sql.add("select h.UserCode_,h.TBNo_,h.TB_,h.TBDate_,h.DeptCode_,h.SalesName_,");
        sql.add("b.ClassCode_,b.It_,b.WareSpec_,b.WareCode_,b.Remark_,b.Num_,b.Unit_,b.OriAmount_");
        sql.add("from %s h", "ware_bdh");
        sql.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ware_bdb");
        sql.setOrderText("order by h.TBDate_,h.TBNo_");
        // 单据日期
        if (head.hasValue("TBDate_From")) {
            sql.byBetween("h.TBDate_", head.getFastDate("TBDate_From"), head.getFastDate("TBDate_To"));
        }
        // 收货部门
        if (head.hasValue("DeptCode_")) {
            sql.byField("h.DeptCode_", head.getString("DeptCode_"));
        }
        // 单据类型
        if (head.hasValue("TB_")) {
            sql.byField("h.TB_", head.getString("TB_"));
        }
        // 查询引擎
        if (head.hasValue("SearchText_")) {
            String[] searchFields = new String[]{"b.WareSpec_", "b.WareCode_", "h.TBNo_", "h.Remark_", "b.Remark_", "h.SalesName_"};
            sql.byLink(searchFields, head.getString("SearchText_"));
        }
        // 客服人员
        if (head.hasValue("UserCode_")) {
            sql.byLink(new String[]{"h.UserCode_"}, head.getString("UserCode_"));
        }
        // 确认是否完工
        sql.byField("h.Final_", true);
        // 是否限制最大记录数
        if (head.hasValue("MaxRecord_")) {
            sql.setMaximum(head.getInt("MaxRecord_"));
        }
        var cdsTranBD = sql.open();
        // 返回参数
        dataOut.appendDataSet(cdsTranBD);
    }

    // 还库单
    public void getDataAJ(DataSet dataOut) {
        // Same filters as getDataAF over the AJ tables, except that the department comes from
        // GoalDeptCode_.
        var sql = new BuildQuery(this);
        var head = this.dataIn().head();
        sql.byField("h.CorpNo_", this.getCorpNo());
        // GoalDeptCode_ is aliased to DeptCode_ so AJ rows share the column that search resolves
        // to DeptName_.
        sql.add("select h.UserCode_,h.TBNo_,h.TB_,h.TBDate_,h.GoalDeptCode_ as DeptCode_,h.SalesName_,");
        sql.add("b.ClassCode_,b.It_,b.WareSpec_,b.WareCode_,b.Remark_,b.Num_,b.Unit_,b.OriAmount_");
        sql.add("from %s h", "ware_ajh");
        sql.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ware_ajb");
        sql.setOrderText("order by h.TBDate_,h.TBNo_");
        // 单据日期
        if (head.hasValue("TBDate_From")) {
            sql.byBetween("h.TBDate_", head.getFastDate("TBDate_From"), head.getFastDate("TBDate_To"));
        }
        // 收货部门
        if (head.hasValue("DeptCode_")) {
            // The DeptCode_ request filter is matched against GoalDeptCode_, the same column the
            // alias exposes.
            sql.byField("h.GoalDeptCode_", head.getString("DeptCode_"));
        }
        // 单据类型
        if (head.hasValue("TB_")) {
            sql.byField("h.TB_", head.getString("TB_"));
        }
        // 查询引擎
        if (head.hasValue("SearchText_")) {
            String[] searchFields = new String[]{"b.WareSpec_", "b.WareCode_", "h.TBNo_", "h.Remark_", "b.Remark_", "h.SalesName_"};
            sql.byLink(searchFields, head.getString("SearchText_"));
        }
        // 客服人员
        if (head.hasValue("UserCode_")) {
            sql.byLink(new String[]{"h.UserCode_"}, head.getString("UserCode_"));
        }
        // 确认是否完工
        sql.byField("h.Final_", true);
        // 是否限制最大记录数
        if (head.hasValue("MaxRecord_")) {
            sql.setMaximum(head.getInt("MaxRecord_"));
        }
        var cdsTranAJ = sql.open();
        // 返回参数
        dataOut.appendDataSet(cdsTranAJ);
    }

    // 报废单
    public void getDataBF(DataSet dataOut) {
        // Same as getDataAF over the BF tables; search runs it last when no TB_ is given.
        var sql = new BuildQuery(this);
        var head = this.dataIn().head();
        sql.byField("h.CorpNo_", this.getCorpNo());
        sql.add("select h.UserCode_,h.TBNo_,h.TB_,h.TBDate_,h.DeptCode_,h.SalesName_,");
        sql.add("b.ClassCode_,b.It_,b.WareSpec_,b.WareCode_,b.Remark_,b.Num_,b.Unit_,b.OriAmount_");
        sql.add("from %s h", "ware_bfh");
        sql.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ware_bfb");
        sql.setOrderText("order by h.TBDate_,h.TBNo_");
        // 单据日期
        if (head.hasValue("TBDate_From")) {
            sql.byBetween("h.TBDate_", head.getFastDate("TBDate_From"), head.getFastDate("TBDate_To"));
        }
        // 收货部门
        if (head.hasValue("DeptCode_")) {
            sql.byField("h.DeptCode_", head.getString("DeptCode_"));
        }
        // 单据类型
        if (head.hasValue("TB_")) {
            sql.byField("h.TB_", head.getString("TB_"));
        }
        // 查询引擎
        if (head.hasValue("SearchText_")) {
            String[] searchFields = new String[]{"b.WareSpec_", "b.WareCode_", "h.TBNo_", "h.Remark_", "b.Remark_", "h.SalesName_"};
            sql.byLink(searchFields, head.getString("SearchText_"));
        }
        // 客服人员
        if (head.hasValue("UserCode_")) {
            sql.byLink(new String[]{"h.UserCode_"}, head.getString("UserCode_"));
        }
        // 确认是否完工
        sql.byField("h.Final_", true);
        // 是否限制最大记录数
        if (head.hasValue("MaxRecord_")) {
            sql.setMaximum(head.getInt("MaxRecord_"));
        }
        var cdsTranBF = sql.open();
        // 返回参数
        dataOut.appendDataSet(cdsTranBF);
    }
}
