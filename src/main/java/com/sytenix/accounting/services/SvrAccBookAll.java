/*
 * Produces an account summary report for a range of account codes and accounting months. search
 * loads the account definitions, sums each account's amounts from AC_Amount2, and can add
 * per-object and per-item detail rows (IsObj) and unposted voucher amounts (IsPosting). It then
 * splits each signed balance into debit and credit columns and appends a totals row. getPosting,
 * getDrCrAmount and initAcc are helpers called only from search; all shared state lives in maps
 * local to search. initAcc has to append its opening rows to the posting dataset before the loop
 * that groups those rows by account.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcGeneralInitEntity;
import site.diteng.common.accounting.entity.AccountingItemEntity;
import site.diteng.common.accounting.entity.AccountingObjEntity;
import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;

/**
 * 科目汇总表
 */
@Component
@LastModified(name = "张三", date = "2024-02-03")
public class SvrAccBookAll implements IService {

    /**
     * Reads StartCode_/EndCode_, StartYM_/EndYM_, level and the optional flags IsMonth, IsYear,
     * IsObj, IsPosting and IsAmount, and returns a new dataset with state 1. Its head holds
     * CorpName_ and a period label; its last row is the totals row.
     */
    public DataSet search(IHandle handle, DataRow handIn) throws DataValidateException, DataQueryException {
        String startCode = handIn.getString("StartCode_");
        String endCode = handIn.getString("EndCode_");
        // 如果起始年月小于账簿期初年月则使用账簿的期初年月
        String startYM = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("StartYM_")) ? AccGeneralInitYearMonth.getYearMonth(handle) : safeValue(handIn.getString("StartYM_"));
        // initYM comes from startYM and is then adjusted by getAccOpening. It is the lower bound
        // of the YM_ filter and of the cumulative DrAmount2_/CrAmount2_ sums, while
        // DrAmount_/CrAmount_ start at startYM.
        String initYM = new Datetime(startYM).cut(Datetime.DateType.Month).getYearMonth();
        // 如果使用账簿的期初年月需要查询期前期间，否则则不需要查询期前期间数据
        initYM = AccGeneralInitYearMonth.getAccOpening(handle, initYM);
        // endYM is spliced into quoted SQL literals below, so it goes through safeValue. startYM
        // is escaped only when it comes from the request and not from the opening year-month.
        String endYM = safeValue(handIn.getString("EndYM_"));

        //科目查询
        Set<Acctype2Entity> many = EntityQuery.findMany(handle, Acctype2Entity.class, where -> {
            // An empty start code leaves the range with no lower bound.
            if (!Utils.isEmpty(startCode)) {
                where.gte("Code_", startCode);
            }
            // Appending "9" lets child codes of endCode pass a string comparison. With endCode
            // "1002", "10020001" <= "10029" holds because '0' < '9' at the fifth character, while
            // "1003" fails at the fourth.
            if (!Utils.isEmpty(endCode)) {
                where.lte("Code_", endCode + "9");
            }
            where.lte("Level_", handIn.getInt("level"));
        });
        // Lets the detail-row loops look up an account by code. Collectors.toMap throws
        // IllegalStateException if two entities share a code.
        Map<String, Acctype2Entity> acctype2Map = many.stream().collect(Collectors.toMap(Acctype2Entity::getCode_, Function.identity()));

        // 科目数据查询
        MysqlQuery acAmount2 = new MysqlQuery(handle);
        // One row per AccCode_. InitAmount_ is taken only from the startYM row and EndAmount_ only
        // from the endYM row. The Dr/Cr sums cover startYM..endYM and the Dr2/Cr2 sums cover
        // initYM..endYM.
        acAmount2.add("select AccCode_,");
        acAmount2.add("sum(if(YM_='%s',InitAmount_,0)) as InitAmount_,", startYM);
        acAmount2.add("sum(if(YM_ between '%s' and '%s',DrAmount_,0)) as DrAmount_,", startYM, endYM);
        acAmount2.add("sum(if(YM_ between '%s' and '%s',CrAmount_,0)) as CrAmount_,", startYM, endYM);
        acAmount2.add("sum(if(YM_ between '%s' and '%s',DrAmount_,0)) as DrAmount2_,", initYM, endYM);
        acAmount2.add("sum(if(YM_ between '%s' and '%s',CrAmount_,0)) as CrAmount2_,", initYM, endYM);
        acAmount2.add("sum(if(YM_='%s',EndAmount_,0)) as EndAmount_", endYM);
        acAmount2.add("from %s", "AC_Amount2");
        SqlWhere where = acAmount2.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.between("YM_", initYM, endYM);
        where.lte("length(AccCode_)", (handIn.getInt("level") + 1) * 4);
        where.build();
        acAmount2.add("group by AccCode_");
        acAmount2.openReadonly();

