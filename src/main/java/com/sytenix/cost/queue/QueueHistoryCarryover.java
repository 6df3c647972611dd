/*
 * Rebuilds the cost calculation center rows for one company from its historical documents with
 * Status_ 1. execute runs in one transaction. It reads the carryover date from the cost parameter
 * table and deletes the CostCalCenterEntity rows it opens. It then runs one pass per document
 * family: purchase receipt, sales shipment, the B1 documents, material issue, work order receipt
 * and warehouse transfer. Each pass reads matching headers, loads their detail lines through openB
 * or an inline query, and pairs each line with its header by locate. It inserts one row per line,
 * or two for a transfer, with To_cost_ false, and a notice goes to the user after the commit.
 */
package com.sytenix.cost.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.trade.entity.CostCalCenterEntity;
import com.sytenix.trade.queue.data.StockPartCostData;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.trade.entity.InitCostEntity;

@Component
@Description(value = "历史数据结转队列")
public class QueueHistoryCarryover extends AbstractObjectQueue<StockPartCostData> {
    private static final Logger log = LoggerFactory.getLogger(QueueHistoryCarryover.class);

    @Override
    public Class<StockPartCostData> getClazz() {
        return StockPartCostData.class;
    }

    @Override
    public boolean execute(IHandle handle, StockPartCostData entity, MessageProps props) {
        // Every delete and insert below shares this transaction, so a pass that throws means
        // commit is never reached for this run.
        try (Transaction tx = new Transaction(handle)) {
            //获取存货成本参数表的结转日期
            EntityOne<InitCostEntity> entityInit = EntityOne.open(handle, InitCostEntity.class, where -> where.sqlText().setMaximum(1));
            // When the parameter table has no row, initTime stays null and every pass drops its
            // date filter, taking documents of any date.
            Datetime initTime = entityInit.isEmpty() ? null : entityInit.get().getTb_date_();

            //汇总数据
            EntityMany<CostCalCenterEntity> entityCal = EntityMany.open(handle, CostCalCenterEntity.class);
            // Clearing first makes a rerun replace, rather than add to, the rows the passes
            // insert. The open has no filter, so every row it loads is removed.
            entityCal.deleteAll();
            //A2.采购入库
            TBDetail_A2H(handle, initTime, "TranA2H", "TranA2B", entityCal);
            //B2.销售出货
            TBDetail_B2H_B1H(handle, initTime, "TranB2H", "TranB2B", entityCal);
            //B1少退少补
            TBDetail_B2H_B1H(handle, initTime, "TranB1H", "TranB1B", entityCal);
            //D2 领料(包含领料归还)
            TBDetail_D2H(handle, initTime, "TranD2H", "TranD2B", entityCal);
            //C2工单入库
            TBDetail_C2H(handle, initTime, "TranC2H", "TranC2B", entityCal);
            //B3仓库转拨
            TBDetail_B3H(handle, initTime, "TranB3H", "TranB3B", entityCal);
            // Reached only after all six passes finish without an exception.
            tx.commit();

            // The notice goes to the user of the handle. It is sent after the commit, so if
            // sending throws, the data stays committed while the catch still returns false.
            MVDefaultSender sender = new MVDefaultSender(handle.getUserCode(), Lang.as("历史数据结转"), Lang.as("历史数据结转完成，您可以前往查询数据"));
            sender.send(handle);
            return true;
        } catch (Exception e) {
            log.error("队列 {}， 业务执行报错: {}", this.getTopic(), e.getMessage());
            // A failure returns false, so the caller can tell it apart from a success. Only
            // the exception message is logged, not the stack trace.
            return false;
        }
    }

