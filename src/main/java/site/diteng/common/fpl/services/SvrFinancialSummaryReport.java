/*
 * Keeps a per-month, per-department freight summary in p_financial_summary and reads it back.
 * recalculate must run first for a year. It deletes that year's rows and rebuilds them by grouping
 * the corp's waybills with delivery_status_ 4 by month and department; if no waybills qualify, it
 * writes twelve empty month rows instead. search sums the stored rows per month across departments
 * and appends a total row. searchDeptDetail returns one month's department rows with corp and
 * department names added.
 */
package site.diteng.common.fpl.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.services.cache.OurInfoList;

/**
 * Monthly freight summary by department (p_financial_summary), built from the finished waybills: tonnage,
 * receivable (invoice_amount_) and payable (freight_amount_) amounts, profit their difference.
 */
@Component
@Scope("prototype")
public class SvrFinancialSummaryReport implements IService {
    /**
     * All three methods read or write this one table.
     */
    private static final String TABLE = "p_financial_summary";

    /** The months of year_ summed over departments, then their total (ym_ 合计). */
    public DataSet search(IHandle handle, DataRow headIn) {
        // Grouping only by ym_ merges the departments of each month into one row.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select ym_,sum(tonnage_) as tonnage_,sum(cr_amount_) as cr_amount_,sum(cp_amount_) as cp_amount_,");
        ds.add("sum(income_amount_) as income_amount_,sum(cost_amount_) as cost_amount_,sum(profit_) as profit_");
        ds.add("from %s", TABLE);
        var where = ds.addWhere().eq("corp_no_", handle.getCorpNo());
        // year_ is matched as a prefix of ym_, so a four-digit year picks every yyyyMM month of
        // that year; an empty year_ returns all months.
        if (!Utils.isEmpty(headIn.getString("year_")))
            where.like("ym_", headIn.getString("year_") + "%");
        where.build();
        ds.add("group by ym_ order by ym_");
        ds.openReadonly();
        DataSet dataOut = new DataSet();
        while (ds.fetch()) {
            dataOut.append();
            dataOut.current().copyValues(ds.current());
            dataOut.setValue("corp_no_", handle.getCorpNo());
            // year_ is cut from the first four characters of ym_, which assumes ym_ has at least
            // four characters, as the yyyyMM values written by recalculate do.
            dataOut.setValue("year_", ds.getString("ym_").substring(0, 4));
        }
        // After the loop dataOut is past its end only when no month was found, so an empty result
        // gets no total row.
        if (!dataOut.eof()) {
            DataRow total = new DataRow();
            // Each total is summed before the total row is appended, so it covers only the month
            // rows; months with profit 100.5 and -20 give 80.5.
            for (String field : new String[] { "tonnage_", "cr_amount_", "cp_amount_", "income_amount_", "cost_amount_",
                    "profit_" })
                total.setValue(field, dataOut.records().stream().mapToDouble(row -> row.getDouble(field)).sum());
            dataOut.append().current().copyValues(total);
            dataOut.setValue("corp_no_", handle.getCorpNo());
            // The total row carries the label in ym_ and gets no year_.
            dataOut.setValue("ym_", Lang.as("合计"));
        }
        return dataOut.setOk();
    }