        //构建表体
        DataSet dataSet = new DataSet();
        for (Acctype2Entity item : many) {
            // Accounts without an amount row still get a line; they use an empty row and are
            // flagged IsBoolean = true.
            boolean locate = acAmount2.locate("AccCode_", item.getCode_());
            DataRow current = locate ? acAmount2.current() : new DataRow();
            //需要过滤某些条件下的科目
            if (handIn.hasValue("IsMonth") && current.getDouble("CrAmount_") == 0 && current.getDouble("DrAmount_") == 0) {
                continue;
            } else if (handIn.hasValue("IsYear") && current.getDouble("CrAmount2_") == 0 && current.getDouble("DrAmount2_") == 0) {
                continue;
            }

            //科目
            dataSet.append();
            dataSet.setValue("Code_", item.getCode_());
            dataSet.setValue("Name_", item.getName_());
            dataSet.setValue("DrCr_", item.getDrCr_());
            dataSet.setValue("AssistControl_", item.getAssistControl_());
            // Marks accounts that have no amount row. Later, only rows whose isBoolean reads 0 are
            // copied into the result; getPosting sets it to 0 when unposted data exists.
            dataSet.setValue("IsBoolean", !locate);
            //期初数
            dataSet.setValue("InitAmount_", current.getDouble("InitAmount_"));
            //本期发生数
            dataSet.setValue("DrAmount_", current.getDouble("DrAmount_"));
            dataSet.setValue("CrAmount_", current.getDouble("CrAmount_"));
            //本年累计数
            dataSet.setValue("DrAmount2_", current.getDouble("DrAmount2_"));
            dataSet.setValue("CrAmount2_", current.getDouble("CrAmount2_"));
            //期末数
            dataSet.setValue("EndAmount_", current.getDouble("EndAmount_"));
        }