    /**
     * A2: 采购入库
     */
    private DataSet TBDetail_A2H(IHandle handle, Datetime initTime, String tranH, String tranB, EntityMany<CostCalCenterEntity> entityCal) {
        //单据表头
        MysqlQuery dsH = new MysqlQuery(handle);
        // TaxRate_ and ExRate_ feed the unit-price conversion below, and SupCode_ becomes the
        // object code of each row.
        dsH.add("select TBNo_,UpdateDate_,TBDate_,SupCode_,TaxRate_,TB_,ExRate_");
        dsH.add("from %s", tranH);
        SqlWhere where = dsH.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        // With a carryover date, only headers dated on or after it are read. Every pass also keeps
        // only headers with Status_ 1.
        if (initTime != null) {
            where.gte("TBDate_", initTime);
        }
        where.eq("Status_", 1).build();
        dsH.openReadonly();

        // These header numbers limit the detail query, so lines of other headers are never loaded.
        List<String> tbNos = dsH.records().stream().map(m -> m.getString("TBNo_")).collect(Collectors.toList());

        //开单据明细
        MysqlQuery dsB = new MysqlQuery(handle);
        // With no matching header, openB is skipped and dsB is left unopened.
        if (!Utils.isEmpty(tbNos)) {
            this.openB(handle, dsB, tranB, tbNos, false);
        }

        while (dsB.fetch()) {
            String tbNo = dsB.getString("TBNo_");
            // locate moves dsH to the line's header, and the insert lambda reads its header fields
            // from that current record, so the locate must come first. Lines whose header is not
            // in dsH produce no row.
            if (dsH.locate("TBNo_", tbNo)) {
                // Strips tax, applies the exchange rate and rounds with roundTo at -4. For
                // example, OriUP_ 113 with TaxRate_ 0.13 and ExRate_ 1 gives 113 / 1.13 * 1 = 100.
                double oriUP = Utils.roundTo((dsB.getDouble("OriUP_") / (1 + dsH.getDouble("TaxRate_"))) * dsH.getDouble("ExRate_"), -4);
                entityCal.insert(item -> {
                    item.setTb_(dsH.getString("TB_"));
                    item.setTb_date_(dsH.getDatetime("TBDate_"));
                    item.setTb_no_(tbNo);
                    item.setIt_(dsB.getInt("It_"));
                    // Type_ is false only for header type BG and true for every other type in this
                    // table.
                    item.setType_(dsH.getString("TB_").equals(TBType.BG.name()) ? false : true);
                    item.setObj_code_(dsH.getString("SupCode_"));//供应商
                    item.setPart_code_(dsB.getString("PartCode_"));
                    item.setCw_code_(dsB.getString("CWCode_"));
                    item.setNum_(dsB.getDouble("Num_"));//入库数量
                    item.setOri_up_(dsB.getDouble("SpareNum_") > 0 ? 0 : oriUP);//赠品数量大于0则单价为0，否则为折算后的单价
                    item.setTo_cost_(false);
                    item.setConfirm_time_(dsH.getDatetime("UpdateDate_"));
                });
            }
        }
        // execute does not use the returned detail set.
        return dsB;
    }