    /** The departments of month ym_. */
    public DataSet searchDeptDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        // ym_ must be given; it is matched exactly, so it takes the stored six-character yyyyMM
        // form.
        DataValidateException.stopRun(Lang.as("年月不允许为空"), Utils.isEmpty(headIn.getString("ym_")));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select ym_,dept_code_,tonnage_,cr_amount_,cp_amount_,income_amount_,cost_amount_,profit_ from %s",
                TABLE);
        ds.addWhere().eq("corp_no_", handle.getCorpNo()).eq("ym_", headIn.getString("ym_")).build();
        ds.add("order by dept_code_");
        ds.openReadonly();
        // Departments are loaded once into a batch cache and looked up per row by dept_code_.
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        DataSet dataOut = new DataSet();
        while (ds.fetch()) {
            dataOut.append();
            dataOut.current().copyValues(ds.current());
            dataOut.setValue("corp_no_", handle.getCorpNo());
            // The corp short name is the same for every row; it is fetched per row from the
            // OurInfoList bean.
            dataOut.setValue("corp_name_", SpringBean.get(OurInfoList.class).getShortName(handle.getCorpNo()));
            dataOut.setValue("dept_name_", deptList.getOrDefault(DeptEntity::getName_, ds.getString("dept_code_")));
        }
        return dataOut.setOk();
    }

    /** Rebuilds the rows of year_ from the finished waybills of that year. */
    public DataSet recalculate(IHandle handle, DataRow headIn) throws DataValidateException {
        String year = headIn.getString("year_");
        DataValidateException.stopRun(Lang.as("计算年份不允许为空！"), Utils.isEmpty(year));
        MysqlQuery src = new MysqlQuery(handle);
        // date_format with '%Y%m' yields ym_ values such as 202403-style six-digit months, the key
        // the other methods read.
        src.add("select date_format(a.arrange_date_,'%Y%m') as ym_,a.dept_code_,");
        src.add("sum(a.unload_pound_list_) as tonnage_,sum(a.invoice_amount_) as cr_amount_,");
        src.add("sum(a.freight_amount_) as cp_amount_ from %s a", "p_arrange_car");
        // Only waybills with delivery_status_ 4 and an arrange_date_ inside the year count; the
        // range runs to the last second of the year.
        src.addWhere().eq("a.corp_no_", handle.getCorpNo()).eq("a.delivery_status_", 4)
                .between("a.arrange_date_", year + "-01-01 00:00:00", year + "-12-31 23:59:59").build();
        src.add("group by date_format(a.arrange_date_,'%Y%m'),a.dept_code_");
        src.openReadonly();

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", TABLE);
        ds.addWhere().eq("corp_no_", handle.getCorpNo()).like("ym_", year + "%").build();
        // Opened for editing so the year's old rows can be deleted and new ones appended through
        // the same query.
        ds.open();
        // Each delete removes the current row and moves to the next, so the loop empties the
        // year's rows before the rebuild.
        while (!ds.eof())
            ds.delete();
        while (src.fetch()) {
            double cr = src.getDouble("cr_amount_");
            double cp = src.getDouble("cp_amount_");
            ds.append();
            ds.setValue("corp_no_", handle.getCorpNo());
            ds.setValue("ym_", src.getString("ym_"));
            ds.setValue("dept_code_", src.getString("dept_code_"));
            ds.setValue("tonnage_", src.getDouble("tonnage_"));
            ds.setValue("cr_amount_", cr);
            ds.setValue("cp_amount_", cp);
            // Income mirrors the receivable amount and cost the payable amount.
            ds.setValue("income_amount_", cr);
            ds.setValue("cost_amount_", cp);
            // Profit is rounded to two decimals: cr 1000.456 and cp 400.123 give 600.33.
            ds.setValue("profit_", Utils.roundTo(cr - cp, -2));
            ds.post();
        }
        // a year without finished waybills gets its months at zero: the report, finding rows, stops recalculating
        if (ds.size() == 0) {
            // The placeholder rows set only corp, month and an empty dept_code_; their amounts are
            // left unset.
            for (int month = 1; month <= 12; month++) {
                ds.append();
                ds.setValue("corp_no_", handle.getCorpNo());
                // %02d pads the month, so month 3 becomes 03 and ym_ stays six characters.
                ds.setValue("ym_", String.format("%s%02d", year, month));
                ds.setValue("dept_code_", "");
                ds.post();
            }
        }
        DataSet dataOut = new DataSet();
        // Records_ is the number of rows now held for the year, 12 when only placeholders were
        // written.
        dataOut.head().setValue("Records_", ds.size());
        return dataOut.setOk();
    }
}