        // Maps an account code to its detail rows (objects and items) for the IsObj expansion.
        Map<String, List<DataRow>> objDataMap = new HashMap<>();
        // Keyed by account code + detail code with no separator, e.g. "1122" + "01" = "112201". It
        // records which detail rows exist so the posting pass adds only missing ones.
        Map<String, DataRow> objDataRowMap = new HashMap<>();
        //包含核算数据的额外查询
        if (handIn.hasValue("IsObj")) {
            //核算数据期初金额查询
            MysqlQuery objAmountQuery = new MysqlQuery(handle);
            // Same column layout as the account query, but on accounting-object amounts grouped by
            // account and object. The WHERE clause filters only by corp, so every month is scanned
            // and the if() expressions pick the months.
            objAmountQuery.add("select code_,acc_code_,");
            objAmountQuery.add("sum(if(YM_ = '%s', init_amount_ , 0)) as InitAmount_,", startYM);
            objAmountQuery.add("sum(if(YM_ between '%s' and '%s', dr_amount_ , 0)) as DrAmount_,", startYM, endYM);
            objAmountQuery.add("sum(if(YM_ between '%s' and '%s', cr_amount_ , 0)) as CrAmount_,", startYM, endYM);
            objAmountQuery.add("sum(if(YM_ between '%s' and '%s', dr_amount_ , 0)) as DrAmount2_,", initYM, endYM);
            objAmountQuery.add("sum(if(YM_ between '%s' and '%s', cr_amount_ , 0)) as CrAmount2_,", initYM, endYM);
            objAmountQuery.add("sum(if(YM_ = '%s', end_amount_ , 0)) as EndAmount_", endYM);
            objAmountQuery.add("from %s", "ac_accounting_obj_amount");
            objAmountQuery.addWhere().eq("corp_no_", handle.getCorpNo()).build();
            objAmountQuery.add("group by acc_code_,code_");
            objAmountQuery.openReadonly();

            Map<String, String> objMap = new HashMap<>();
            // Collects the distinct object codes so their names can be fetched in one IN query.
            List<String> objCodes = objAmountQuery.records().stream().map(t -> t.getString("code_")).distinct().toList();
            // Skips the name lookup when there are no object rows; objMap then stays empty.
            if (!Utils.isEmpty(objCodes)) {
                objMap = EntityQuery.findMany(handle, AccountingObjEntity.class, sqlWhere -> sqlWhere.in("code_", objCodes)).stream().collect(Collectors.toMap(AccountingObjEntity::getCode_, AccountingObjEntity::getName_));
            }
            while (objAmountQuery.fetch()) {
                if (handIn.hasValue("IsMonth") && objAmountQuery.getDouble("CrAmount_") == 0 && objAmountQuery.getDouble("DrAmount_") == 0) {
                    continue;
                } else if (handIn.hasValue("IsYear") && objAmountQuery.getDouble("CrAmount2_") == 0 && objAmountQuery.getDouble("DrAmount2_") == 0) {
                    continue;
                }

                String accCode = objAmountQuery.getString("acc_code_");

                Acctype2Entity acctype2Entity = acctype2Map.get(accCode);
                // Detail rows attach only to leaf accounts (Children_ == 0) inside the selected
                // code range and level. Accounts missing from acctype2Map are ignored.
                if (acctype2Entity == null || acctype2Entity.getChildren_() != 0) {
                    continue;
                }

                if (!objDataMap.containsKey(accCode)) {
                    objDataMap.put(accCode, new ArrayList<>());
                }
                // The name is written onto the query's current row, and that row is then stored in
                // both objDataMap and objDataRowMap.
                objAmountQuery.setValue("name_", objMap.get(objAmountQuery.getString("code_")));
                objDataMap.get(accCode).add(objAmountQuery.current());
                //存储key为AccCode+Code的dataRow
                objDataRowMap.put((accCode + objAmountQuery.getString("code_")), objAmountQuery.current());
            }

            /**
             *  项目核算数据期初金额处理
             */
            MysqlQuery itemAmountQuery = new MysqlQuery(handle);
            // Same aggregation as the object query, but over accounting-item amounts.
            itemAmountQuery.add("select code_,acc_code_,");
            itemAmountQuery.add("sum(if(YM_ = '%s', init_amount_ , 0)) as InitAmount_,", startYM);
            itemAmountQuery.add("sum(if(YM_ between '%s' and '%s', dr_amount_ , 0)) as DrAmount_,", startYM, endYM);
            itemAmountQuery.add("sum(if(YM_ between '%s' and '%s', cr_amount_ , 0)) as CrAmount_,", startYM, endYM);
            itemAmountQuery.add("sum(if(YM_ between '%s' and '%s', dr_amount_ , 0)) as DrAmount2_,", initYM, endYM);
            itemAmountQuery.add("sum(if(YM_ between '%s' and '%s', cr_amount_ , 0)) as CrAmount2_,", initYM, endYM);
            itemAmountQuery.add("sum(if(YM_ = '%s', end_amount_ , 0)) as EndAmount_", endYM);
            itemAmountQuery.add("from %s", "ac_accounting_amount");
            itemAmountQuery.addWhere().eq("corp_no_", handle.getCorpNo()).build();
            itemAmountQuery.add("group by acc_code_,code_");
            itemAmountQuery.openReadonly();

            Map<String, String> itemMap = new HashMap<>();
            List<String> itemCodes = itemAmountQuery.records().stream().map(t -> t.getString("code_")).distinct().toList();
            if (!Utils.isEmpty(itemCodes)) {
                // Item names are resolved code by code through a batch cache rather than through
                // one IN query.
                BatchCache<AccountingItemEntity> itemBatch = EntityQuery.findBatch(handle, AccountingItemEntity.class);
                for (String itemCode : itemCodes) {
                    itemMap.put(itemCode, itemBatch.getOrDefault(AccountingItemEntity::getName_, itemCode));
                }
            }
            while (itemAmountQuery.fetch()) {
                // Unlike object rows, item rows are also skipped when all six sums are zero, on
                // top of the IsMonth/IsYear filters.
                if ((itemAmountQuery.getDouble("InitAmount_") == 0 && itemAmountQuery.getDouble("DrAmount_") == 0 &&
                        itemAmountQuery.getDouble("CrAmount_") == 0 && itemAmountQuery.getDouble("DrAmount2_") == 0 &&
                        itemAmountQuery.getDouble("CrAmount2_") == 0 && itemAmountQuery.getDouble("EndAmount_") == 0)
                        ||
                        (handIn.hasValue("IsMonth") && itemAmountQuery.getDouble("CrAmount_") == 0 && itemAmountQuery.getDouble("DrAmount_") == 0)
                        ||
                        (handIn.hasValue("IsYear") && itemAmountQuery.getDouble("CrAmount2_") == 0 && itemAmountQuery.getDouble("DrAmount2_") == 0)
                ) {
                    continue;
                }

                String accCode = itemAmountQuery.getString("acc_code_");

                Acctype2Entity acctype2Entity = acctype2Map.get(accCode);
                if (acctype2Entity == null || acctype2Entity.getChildren_() != 0) {
                    continue;
                }

                if (!objDataMap.containsKey(accCode)) {
                    objDataMap.put(accCode, new ArrayList<>());
                }
                itemAmountQuery.setValue("name_", itemMap.get(itemAmountQuery.getString("code_")));
                objDataMap.get(accCode).add(itemAmountQuery.current());
                //存储key为AccCode+Code的dataRow
                objDataRowMap.put((accCode + itemAmountQuery.getString("code_")), itemAmountQuery.current());
            }
        }

