/*
 * Keeps the per-month standard labour, manufacturing and other costs of each process in
 * ProduceProcCostEntity rows, keyed by cost year-month and process code. search returns the rows
 * that match the optional filters, with each process name looked up from the BomProcessEntity
 * batch cache. append, modify and delete each first require both key fields. Each then opens the
 * single row for the pair (ym, procCode) and checks whether it exists before inserting, updating
 * or removing it. The three cost amounts are rounded the same way on insert and on update.
 */
package com.sytenix.cost.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.cost.entity.ProduceProcCostEntity;

import org.springframework.stereotype.Component;

import site.diteng.common.pdm.entity.BomProcessEntity;

@Component
public class SvrProcStandardCost implements IService {
    /**
     * 制程标准工费明细表
     * ym_：成本年月
     * proc_code_：制程代码
     * @param handle
     * @param headIn
     * @return
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        // Each filter is added only when its field has a value, so with neither field given the
        // where stays empty and every row the entity opens comes back.
        EntityMany<ProduceProcCostEntity> entity = EntityMany.open(handle, ProduceProcCostEntity.class, where -> {
            if (headIn.hasValue("ym_")) {
                where.eq("ym_", headIn.getString("ym_"));
            }
            if (headIn.hasValue("proc_code_")) {
                where.eq("proc_code_", headIn.getString("proc_code_"));
            }
        });
        // The set is detached with disableStorage before the loop below writes the extra
        // proc_name_ value into every row.
        DataSet data = entity.dataSet().disableStorage();
        //制程
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        while (data.fetch()) {
            String procCode = data.getString("proc_code_");
            // Looks the code up in the batch cache loaded once above instead of querying per row;
            // a code with no process gets the cache's default.
            data.setValue("proc_name_", procBatch.getOrDefault(BomProcessEntity::getName_, procCode));
        }
        return data.setOk();
    }

    /**
     * 添加制程标准工费明细
     * ym_：成本年月
     * proc_code_：制程代码
     * labor_cost_：人工工费
     * make_cost_：制费
     * other_cost_：其他工费
     * @param handle
     * @param headIn
     * @return
     * @throws DataValidateException
     * @throws DataQueryException
     */
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        final String ym = headIn.getString("ym_");
        final String procCode = headIn.getString("proc_code_");

        DataValidateException.stopRun(Lang.as("成本年月不允许为空！"), Utils.isEmpty(ym));
        DataValidateException.stopRun(Lang.as("制程不允许为空！"), Utils.isEmpty(procCode));

        // The key array order (year-month, then process code) must match the entity's key order,
        // or the lookup finds the wrong row or none.
        EntityOne<ProduceProcCostEntity> entity = EntityOne.open(handle, ProduceProcCostEntity.class, new String[]{ym, procCode});
        //查询数据存在校验
        entity.isPresentThrow(() -> new DataQueryException(Lang.as("成本年月 %s 已存在该制程的标准工费明细！"), ym));
        // The existence check above has already thrown for a duplicate, so this branch always
        // inserts; the key fields come from the validated input.
        entity.orElseInsert((item) -> {
            item.setYm_(ym);
            item.setProc_code_(procCode);
            // getDouble is read for each cost, and the value is rounded before it is stored.
            item.setLabor_cost_(Utils.roundTo(headIn.getDouble("labor_cost_"), -4));
            item.setMake_cost_(Utils.roundTo(headIn.getDouble("make_cost_"), -4));
            item.setOther_cost_(Utils.roundTo(headIn.getDouble("other_cost_"), -4));
        });
        return new DataSet().setOk();
    }


    /**
     * 修改制程标准工费明细
     * ym_：成本年月
     * proc_code_：制程代码
     * labor_cost_：人工工费
     * make_cost_：制费
     * other_cost_：其他工费
     * @param handle
     * @param headIn
     * @return
     * @throws DataValidateException
     * @throws DataQueryException
     */
    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        final String ym = headIn.getString("ym_");
        final String procCode = headIn.getString("proc_code_");

        DataValidateException.stopRun(Lang.as("成本年月不允许为空！"), Utils.isEmpty(ym));
        DataValidateException.stopRun(Lang.as("制程不允许为空！"), Utils.isEmpty(procCode));

        EntityOne<ProduceProcCostEntity> entity = EntityOne.open(handle, ProduceProcCostEntity.class, new String[]{ym, procCode});
        //查询数据存在校验
        entity.isEmptyThrow(() -> new DataQueryException(Lang.as("成本年月 %s 不存在该制程的标准工费明细！"), ym));
        // Only the three cost amounts change; the key pair stays the same because it is what
        // located the row.
        entity.update(item -> {
            item.setLabor_cost_(Utils.roundTo(headIn.getDouble("labor_cost_"), -4));
            item.setMake_cost_(Utils.roundTo(headIn.getDouble("make_cost_"), -4));
            item.setOther_cost_(Utils.roundTo(headIn.getDouble("other_cost_"), -4));
        });
        return new DataSet().setOk();
    }

    /**
     * 删除制程标准工费明细
     * ym_：成本年月
     * proc_code_：制程代码
     * @param handle
     * @param headIn
     * @return
     * @throws DataValidateException
     * @throws DataQueryException
     */
    public DataSet delete(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        final String ym = headIn.getString("ym_");
        final String procCode = headIn.getString("proc_code_");

        DataValidateException.stopRun(Lang.as("成本年月不允许为空！"), Utils.isEmpty(ym));
        DataValidateException.stopRun(Lang.as("制程不允许为空！"), Utils.isEmpty(procCode));

        EntityOne<ProduceProcCostEntity> entity = EntityOne.open(handle, ProduceProcCostEntity.class, new String[]{ym, procCode});
        //查询数据存在校验
        entity.isEmptyThrow(() -> new DataQueryException(Lang.as("成本年月 %s 不存在该制程的标准工费明细！"), ym));
        // Reached only after the empty check, so removing a missing row raises the "does not
        // exist" error instead of silently succeeding.
        entity.delete();
        return new DataSet().setOk();
    }
}