    /**
     * B2/B1: 销售出货单、退货单、少退少补
     */
    private DataSet TBDetail_B2H_B1H(IHandle handle, Datetime initTime, String tranH, String tranB, EntityMany<CostCalCenterEntity> entityCal) {
        //单据表头
        MysqlQuery dsH = new MysqlQuery(handle);
        // Same flow as the purchase pass, but the header has no tax rate and CusCode_ is the
        // object code.
        dsH.add("select TBNo_,UpdateDate_,TBDate_,TB_,CusCode_,ExRate_");
        dsH.add("from %s", tranH);
        SqlWhere where = dsH.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        if (initTime != null) {
            where.gte("TBDate_", initTime);
        }
        where.eq("Status_", 1).build();
        dsH.openReadonly();

        List<String> tbNos = dsH.records().stream().map(m -> m.getString("TBNo_")).collect(Collectors.toList());

        //开单据明细
        MysqlQuery dsB = new MysqlQuery(handle);
        if (!Utils.isEmpty(tbNos)) {
            this.openB(handle, dsB, tranB, tbNos, false);
        }

        while (dsB.fetch()) {
            String tbNo = dsB.getString("TBNo_");
            if (dsH.locate("TBNo_", tbNo)) {
                // No tax is stripped here; only the exchange rate applies. For example, OriUP_ 10
                // at ExRate_ 7.1 gives 71.
                double oriUP = Utils.roundTo(dsB.getDouble("OriUP_") * dsH.getDouble("ExRate_"), -4);
                entityCal.insert(item -> {
                    item.setTb_(dsH.getString("TB_"));
                    item.setTb_date_(dsH.getDatetime("TBDate_"));
                    item.setTb_no_(tbNo);
                    item.setIt_(dsB.getInt("It_"));
                    // Type_ is false for header types BC and BE and true for the rest. This one
                    // method serves both the B2 and B1 tables, chosen by the names passed in.
                    item.setType_(dsH.getString("TB_").equals(TBType.BC.name()) || dsH.getString("TB_").equals(TBType.BE.name()) ? false : true);
                    item.setObj_code_(dsH.getString("CusCode_"));//客户
                    item.setPart_code_(dsB.getString("PartCode_"));
                    item.setCw_code_(dsB.getString("CWCode_"));
                    item.setNum_(dsB.getDouble("Num_"));//出库数量
                    item.setOri_up_(dsB.getDouble("SpareNum_") > 0 ? 0 : oriUP);//赠品数量大于0则单价为0，否则为折算后的单价
                    item.setTo_cost_(false);
                    item.setConfirm_time_(dsH.getDatetime("UpdateDate_"));
                });
            }
        }
        return dsB;
    }

    /**
     * D2: 生产领料及归还
     */
    private DataSet TBDetail_D2H(IHandle handle, Datetime initTime, String tranH, String tranB, EntityMany<CostCalCenterEntity> entityCal) {
        //单据表头
        MysqlQuery dsH = new MysqlQuery(handle);
        // The header carries the department and two warehouse codes in place of a partner or
        // exchange rate.
        dsH.add("select TBNo_,UpdateDate_,TBDate_,TB_,DeptCode_,WHCode1_,WHCode0_");
        dsH.add("from %s", tranH);
        SqlWhere where = dsH.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        if (initTime != null) {
            where.gte("TBDate_", initTime);
        }
        where.eq("Status_", 1).build();
        dsH.openReadonly();

        List<String> tbNos = dsH.records().stream().map(m -> m.getString("TBNo_")).collect(Collectors.toList());

        //开单据明细
        MysqlQuery dsB = new MysqlQuery(handle);
        if (!Utils.isEmpty(tbNos)) {
            // Passing isAL true makes openB select the line's Type_ in place of CWCode_ and
            // SpareNum_, so this pass never reads those two columns.
            this.openB(handle, dsB, tranB, tbNos, true);
        }

        while (dsB.fetch()) {
            String tbNo = dsB.getString("TBNo_");
            if (dsH.locate("TBNo_", tbNo)) {
                // The line price is stored as read, with no tax, exchange-rate or free-goods
                // handling.
                double oriUP = dsB.getDouble("OriUP_");
                entityCal.insert(item -> {
                    item.setTb_(dsH.getString("TB_"));
                    item.setTb_date_(dsH.getDatetime("TBDate_"));
                    item.setTb_no_(tbNo);
                    item.setIt_(dsB.getInt("It_"));
                    // The row direction copies the line's Type_, and the same flag picks the
                    // header warehouse: WHCode1_ when it is true, WHCode0_ when it is false.
                    item.setType_(dsB.getBoolean("Type_"));
                    item.setObj_code_(dsH.getString("DeptCode_"));//领用部门
                    item.setPart_code_(dsB.getString("PartCode_"));
                    if (dsB.getBoolean("Type_")) {
                        item.setCw_code_(dsH.getString("WHCode1_"));//领料
                    } else {
                        item.setCw_code_(dsH.getString("WHCode0_"));//退料
                    }
                    item.setNum_(dsB.getDouble("Num_"));//出库数量
                    item.setOri_up_(oriUP);
                    item.setTo_cost_(false);
                    item.setConfirm_time_(dsH.getDatetime("UpdateDate_"));
                });
            }
        }
        return dsB;
    }