        //查询未过账凭证信息
        Map<String, List<DataRow>> datasMap = new HashMap<>();
        // Maps account code + object or item code to the unposted rows for that detail, so
        // getPosting can apply them to one detail line.
        Map<String, List<DataRow>> ObjDatasMap = new HashMap<>();
        MysqlQuery postingQuery = new MysqlQuery(handle);
        // Unposted vouchers are read only when IsPosting is set; otherwise both posting maps stay
        // empty.
        if (handIn.hasValue("IsPosting")) {
            postingQuery.add("select b.* from %s h", "AC_TranH");
            postingQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.Pit_", "AC_TranB");
            SqlWhere postingWhere = postingQuery.addWhere();
            postingWhere.eq("h.CorpNo_", handle.getCorpNo());
            // Covers the first day of startYM through the last day of endYM's month.
            postingWhere.between("h.TBDate_", new Datetime(startYM), new Datetime(endYM).toMonthEof());
            postingWhere.eq("h.Status_", TBStatusEnum.未生效);//未过账
            postingWhere.build();
            // Sorted by account code; the grouping below does not depend on this order.
            postingQuery.add("order by AccCode_");
            postingQuery.openReadonly();

            //生成期初数据
            initAcc(handle, postingQuery);

            while (postingQuery.fetch()) {
                String accCode = postingQuery.getString("AccCode_");
                String objCode = postingQuery.getString("ObjCode_");
                String itemCode = postingQuery.getString("ItemCode_");
                // Each row is filed under its own code and every 4-character ancestor.
                // "100200010001" goes under itself, then "10020001", then "1002", so parent
                // accounts include their children's unposted amounts.
                do {
                    List<DataRow> datas = datasMap.get(accCode);
                    if (datas == null) {
                        datasMap.put(accCode, datas = new ArrayList<>());
                    }
                    datas.add(postingQuery.current());
                    accCode = accCode.substring(0, accCode.length() - 4);
                } while (accCode.length() >= 4);

                List<DataRow> objDataList;

                // Object postings are keyed by the row's full account code plus the object code,
                // matching the key the IsObj expansion uses later.
                if (!Utils.isEmpty(objCode)) {
                    objDataList = ObjDatasMap.get(postingQuery.getString("AccCode_") + objCode);
                    if (objDataList == null) {
                        ObjDatasMap.put(postingQuery.getString("AccCode_") + objCode, objDataList = new ArrayList<>());
                    }
                    objDataList.add(postingQuery.current());

                    if (!objDataMap.containsKey(postingQuery.getString("AccCode_"))) {
                        objDataMap.put(postingQuery.getString("AccCode_"), new ArrayList<>());
                    }

                    String key = postingQuery.getString("AccCode_") + postingQuery.getString("ObjCode_");
                    if (!objDataRowMap.containsKey(key)) {
                        // An object with unposted vouchers but no amount row gets a placeholder
                        // detail row holding only code, name and account code. Its amounts come
                        // entirely from getPosting.
                        objDataMap.get(postingQuery.getString("AccCode_")).add(DataRow.of("code_", objCode, "name_", postingQuery.getString("ObjName_"), "acc_code_", postingQuery.getString("AccCode_")));
                        // Recording the key makes later vouchers for the same object reuse the
                        // placeholder instead of adding another one.
                        objDataRowMap.put(key, postingQuery.current());
                    }
                }

                // Same handling for item codes. A row that carries both an object code and an item
                // code is counted under both.
                if (!Utils.isEmpty(itemCode)) {
                    objDataList = ObjDatasMap.get(postingQuery.getString("AccCode_") + itemCode);
                    if (objDataList == null) {
                        ObjDatasMap.put(postingQuery.getString("AccCode_") + itemCode, objDataList = new ArrayList<>());
                    }
                    objDataList.add(postingQuery.current());

                    if (!objDataMap.containsKey(postingQuery.getString("AccCode_"))) {
                        objDataMap.put(postingQuery.getString("AccCode_"), new ArrayList<>());
                    }

                    String key = postingQuery.getString("AccCode_") + postingQuery.getString("ItemCode_");
                    if (!objDataRowMap.containsKey(key)) {
                        objDataMap.get(postingQuery.getString("AccCode_")).add(DataRow.of("code_", itemCode, "name_", postingQuery.getString("ItemName_"), "acc_code_", postingQuery.getString("AccCode_")));
                        objDataRowMap.put(key, postingQuery.current());
                    }
                }
            }
        }

