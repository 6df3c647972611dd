/*
 * Lists, adds, edits, deletes and exports per-part cost adjustment amounts keyed by year-month,
 * part code and cw code. append, modify and delete never take the cw code from the request; they
 * read it from the QueueStockCostTotal bean, so they only touch rows under that code. search and
 * download can return rows of any code. Writes reject an empty part or month, run the period
 * closing check, and round amounts to the company precision before saving.
 */
package com.sytenix.trade.services;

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

import com.sytenix.cost.queue.QueueStockCostTotal;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.cost.entity.StockCostAdjustEntity;

@Component
public class SvrCostAdjust implements IService {

    public DataSet search(IHandle handle, DataRow headIn) {
        var ds = new MysqlQuery(handle);
        ds.add("select t.part_code_,p.Desc_,p.Spec_,p.Unit_,t.ym_,t.amount_,t.cw_code_,");
        ds.add("p.Brand_,p.Class1_,p.Class2_,p.Class3_,t.remark_");
        ds.add("from %s t", "t_stock_cost_adjust");
        // The inner join drops adjustment rows whose part code has no PartInfo row in the same
        // company.
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        var where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        // The keyword is matched with like against part code, description or spec, and a match in
        // any one of them is enough.
        var search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("t.part_code_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("partClass")){
            // The class path is split on "->" into up to three levels. For example, "A->B" filters
            // Class1_ = A and Class2_ = B and leaves Class3_ unfiltered; any parts past the third
            // are ignored.
            String[] partClass = headIn.getString("partClass").split("->");
            if(partClass.length > 0){
                where.eq("p.Class1_", partClass[0]);
            }
            if(partClass.length > 1){
                where.eq("p.Class2_", partClass[1]);
            }
            if(partClass.length > 2){
                where.eq("p.Class3_", partClass[2]);
            }
        }
        if (headIn.hasValue("ym_")) {
            where.eq("t.ym_", headIn.getString("ym_"));
        }
        if (headIn.hasValue("Brand_")) {
            where.eq("p.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("cw_code_")) {
            where.eq("t.cw_code_", headIn.getString("cw_code_"));
        }
        // maxRecord caps the number of rows read; without it no limit is set here.
        if (headIn.hasValue("maxRecord")) {
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        }

        where.build();
        ds.openReadonly();

        return ds.setState(1);
    }


    /**
     * Creates one adjustment for the part and month. A row already present under the same ym, part
     * and cw code is rejected rather than overwritten; use modify to change it.
     */
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        String partCode = headIn.getString("part_code_");
        String ym = headIn.getString("ym_");
        // 检查
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), Utils.isEmpty(partCode));
        DataValidateException.stopRun(Lang.as("成本年月不允许为空！"), Utils.isEmpty(ym));
        int pointUP = CostCalMethod.getPoint(handle);// 小数精度
        TAppACLockedSet.checkBusinessColse(handle, ym);// 检查上个月业务是否结账

        // The cw code comes from the bean rather than headIn, and it forms part of both the lookup
        // key and the inserted row.
        String cwCode = SpringBean.get(QueueStockCostTotal.class).cwCode();
        double amount = headIn.getDouble("amount_");
        String remark = headIn.getString("remark_");
        EntityOne<StockCostAdjustEntity> entity = EntityOne.open(handle, StockCostAdjustEntity.class, ym, partCode, cwCode)
                .isPresentThrow(() -> new DataValidateException(Lang.as("该成本调整金额明细已存在")));
        entity.orElseInsert(item -> {
            item.setPart_code_(partCode);
            item.setYm_(ym);
            item.setCw_code_(cwCode);
            item.setAmount_(Utils.roundTo(amount, pointUP));
            item.setRemark_(remark);
        });
        return new DataSet().setState(1);
    }

    /**
     * Processes every row of dataIn in order, validating and then updating each. The first row
     * that fails a check or has no existing record throws and stops the loop.
     */
    public DataSet modify(IHandle handle, DataSet dataIn) throws WorkingException, DataValidateException {
        String cwCode = SpringBean.get(QueueStockCostTotal.class).cwCode();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("part_code_");
            String ym = dataIn.getString("ym_");
            double amount = dataIn.getDouble("amount_");

            // 检查
            DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), Utils.isEmpty(partCode));
            DataValidateException.stopRun(Lang.as("成本年月不允许为空！"), Utils.isEmpty(ym));
            int pointUP = CostCalMethod.getPoint(handle); // 小数精度
            TAppACLockedSet.checkBusinessColse(handle, ym); // 检查上个月业务是否结账

            EntityOne<StockCostAdjustEntity> entity = EntityOne.open(handle, StockCostAdjustEntity.class, ym, partCode, cwCode)
                    .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("商品编号 %s 不存在"), partCode)));
            entity.update(item -> {
                item.setAmount_(Utils.roundTo(amount, pointUP));
                // The remark is replaced by the row's value, so a blank input remark overwrites
                // the stored one.
                item.setRemark_(dataIn.getString("remark_"));
            });
        }
        return new DataSet().setState(1);
    }

    /**
     * Removes the row for the part, month and bean cw code; a missing row throws instead of being
     * ignored.
     */
    public DataSet delete(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        String partCode = headIn.getString("part_code_");
        String ym = headIn.getString("ym_");

        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), Utils.isEmpty(partCode));
        DataValidateException.stopRun(Lang.as("成本年月不允许为空！"), Utils.isEmpty(ym));
        //检查上个月业务是否结账
        TAppACLockedSet.checkBusinessColse(handle, ym);
        String cwCode = SpringBean.get(QueueStockCostTotal.class).cwCode();
        EntityOne<StockCostAdjustEntity> entity = EntityOne.open(handle, StockCostAdjustEntity.class, ym, partCode, cwCode)
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("商品编号 %s 不存在"), partCode)));
        entity.delete();
        return new DataSet().setState(1);
    }


    /**
     * Unlike search, this filters by exact values of the request keys ym and code, not ym_ and
     * part_code_, with no cw filter. It throws when nothing matches rather than returning an empty
     * set.
     */
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.part_code_,p.Desc_,p.Spec_,p.Unit_,t.ym_,t.amount_,t.cw_code_,");
        ds.add("p.Brand_,p.Class1_,p.Class2_,p.Class3_,t.remark_");
        ds.add("from %s t", "t_stock_cost_adjust");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");

        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        where.eq("t.ym_", headIn.getString("ym"));
        where.eq("t.part_code_", headIn.getString("code"));
        where.build();
        ds.openReadonly();
        if (ds.eof()) {
            throw new DataValidateException(Lang.as("未查询到数据！"));
        }
        // Adds DescSpec_ to each row: the description alone, or the description, a full-width
        // comma and the spec when the spec is not empty. For example, Desc_ bolt with Spec_ M6
        // gives bolt，M6.
        while (ds.fetch()) {
            ds.setValue("DescSpec_", ds.getString("Desc_"));
            if (Utils.isNotEmpty(ds.getString("Spec_"))) {
                ds.setValue("DescSpec_", ds.getString("Desc_") + "，" + ds.getString("Spec_"));
            }
        }
        return ds.setOk();
    }
}
