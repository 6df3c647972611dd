/*
 * Serves the opening cost rows for order materials. search lists them with the part and material
 * details joined in by SQL. modify sets init_amount_, rounded to the company's cost precision.
 * importInit checks the current stock-cost year-month and then hands an import job for that month
 * to a queue, which does the work outside this call.
 */
package com.sytenix.cost.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.cost.entity.StockPartInitEntity;
import com.sytenix.cost.queue.QueueStockPartInit;
import com.sytenix.trade.queue.data.StockPartCostData;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.admin.services.options.corp.StockCostYearMonth;

@Component
public class SvrStockPartInit implements IService {

    /**
     * Rows are limited to the caller's company, and an inner join on PartInfo drops any row whose
     * part or material code has no part record.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.ym_,t.tb_no_,t.it_,t.part_code_,t.make_num_,t.ba_code_,t.init_num_,t.init_amount_,");
        ds.add("t.total_num_,p1.Spec_,p1.Unit_,p1.Desc_,p2.Spec_ as BASpec_,p2.Unit_ as BAUnit_,p2.Desc_ as BADesc_");
        ds.add("from %s t", "t_stock_part_init");
        ds.add("inner join %s p1 on p1.CorpNo_=t.corp_no_ and p1.Code_=t.part_code_", "PartInfo");
        ds.add("inner join %s p2 on p2.CorpNo_=t.corp_no_ and p2.Code_=t.ba_code_", "PartInfo");

        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        if (headIn.hasValue("tb_no_"))
            where.eq("t.tb_no_", headIn.getString("tb_no_"));

        // Groups the keyword conditions that follow so their or-branches do not escape the company
        // and order filters.
        SqlWhere search = where.AND();

        if (headIn.hasValue("part_code_")) {
            // One keyword matches the finished part by code, description or spec. A material
            // keyword is ANDed on in the same way against the material's part record.
            search.like("p1.Code_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p1.Desc_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p1.Spec_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All);
        }

        if (headIn.hasValue("ba_code_")) {
            search.AND().like("p2.Code_", headIn.getString("ba_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p2.Desc_", headIn.getString("ba_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p2.Spec_", headIn.getString("ba_code_"), SqlWhere.LinkOptionEnum.All);
        }

        if (headIn.hasValue("maxRecord")) {
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        }

        where.build();
        ds.add("order by t.tb_no_ desc");
        ds.openReadonly();

        return ds.setState(1);
    }

    /**
     * Changes only init_amount_ on rows found by tb_no_, it_ and ba_code_, which has no year-month
     * part. A missing row raises WorkingException.
     */
    public DataSet modify(IHandle handle, DataSet dataIn) throws WorkingException, DataValidateException {
        int pointUP = CostCalMethod.getPoint(handle);
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("tb_no_");
            String it = dataIn.getString("it_");
            String baCode = dataIn.getString("ba_code_");
            double initAmount = dataIn.getDouble("init_amount_");

            DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));
            DataValidateException.stopRun(Lang.as("单序不允许为空！"), Utils.isEmpty(it));
            EntityOne<StockPartInitEntity> entity = EntityOne.open(handle, StockPartInitEntity.class, tbNo, it, baCode)
                    .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("订单 %s-%s 材料 %s 的明细不存在 "), tbNo, it, baCode)));
            // The amount is rounded to the decimal places set for cost calculation; with pointUP
            // 2, an input of 12.3456 is stored as 12.35.
            entity.update(item -> item.setInit_amount_(Utils.roundTo(initAmount, pointUP)));
        }
        return new DataSet().setState(1);
    }

    /**
     * Does no import itself: it returns state 1 as soon as the job is queued, so the caller does
     * not wait for the import to finish.
     */
    public DataSet importInit(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = StockCostYearMonth.getYearMonth(handle);
        if (Utils.isEmpty(ym)) {
            throw new DataValidateException(Lang.as("存货成本年月为空，请在系统参数设置中设置成本年月"));
        }

        // Runs before the job is queued, so an exception from this check for the month stops any
        // job from being queued.
        TAppACLockedSet.checkBusinessColse(handle, ym);

        QueueStockPartInit queue = SpringBean.get(QueueStockPartInit.class);
        queue.appendToLocal(handle, new StockPartCostData(ym));
        return new DataSet().setState(1);
    }
}
