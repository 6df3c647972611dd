package site.diteng.common.trade.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.context.ApplicationContext;

import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.trade.entity.ProjectCostEntity;
import site.diteng.common.trade.queue.data.CalCostPriceData;

/**
 * Base of the moving-cost calculators, one bean a document type, named CostCalSource + TB (for
 * example CostCalSourceAB). A calculator turns a confirmed document into lines (getDetailData),
 * writes one shift-cost row a line with the running balance of the part (calCostPrice), and then
 * refreshes the part's monthly cost total (calCost).
 */
public abstract class ICostCalSource {
    /** bean name prefix of the calculators */
    public static final String BeanPrefix = "CostCalSource";

    /**
     * The calculator of a document type, or null when that type has none.
     */
    public static ICostCalSource getBean(String tb) {
        if (Utils.isEmpty(tb))
            return null;
        ApplicationContext context = SpringBean.context();
        if (context == null)
            return null;
        String beanName = BeanPrefix + tb;
        if (!context.containsBean(beanName))
            return null;
        return context.getBean(beanName, ICostCalSource.class);
    }

    /**
     * Lines of the document that take part in the moving cost; types that only feed the cost center
     * have none.
     */
    public List<CalCostPriceData> getDetailData(IHandle handle, String tbNo, int pointUP) {
        return new ArrayList<>();
    }

    /**
     * Writes the shift-cost rows of the lines; types that only feed the cost center write nothing.
     */
    public void calCostPrice(IHandle handle, List<CalCostPriceData> lists, int pointUP) {
    }

    /**
     * The part's last balance: the shift-cost row written last, else its opening cost record, else
     * zeros. Fields: lastAmount, lastStock, lastup.
     */
    protected DataRow getLastData(IHandle handle, String partCode, int pointUP) {
        DataRow result = new DataRow();
        result.setValue("lastAmount", 0d);
        result.setValue("lastStock", 0d);
        result.setValue("lastup", 0d);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select cost_amount_,cost_stock_,costup_ from %s", "t_shift_cost");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo()).eq("part_code_", partCode);
        where.build();
        query.add("order by UID_ desc");
        query.setMaximum(1);
        query.openReadonly();
        if (!query.eof()) {
            result.setValue("lastAmount", query.getDouble("cost_amount_"));
            result.setValue("lastStock", query.getDouble("cost_stock_"));
            result.setValue("lastup", query.getDouble("costup_"));
            return result;
        }
        MysqlQuery init = CostTools.openInitCost(handle, partCode);
        if (!init.eof()) {
            result.setValue("lastAmount", init.getDouble("amount_"));
            result.setValue("lastStock", init.getDouble("stock_"));
            result.setValue("lastup", Utils.roundTo(init.getDouble("costup_"), pointUP));
        }
        return result;
    }

    /**
     * Reference unit price (without tax) of a part that has neither stock nor price yet: the
     * supplier's effective supply price, else the part's purchase price divided by 1 + the
     * supplier's tax rate, else the part's purchase price.
     */
    protected double getPrice(IHandle handle, String partCode, BatchCache<PartinfoEntity> partBatch,
            BatchCache<SupInfoEntity> supBatch, int pointUP) {
        Optional<PartinfoEntity> part = partBatch.get(partCode);
        if (part.isEmpty())
            return 0;
        double inup = CostTools.num(part.get().getInUP_());
        String supCode = part.get().getSupCode_();
        if (Utils.isEmpty(supCode))
            return Utils.roundTo(inup, pointUP);
        Optional<SupInfoEntity> sup = supBatch.get(supCode);
        if (sup.isEmpty())
            return Utils.roundTo(inup, pointUP);
        var price = CostTools.getCDPrice(handle, supCode, partCode);
        if (!price.eof())
            return Utils.roundTo(price.getDouble("OriUP_") / (1 + price.getDouble("TaxRate_")), pointUP);
        double taxRate = CostTools.num(sup.get().getTaxRate_());
        return Utils.roundTo(inup / (1 + taxRate), pointUP);
    }

    /**
     * Share of the part itself in the planned cost of the month (ProjectCost part_ratio_); 1 when
     * the month has no plan, so prices stay as they are.
     */
    protected double getPartCostRatio(IHandle handle, String ym) {
        EntityOne<ProjectCostEntity> entity = EntityOne.open(handle, ProjectCostEntity.class, ym);
        if (entity.isEmpty())
            return 1;
        double ratio = entity.dataSet().getDouble("part_ratio_");
        if (ratio <= 0)
            return 1;
        return ratio;
    }

    /**
     * Rebuilds the part's row of the trade cost total (t_stock_cost_total) for the month from its
     * opening balance and its shift-cost rows of that month.
     */
    protected void calCost(IHandle handle, String ym, String partCode) {
        CostTools.calPartCostTotal(handle, ym, partCode, Lang.as("总仓"));
    }
}