        //金额总计
        double initDrAmount = 0, initCrAmount = 0, drAmount = 0, crAmount = 0, drAmount2 = 0, crAmount2 = 0, endDrAmount = 0, endCrAmount = 0;

        // The output dataset. Account rows are copied into it, each followed by its detail rows.
        DataSet dataSet1 = new DataSet();

        // Rewinds so the fetch loop visits every account row built above.
        dataSet.first();
        while (dataSet.fetch()) {
            String code = dataSet.getString("Code_");
            boolean drCr = dataSet.getBoolean("DrCr_");

            double initAmount = dataSet.getDouble("InitAmount_");
            double endAmount = dataSet.getDouble("EndAmount_");
            if (handIn.hasValue("IsPosting")) {
                // getPosting also changes InitAmount_ on the current row, which is why InitAmount_
                // is read again after the call.
                endAmount = getPosting(dataSet, datasMap, code, drCr, endAmount);
                initAmount = dataSet.getDouble("InitAmount_");
            }
            getDrCrAmount(dataSet.current(), initAmount, endAmount, drCr);

            // Totals use only top-level (4-character) codes. Deeper codes already have their
            // unposted amounts folded into their ancestors, so adding them would count the same
            // amounts twice.
            if (code.length() == 4) {
                initCrAmount = initCrAmount + dataSet.getDouble("InitCrAmount_");
                initDrAmount = initDrAmount + dataSet.getDouble("InitDrAmount_");
                crAmount = crAmount + dataSet.getDouble("CrAmount_");
                drAmount = drAmount + dataSet.getDouble("DrAmount_");
                crAmount2 = crAmount2 + dataSet.getDouble("CrAmount2_");
                drAmount2 = drAmount2 + dataSet.getDouble("DrAmount2_");
                endCrAmount = endCrAmount + dataSet.getDouble("EndCrAmount_");
                endDrAmount = endDrAmount + dataSet.getDouble("EndDrAmount_");
            }

            // Only rows whose isBoolean reads 0 are copied into the output.
            if (dataSet.getInt("isBoolean") == 0) {
                List<DataRow> objEList = objDataMap.get(code);
                DataRow current = dataSet.current();
                //需要过滤某些条件下的科目
                if ((current.getDouble("InitAmount_") == 0 && current.getDouble("DrAmount_") == 0 && current.getDouble("CrAmount_") == 0 && current.getDouble("DrAmount2_") == 0 && current.getDouble("CrAmount2_") == 0) && current.getDouble("EndAmount_") == 0 && objEList == null) {
                    continue;
                }
                dataSet1.append();
                dataSet1.copyRecord(current);

                if (handIn.hasValue("IsObj")) {
                    // With IsObj set, accounts without AssistControl_ still appear but get no
                    // detail lines; continue moves on to the next account.
                    if (!dataSet.getBoolean("AssistControl_")) {
                        continue;
                    }
                    if (objEList != null) {
                        for (DataRow data : objEList) {
                            dataSet1.append();
                            // A detail code looks like "1122-01". Name1_ joins the two names with
                            // a backtick instead of a hyphen.
                            dataSet1.setValue("Code_", code + "-" + data.getString("code_"));
                            dataSet1.setValue("Name_", dataSet.getString("Name_") + "-" + data.getString("name_"));
                            dataSet1.setValue("Name1_", dataSet.getString("Name_") + "`" + data.getString("name_"));
                            //未过账数据
                            double amount = 0;
                            if (handIn.hasValue("IsPosting")) {
                                // getPosting writes the unposted amounts onto the new detail row
                                // in dataSet1. Starting from 0, it returns only the change in end
                                // balance caused by those postings.
                                amount = getPosting(dataSet1, ObjDatasMap, code + data.getString("code_"), drCr, amount);
                            }
                            // Adds the stored detail amounts to whatever getPosting already put on
                            // the row.
                            dataSet1.setValue("DrAmount_", dataSet1.getDouble("DrAmount_") + data.getDouble("DrAmount_"));
                            dataSet1.setValue("CrAmount_", dataSet1.getDouble("CrAmount_") + data.getDouble("CrAmount_"));
                            dataSet1.setValue("DrAmount2_", dataSet1.getDouble("DrAmount2_") + data.getDouble("DrAmount2_"));
                            dataSet1.setValue("CrAmount2_", dataSet1.getDouble("CrAmount2_") + data.getDouble("CrAmount2_"));

                            // Opening is the stored amount plus any posting adjustment; closing is
                            // the posting change plus the stored end amount. Both are split by the
                            // parent account's direction.
                            getDrCrAmount(dataSet1.current(), data.getDouble("InitAmount_") + dataSet1.getDouble("InitAmount_"), amount + data.getDouble("EndAmount_"), drCr);
                        }
                    }
                }
            }
        }
        // Rewinds the account dataset only; the dataSet1 cursor is not affected.
        dataSet.first();