    /**
     * C2: 工单完工入库、成品入库、成品退货、副品入库等
     */
    private DataSet TBDetail_C2H(IHandle handle, Datetime initTime, String tranH, String tranB, EntityMany<CostCalCenterEntity> entityCal) {
        //单据表头
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select TBNo_,UpdateDate_,TBDate_,TB_,DeptCode_,ExRate_");
        dsH.add("from %s", tranH);
        SqlWhere where = dsH.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        if (initTime != null) {
            where.gte("TBDate_", initTime);
        }
        where.in("TB_", Arrays.asList(TBType.AO.name(), TBType.BO.name(), TBType.AE.name(), TBType.AD.name(), TBType.BA.name(), TBType.BR.name(), TBType.BI.name(), TBType.AM.name()));
        where.eq("Status_", 1).build();
        // Unlike the other passes, the headers are also limited to the eight TB_ types in the IN
        // clause above, so any other type in this table is skipped.
        dsH.openReadonly();

        List<String> tbNos = dsH.records().stream().map(m -> m.getString("TBNo_")).collect(Collectors.toList());

        //开单据明细
        MysqlQuery dsB = new MysqlQuery(handle);
        if (!Utils.isEmpty(tbNos)) {
            this.openB(handle, dsB, tranB, tbNos, false);
        }

        while (dsB.fetch()) {
            String tbNo = dsB.getString("TBNo_");
            if (dsH.locate("TBNo_", tbNo)) {
                // Only the exchange rate applies to the price, as in the sales pass; there is no
                // tax or free-goods check.
                double oriUP = Utils.roundTo(dsB.getDouble("OriUP_") * dsH.getDouble("ExRate_"), -4);
                entityCal.insert(item -> {
                    item.setTb_(dsH.getString("TB_"));
                    item.setTb_date_(dsH.getDatetime("TBDate_"));
                    item.setTb_no_(tbNo);
                    item.setIt_(dsB.getInt("It_"));
                    //AE: 按数量正负区分方向
                    if (dsH.getString("TB_").equals(TBType.AE.name())) {
                        // For AE the sign of Num_ picks the direction: 5 gives true, while -5 or 0
                        // gives false. AO, AD and AM are always true, and BO, BA, BR and BI fall
                        // through to false.
                        item.setType_(dsB.getDouble("Num_") > 0 ? true : false);
                    } else if (dsH.getString("TB_").equals(TBType.AO.name()) || dsH.getString("TB_").equals(TBType.AD.name()) || dsH.getString("TB_").equals(TBType.AM.name())) {
                        item.setType_(true);
                    } else {
                        item.setType_(false);
                    }
                    item.setObj_code_(dsH.getString("DeptCode_"));//生产部门
                    item.setPart_code_(dsB.getString("PartCode_"));
                    item.setCw_code_(dsB.getString("CWCode_"));
                    // The stored quantity is the absolute value, so an AE line of -5 becomes 5
                    // with Type_ false. Only Type_ keeps the sign.
                    item.setNum_(dsB.getDouble("Num_") > 0 ? dsB.getDouble("Num_") : dsB.getDouble("Num_") * -1);//数量取绝对值
                    item.setOri_up_(oriUP);//费用单价
                    item.setTo_cost_(false);
                    item.setConfirm_time_(dsH.getDatetime("UpdateDate_"));
                });
            }
        }
        return dsB;
    }

