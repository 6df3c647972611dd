/*
 * Records and costs the lines of a document whose header carries a customer code, exchange rate
 * and sales code, on top of the shared ICostCalSource base. insertDetail copies each detail row of
 * a header/body DataSet pair into CostCalCenterEntity, at most once per document number, at the
 * exchange-rate-converted unit price. getDetailData rebuilds the same line values as
 * CalCostPriceData from the Tranb2h header and Tranb2b body entities. calCostPrice takes such a
 * list and derives remaining stock, issued amount and moving unit cost from the part's last
 * figures. It then writes one ShiftCostEntity per line and calls the inherited calCost for that
 * part and month.
 */
package com.sytenix.trade.other.source.be;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;

import com.sytenix.trade.entity.CostCalCenterEntity;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.retail.entity.Tranb2b;
import site.diteng.common.retail.entity.Tranb2h;
import site.diteng.common.trade.entity.ShiftCostEntity;
import site.diteng.common.trade.other.ICostCalSource;
import site.diteng.common.trade.queue.data.CalCostPriceData;

@Component
public class CostCalSourceBE extends ICostCalSource {

    public void insertDetail(IHandle handle, DataSet dsH, DataSet dsB) {
        String tbNo = dsH.getString("TBNo_");
        EntityMany<CostCalCenterEntity> entityCost = EntityMany.open(handle, CostCalCenterEntity.class, tbNo);
        // A document number that already has any cost rows makes insertDetail return at once, so
        // repeating the call never inserts its rows twice; otherwise entityCost is reused as the
        // target of the inserts below.
        if (entityCost.isPresent()) {
            return;
        }

        //查询CostCalMethod是否计算金额小数位
        dsB.first();
        // pointUP is the rounding scale handed to Utils.roundTo for every unit price in the loop,
        // read once per call rather than per row.
        int pointUP = CostCalMethod.getPoint(handle);
        //循环插入成本积存档
        while (dsB.fetch()) {
            // Example: OriUP_ 10 with ExRate_ 7.1 gives 71 before rounding at pointUP.
            double oriUP = Utils.roundTo(dsB.getDouble("OriUP_") * dsH.getDouble("ExRate_"), pointUP);
            entityCost.insert(item -> {
               item.setTb_(dsH.getString("TB_"));
               item.setTb_date_(dsH.getDatetime("TBDate_"));
               item.setTb_no_(tbNo);
               item.setIt_(dsB.getInt("It_"));
               item.setType_(false);
               item.setObj_code_(dsH.getString("CusCode_"));
               item.setPart_code_(dsB.getString("PartCode_"));
               item.setCw_code_(dsB.getString("CWCode_"));
               item.setNum_(dsB.getDouble("Num_"));
               // A row whose SpareNum_ is above zero is stored with a zero unit price;
               // getDetailData applies the same rule, so both paths agree.
               item.setOri_up_(dsB.getDouble("SpareNum_") > 0 ? 0 : oriUP);
               item.setTo_cost_(false);
               item.setConfirm_time_(new Datetime());
            });
        }
    }

    @Override
    public void calCostPrice(IHandle handle, List<CalCostPriceData> lists, int pointUP) {
        for (CalCostPriceData list : lists) {
            //循环计算成本
            String tbNo = list.getTbNo();
            int it = list.getIt();
            String partCode = list.getPartCode();
            double num = list.getNum();
            double oriUP = list.getOriup();
            //取这条货上次的库存
            /*上次金额，上次库存，上次单价*/
            DataRow dataRow = getLastData(handle, partCode, pointUP);
            double lastAmount = dataRow.getDouble("lastAmount");
            double lastStock = dataRow.getDouble("lastStock");
            double lastup = dataRow.getDouble("lastup");

            //减去实际需要扣除的库存(修改库存)
            double stock = Utils.roundTo(lastStock - num, - 4);
            //重新计算上次发出成本(上次成本单价*数量 或 上次成本金额) => 根据判断 stock=0 为空
            double usedAmount = stock == 0 ? lastAmount : Utils.roundTo(num * lastup, pointUP);
            //实际成本金额(计算成本金额)
            double costAmount = Utils.roundTo(lastAmount - usedAmount, pointUP);
            //实际成本单价(根据成本单价计算)
            double costPrice = stock == 0 ? lastup : Utils.roundTo(costAmount / stock, pointUP);

            //插入这条货的移动成本记录
            EntityOne<ShiftCostEntity> entityShift = EntityOne.open(handle, ShiftCostEntity.class, tbNo, String.valueOf(it));
            // With lastAmount 100, lastStock 10, lastup 10 and num 4, stock is 6, usedAmount 40,
            // costAmount 60 and costPrice 10; with num 10 stock reaches 0, so the whole 100 is
            // issued, costAmount is 0 and costPrice keeps lastup instead of dividing by zero. The
            // record is keyed by document number and line number and inserted only when absent, so
            // a rerun keeps the first figures.
            if (entityShift.isEmpty()) {
                entityShift.orElseInsert(item -> {
                    item.setTb_(list.getTb());
                    item.setTb_date_(list.getTbDate());
                    item.setTb_no_(tbNo);
                    item.setIt_(it);
                    item.setType_(list.isType());
                    item.setObj_code_(list.getObjCode());
                    item.setPart_code_(partCode);
                    item.setCw_code_(list.getCwCode());
                    item.setNum_(num);
                    // inup_ keeps the line's converted price, while lastup_ holds the previous
                    // unit cost that priced the issued amount.
                    item.setInup_(oriUP);
                    item.setLastup_(lastup);
                    item.setAmount_(usedAmount);
                    item.setCost_amount_(costAmount);
                    item.setCostup_(costPrice);
                    item.setCost_stock_(stock);
                    item.setSales_code_(list.getSalesCode());
                });
            }
            //保存成本积存档并完成计算
            String ym = list.getTbDate().getYearMonth();
            // calCost runs for every line, including lines whose shift record already existed,
            // using the month of the line's own document date.
            calCost(handle, ym, partCode);
        }
    }

    @Override
    public List<CalCostPriceData> getDetailData(IHandle handle, String tbNo, int pointUP) {
        EntityOne<Tranb2h> entityH = EntityOne.open(handle, Tranb2h.class, tbNo);
        // The header supplies the exchange rate, customer, sales code and date shared by every
        // line built below.
        Tranb2h itemH = entityH.get();
        EntityMany<Tranb2b> entityB = EntityMany.open(handle, Tranb2b.class, tbNo);
        List<CalCostPriceData> lists = new ArrayList<>();
        for (Tranb2b itemB : entityB) {
            double oriUP = Utils.roundTo(itemB.getOriUP_() * itemH.getExRate_(), pointUP);
            CalCostPriceData item = new CalCostPriceData();
            item.setTb(itemH.getTB_());
            item.setTbDate(itemH.getTBDate_());
            item.setTbNo(tbNo);
            item.setIt(itemB.getIt_());
            item.setType(false);
            item.setObjCode(itemH.getCusCode_());
            item.setPartCode(itemB.getPartCode_());
            item.setCwCode(itemB.getCWCode_());
            item.setNum(itemB.getNum_());
            // Same spare-quantity rule as insertDetail: SpareNum_ above zero gives an oriup of 0.
            item.setOriup(itemB.getSpareNum_() > 0 ? 0 : oriUP);
            item.setSalesCode(itemH.getSalesCode_());
            lists.add(item);
        }
        return lists;
    }
}