        //如果只关注有金额的科目则过滤
        if (handIn.hasValue("IsAmount")) {
            // With IsAmount set, the totals are rebuilt from the rows that survive the filter, so
            // deleted rows do not count.
            initCrAmount = 0;
            initDrAmount = 0;
            crAmount = 0;
            drAmount = 0;
            crAmount2 = 0;
            drAmount2 = 0;
            endCrAmount = 0;
            endDrAmount = 0;
            while (dataSet1.fetch()) {
                // Removes rows whose closing balance is zero on both sides, even if they had
                // period activity.
                if (dataSet1.getDouble("EndDrAmount_") == 0 && dataSet1.getDouble("EndCrAmount_") == 0) {
                    dataSet1.delete();
                    continue;
                }
                if (dataSet1.getString("Code_").length() == 4) {
                    initCrAmount = initCrAmount + dataSet1.getDouble("InitCrAmount_");
                    initDrAmount = initDrAmount + dataSet1.getDouble("InitDrAmount_");
                    crAmount = crAmount + dataSet1.getDouble("CrAmount_");
                    drAmount = drAmount + dataSet1.getDouble("DrAmount_");
                    crAmount2 = crAmount2 + dataSet1.getDouble("CrAmount2_");
                    drAmount2 = drAmount2 + dataSet1.getDouble("DrAmount2_");
                    endCrAmount = endCrAmount + dataSet1.getDouble("EndCrAmount_");
                    endDrAmount = endDrAmount + dataSet1.getDouble("EndDrAmount_");
                }
            }
        }