    /**
     * B3: 仓库转拨单
     */
    private DataSet TBDetail_B3H(IHandle handle, Datetime initTime, String tranH, String tranB, EntityMany<CostCalCenterEntity> entityCal) {
        //单据表头
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select TBNo_,UpdateDate_,TBDate_,TB_,SrcWHCode_,TarWHCode_");
        dsH.add("from %s", tranH);
        SqlWhere where = dsH.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        if (initTime != null) {
            where.gte("TBDate_", initTime);
        }
        where.eq("Status_", 1).build();
        dsH.openReadonly();

        List<String> tbNos = dsH.records().stream().map(m -> m.getString("TBNo_")).collect(Collectors.toList());

        //开单据明细
        MysqlQuery dsB = new MysqlQuery(handle);
        if (!Utils.isEmpty(tbNos)) {
            // Built inline rather than through openB. It reads neither CWCode_ nor SpareNum_,
            // because both warehouses come from the header.
            dsB.add("select TBNo_,It_,PartCode_,Num_,OriUP_");
            dsB.add("from %s", tranB);
            dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos).build();
            dsB.openReadonly();
        }

        while (dsB.fetch()) {
            String tbNo = dsB.getString("TBNo_");
            if (dsH.locate("TBNo_", tbNo)) {
                double oriUP = dsB.getDouble("OriUP_");
                // Each transfer line yields two rows with the same document, It_, quantity and
                // price. This first one has Type_ true at the target warehouse.
                entityCal.insert(item -> {
                    item.setTb_(dsH.getString("TB_"));
                    item.setTb_date_(dsH.getDatetime("TBDate_"));
                    item.setTb_no_(tbNo);
                    item.setIt_(dsB.getInt("It_"));
                    item.setType_(true);
                    item.setObj_code_("");//无供应商
                    item.setPart_code_(dsB.getString("PartCode_"));
                    item.setCw_code_(dsH.getString("TarWHCode_"));//出库仓库转拨到入库仓库
                    item.setNum_(dsB.getDouble("Num_"));//入库数量
                    item.setOri_up_(oriUP);
                    item.setTo_cost_(false);
                    item.setConfirm_time_(dsH.getDatetime("UpdateDate_"));
                });

                // This second row has Type_ false at the source warehouse, so together the pair
                // moves the quantity from SrcWHCode_ to TarWHCode_.
                entityCal.insert(item -> {
                    item.setTb_(dsH.getString("TB_"));
                    item.setTb_date_(dsH.getDatetime("TBDate_"));
                    item.setTb_no_(tbNo);
                    item.setIt_(dsB.getInt("It_"));
                    item.setType_(false);
                    item.setObj_code_("");//无供应商
                    item.setPart_code_(dsB.getString("PartCode_"));
                    item.setCw_code_(dsH.getString("SrcWHCode_"));
                    item.setNum_(dsB.getDouble("Num_"));//出库数量
                    item.setOri_up_(oriUP);
                    item.setTo_cost_(false);
                    item.setConfirm_time_(dsH.getDatetime("UpdateDate_"));
                });
            }
        }
        return dsB;
    }

    /**
     * Builds and opens the detail query for one table and a list of document numbers. clear runs
     * first so no SQL text from earlier use remains. The flag adds either ",Type_" (isAL true,
     * used by the issue pass) or ",CWCode_,SpareNum_" to the select list, so a caller may read
     * only the columns of the flag it passes. Every caller checks that tbNos is not empty before
     * calling.
     */
    private void openB(IHandle handle, MysqlQuery dsB, String tranB, List<String> tbNos, boolean isAL) {
        dsB.clear();
        dsB.add("select TBNo_,It_,PartCode_,Num_,OriUP_");
        if (isAL) {
            dsB.add(",Type_");//是否是领用出库
        } else {
            dsB.add(",CWCode_,SpareNum_");//赠品数量
        }
        dsB.add("from %s", tranB);
        dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos).build();
        dsB.openReadonly();
    }
}
