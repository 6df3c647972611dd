/*
 * Builds the standard material cost for the parts at one BOM level for one year-month. It first
 * clears the corporation's ProductCost and t_product_cost_detail rows for that month. It then
 * loads the parts at that level, excluding those whose Classify_ is 1, prices each one, and
 * bulk-inserts one Productcost row per part. The price is the part's own InUP_ unless a cost
 * supplier is set, exists, and has a quote, in which case the quote is converted to a
 * tax-exclusive price.
 */
package com.sytenix.cost.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;

import com.sytenix.cost.entity.Productcost;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.trade.other.CostTools;

public class MaterialStandardCostCal {

    private IHandle handle;
    private String ym;
    private int level;

    /**
     * ym must be a numeric string, because each Productcost row parses it with Integer.valueOf.
     */
    public MaterialStandardCostCal(IHandle handle, String ym, int level) {
        this.handle = handle;
        this.ym = ym;
        this.level = level;
    }

    public void materialCal() {
        // 计算该阶成品原材料的标准成本
        // 组装物料信息
        EntityMany<PartinfoEntity> entityPart = EntityMany.open(handle, PartinfoEntity.class,
                (Consumer<SqlWhere>) where -> where.eq("BomLevel_", Integer.valueOf(level)).neq("Classify_", 1));

        // 删除数据
        BatchScript bs = new BatchScript(handle);
        // Both deletes filter only on corporation and month, not on BOM level, and run as one
        // batch before any insert.
        bs.add("delete from %s where CorpNo_='%s' and YM_=%s", "ProductCost", handle.getCorpNo(), ym);
        bs.addSemicolon();
        bs.add("delete from %s where corp_no_='%s' and ym_='%s';", "t_product_cost_detail",
                handle.getCorpNo(), ym);
        bs.exec();

        EntityMany<Productcost> entityPro = EntityMany.open(handle, Productcost.class,
                (Consumer<SqlWhere>) where -> where.eq("YM_", ym).eq("BomLevel_", Integer.valueOf(level)));
        List<Productcost> proList = new ArrayList<>();
        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
        for (PartinfoEntity item : entityPart) {
            String partCode = item.getCode_();
            double inup = item.getInUP_();
            String supCode = item.getSupCode_();
            if (Utils.isNotEmpty(supCode)) {
                // 如果物料设置了成本供应商，则获取其供货单据的原币单价
                Optional<SupInfoEntity> supOptional = supBatch.get(supCode);
                if (supOptional.isPresent()) {
                    // 获取报价
                    DataSet mq = CostTools.getCDPrice(handle, supCode, partCode);
                    // Only the current row of the quote set is read; e.g. OriUP_ 113 with TaxRate_
                    // 0.13 gives 113 / 1.13 = 100 as the unit cost.
                    if (!mq.eof()) {
                        // 记录供应商报价的无税单价
                        inup = mq.getDouble("OriUP_") / (1 + mq.getDouble("TaxRate_"));
                    }
                }
            }

            // 物料单价成本赋值
            Productcost productcost = new Productcost();
            productcost.setYM_(Integer.valueOf(ym));
            productcost.setPartCode_(partCode);
            productcost.setBomLevel_(level);
            // Material and total unit cost get the same value; labor, make and other unit costs
            // are not assigned here.
            productcost.setMaterialUP_(inup);
            productcost.setTotalUP_(inup);
            proList.add(productcost);

        }
        entityPro.insert(proList);
    }
}