        // The totals row has no Code_, so it never counts as a top-level code.
        dataSet1.append();
        dataSet1.setValue("Name_", Lang.as("合计"));
        dataSet1.setValue("InitDrAmount_", initDrAmount);
        dataSet1.setValue("InitCrAmount_", initCrAmount);
        dataSet1.setValue("DrAmount_", drAmount);
        dataSet1.setValue("CrAmount_", crAmount);
        dataSet1.setValue("DrAmount2_", drAmount2);
        dataSet1.setValue("CrAmount2_", crAmount2);
        dataSet1.setValue("EndDrAmount_", endDrAmount);
        dataSet1.setValue("EndCrAmount_", endCrAmount);

        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();
        // The first four characters of the year-month become the year, followed by 年. The rest
        // becomes the period, followed by 期.
        String lastYM = startYM.substring(0, 4) + Lang.as("年") + startYM.substring(4, startYM.length()) + Lang.as("期");
        String nextYM = endYM.substring(0, 4) + Lang.as("年") + endYM.substring(4, endYM.length()) + Lang.as("期");
        String ym = lastYM;
        // A single month shows one label; otherwise the label reads "start 至 end".
        if (!lastYM.equals(nextYM)) {
            ym = lastYM + Lang.as(" 至 ") + nextYM;
        }
        dataSet1.head().setValue("CorpName_", corpName);
        dataSet1.head().setValue("YM_", ym);
        // State 1 marks the returned dataset as a successful result.
        return dataSet1.setState(1);
    }


    /**
     * Splits a signed balance into the two columns, depending on direction. For drCr false, an
     * opening of 500 sets InitDrAmount_ 500, and a closing of -200 sets EndCrAmount_ 200. For drCr
     * true the sides swap. Only one column of each pair is written; zero falls into the else
     * branch.
     */
    private void getDrCrAmount(DataRow dataRow, double initAmount, double endAmount, boolean drCr) {
        //扩展总和借贷期初,期末
        if (drCr) {
            if (initAmount > 0) {
                dataRow.setValue("InitCrAmount_", initAmount);
            } else {
                dataRow.setValue("InitDrAmount_", -initAmount);
            }

            if (endAmount > 0) {
                dataRow.setValue("EndCrAmount_", endAmount);
            } else {
                dataRow.setValue("EndDrAmount_", -endAmount);
            }
        } else {
            if (initAmount > 0) {
                dataRow.setValue("InitDrAmount_", initAmount);
            } else {
                dataRow.setValue("InitCrAmount_", -initAmount);
            }

            if (endAmount > 0) {
                dataRow.setValue("EndDrAmount_", endAmount);
            } else {
                dataRow.setValue("EndCrAmount_", -endAmount);
            }
        }
    }

    /**
     * Applies the rows filed under code to the current row of dataSet and returns endAmount
     * adjusted by them. Rows with the account's own direction raise the balance and the others
     * lower it. Example: drCr false, endAmount 1000, a DrCr_ false row of 300 adds 300 to
     * DrAmount_ and gives 1300; a DrCr_ true row of 100 adds 100 to CrAmount_ and gives 1200.
     */
    private double getPosting(DataSet dataSet, Map<String, List<DataRow>> datasMap, String code, boolean drCr, double endAmount) {
        List<DataRow> datas = datasMap.get(code);
        // A code with no unposted rows leaves the row unchanged and returns endAmount as given.
        if (datas == null) {
            datas = new ArrayList<>();
        }

        if (datas.size() > 0) {
            // Any unposted data makes the row count as having data, so it passes the isBoolean
            // check in search.
            dataSet.setValue("isBoolean", 0);
        }

        for (int i = 0; i < datas.size(); i++) {
            DataRow data = datas.get(i);
            boolean drCr2 = data.getBoolean("DrCr_");
            // Opening rows from initAcc change InitAmount_ instead of the period columns; they
            // still affect the closing balance below.
            if (data.getBoolean("init")) {
                //期初
                if (drCr) {
                    if (drCr2) {
                        dataSet.setValue("InitAmount_", dataSet.getDouble("InitAmount_") + data.getDouble("Amount_"));
                    } else {
                        dataSet.setValue("InitAmount_", dataSet.getDouble("InitAmount_") - data.getDouble("Amount_"));
                    }
                } else {
                    if (drCr2) {
                        dataSet.setValue("InitAmount_", dataSet.getDouble("InitAmount_") - data.getDouble("Amount_"));
                    } else {
                        dataSet.setValue("InitAmount_", dataSet.getDouble("InitAmount_") + data.getDouble("Amount_"));
                    }
                }
            } else {
                // 本期发生
                if (drCr2) {
                    dataSet.setValue("CrAmount_", dataSet.getDouble("CrAmount_") + data.getDouble("Amount_"));
                    dataSet.setValue("CrAmount2_", dataSet.getDouble("CrAmount2_") + data.getDouble("Amount_"));

                } else {
                    dataSet.setValue("DrAmount_", dataSet.getDouble("DrAmount_") + data.getDouble("Amount_"));
                    dataSet.setValue("DrAmount2_", dataSet.getDouble("DrAmount2_") + data.getDouble("Amount_"));

                }
            }
            // 期末
            if (drCr) {
                if (drCr2) {
                    endAmount = endAmount + data.getDouble("Amount_");
                } else {
                    endAmount = endAmount - data.getDouble("Amount_");
                }
            } else {
                if (drCr2) {
                    endAmount = endAmount - data.getDouble("Amount_");
                } else {
                    endAmount = endAmount + data.getDouble("Amount_");
                }
            }
        }
        return endAmount;
    }

    /**
     * Reads the opening-balance entries for the book's opening year-month with Final_ = 0. It
     * appends one row per entry, flagged init = true, carrying account, direction, amount and at
     * most one object or item code.
     */
    private void initAcc(IHandle handle, DataSet dataSet) {
        String ym = AccGeneralInitYearMonth.getYearMonth(handle);
        // With no opening year-month nothing is appended, and only voucher lines reach the posting
        // maps.
        if (Utils.isEmpty(ym)) {
            return;
        }

        EntityMany<AcGeneralInitEntity> hanMany = EntityMany.open(handle, AcGeneralInitEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("YM_", ym);
            where.eq("Final_", 0);
        });


        if (hanMany.isEmpty()) {
            return;
        }

        // Batch caches resolve object and item names per code without one query per entry.
        BatchCache<AccountingObjEntity> accBatch = EntityQuery.findBatch(handle, AccountingObjEntity.class);
        BatchCache<AccountingItemEntity> accBatch2 = EntityQuery.findBatch(handle, AccountingItemEntity.class);

        hanMany.forEach(item -> {
            String accCode = item.getAccCode_();
            Double amount = item.getAmount_();

            dataSet.append();
            dataSet.setValue("AccCode_", accCode);
            dataSet.setValue("DrCr_", item.getDrCr_());
            dataSet.setValue("init", true);
            dataSet.setValue("Amount_", amount);
            // Only the first non-empty code in this order is kept: general, customer, supplier,
            // department, staff, bank. The item code is used only when all of those are empty.
            if (!Utils.isEmpty(item.getObjCode_())) {
                dataSet.setValue("ObjCode_", item.getObjCode_());
            } else if (!Utils.isEmpty(item.getCusObjCode_())) {
                dataSet.setValue("ObjCode_", item.getCusObjCode_());
            } else if (!Utils.isEmpty(item.getSupObjCode_())) {
                dataSet.setValue("ObjCode_", item.getSupObjCode_());
            } else if (!Utils.isEmpty(item.getDeptObjCode_())) {
                dataSet.setValue("ObjCode_", item.getDeptObjCode_());
            } else if (!Utils.isEmpty(item.getHrObjCode_())) {
                dataSet.setValue("ObjCode_", item.getHrObjCode_());
            } else if (!Utils.isEmpty(item.getBankObjCode_())) {
                dataSet.setValue("ObjCode_", item.getBankObjCode_());
            } else if (!Utils.isEmpty(item.getItemObjCode_())) {
                dataSet.setValue("ItemCode_", item.getItemObjCode_());
            }
            // Names are filled only for the code that was set, matching the ObjName_/ItemName_
            // fields that search reads for placeholder rows.
            if (dataSet.current().hasValue("ObjCode_")) {
                dataSet.setValue("ObjName_", accBatch.getOrDefault(AccountingObjEntity::getName_, dataSet.getString("ObjCode_")));
            }
            if (dataSet.current().hasValue("ItemCode_")) {
                dataSet.setValue("ItemName_", accBatch2.getOrDefault(AccountingItemEntity::getName_, dataSet.getString("ItemCode_")));
            }
        });
    }

    // 转义拼入 SQL 字符串字面量的值
    private static String safeValue(String value) {
        // A null value is returned as null.
        if (value == null) {
            return null;
        }
        // Doubles backslashes and single quotes so the value can sit inside a quoted SQL literal.
        // For example, a'b\c becomes a''b\\c.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
