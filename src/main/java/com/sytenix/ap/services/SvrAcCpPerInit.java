/*
 * Maintains opening payables owed to individuals (per_code_), each tied to the supplier the
 * individual belongs to, and rolls them up into the per-supplier opening rows of AcCpInitEntity.
 * append adds unfinalized rows for the configured opening month. takeEffect finalizes them and
 * rewrites each supplier's total, and delete removes rows and recomputes the totals of the
 * affected suppliers from the finalized individual rows that remain. takeEffect and delete each
 * run inside one transaction that is committed only at the end. Validation failures are thrown as
 * DataValidateException or DataQueryException, and importInit routes rows without a personal code
 * to an optional plugin.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.ap.entity.AcCpInitEntity;
import site.diteng.common.ap.entity.AcCpPerInitEntity;
import site.diteng.common.scm.entity.PerSupInfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;

@Component
@LastModified(main = "王五", name = "王五", date = "2024-03-13")
public class SvrAcCpPerInit implements IService {

    /**
     * stopRun throws when its condition is true, so an empty ym_ aborts before any query.
     * per_code_ and sup_code_ are optional exact filters, applied before the free-text search
     * below.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException { // 开账年月
        String ym = headIn.getString("ym_");
        DataValidateException.stopRun(Lang.as("开账年月不允许为空！"), Utils.isEmpty(ym));
        EntityMany<AcCpPerInitEntity> entity = EntityMany.open(handle,
                AcCpPerInitEntity.class,
                where -> {
                    where.eq("ym_", ym);
                    if (headIn.hasValue("per_code_"))
                        where.eq("per_code_", headIn.getString("per_code_"));
                    if (headIn.hasValue("sup_code_"))
                        where.eq("sup_code_", headIn.getString("sup_code_"));
                });
        DataSet dataSet = entity.dataSet().disableStorage();
        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
        BatchCache<PerSupInfoEntity> perSupBatch = EntityQuery.findBatch(handle, PerSupInfoEntity.class);
        dataSet.setReadonly(false);
        // search_text_ is matched as a substring against the supplier short name, personal name,
        // supplier code and personal code. A row that matches none of them is deleted from the
        // result and skipped; for example, the text A1 keeps a row whose supplier code is A100.
        // Without search text, every row is kept and gets both names.
        var searchText = headIn.getString("search_text_");
        while (dataSet.fetch()) {
            // 供应商名称
            var supName = supBatch.getOrDefault(SupInfoEntity::getShortName_, dataSet.getString("sup_code_"));
            // 个人名称
            var perName = perSupBatch.getOrDefault(PerSupInfoEntity::getPer_name_, dataSet.getString("per_code_"));
            if (headIn.hasValue("search_text_") &&
                    !supName.contains(searchText) &&
                    !perName.contains(searchText) &&
                    !dataSet.getString("sup_code_").contains(searchText) &&
                    !dataSet.getString("per_code_").contains(searchText)) {
                dataSet.delete();
                continue;
            }
            dataSet.setValue("sup_name_", supName);
            // 个人名称
            dataSet.setValue("per_sup_name_", perName);
        }
        return dataSet.setOk();
    }

    /**
     * The owning supplier is taken from the personal supplier record rather than the request, and
     * both records must exist. isPresentThrow fails when a row for (month, personal code) already
     * exists; otherwise orElseInsert adds an unfinalized row with the amount rounded to two
     * decimals.
     */
    public DataSet append(IHandle handle, DataRow headIn) throws DataQueryException, DataValidateException {
        // 开账月份
        String ym = AccInitYearMonth.getYearMonth(handle);
        var perCode = headIn.getString("per_code_");
        var amount = headIn.getString("amount_");
        DataValidateException.stopRun(Lang.as("开账年月不允许为空！"), Utils.isEmpty(ym));
        // 判断金额是否为数字
        DataValidateException.stopRun(Lang.as("金额必须是数字！"), Utils.isNotNumeric(amount));

        // 判断个人供应商是否存在
        PerSupInfoEntity perSupInfp = EntityQuery.findOne(handle, PerSupInfoEntity.class, perCode)
                .orElseThrow(() -> new DataValidateException(String.format(Lang.as("个人代码：%s，不存在！"), perCode)));

        var supCode = perSupInfp.getSup_code_();
        // 判断归属供应商是否存在
        EntityQuery.findOne(handle, SupInfoEntity.class, supCode)
                .orElseThrow(() -> new DataValidateException(String.format(Lang.as("归属供应商：%s，不存在！"), supCode)));

        // 判断有无重复数据
        EntityOne<AcCpPerInitEntity> entity = EntityOne.open(handle,
                        AcCpPerInitEntity.class, ym, perCode)
                .isPresentThrow(() -> new DataQueryException(String.format(Lang.as("个人名称 %s 已录入期初金额，请勿重复录入!"), perSupInfp.getPer_name_())));

        entity.orElseInsert(item -> {
            item.setYm_(ym);
            item.setPer_code_(perCode);
            item.setSup_code_(supCode);
            item.setAmount_(Utils.roundTo(headIn.getDouble("amount_"), -2));
            item.setFinal_(false);
            item.setRemark_(headIn.getString("remark_"));
        });

        return entity.dataSet().setOk();
    }

    /**
     * headIn is not read. Any exception thrown before tx.commit leaves the try block without
     * reaching the commit, so finalization and supplier totals are committed together.
     */
    public DataSet takeEffect(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        try (Transaction tx = new Transaction(handle)) {

            // 判断开账年月
            String ym = AccInitYearMonth.getYearMonth(handle);
            DataValidateException.stopRun(Lang.as("开账年月不允许为空！"), Utils.isEmpty(ym));

            // 查询未生效的个人供应商期初明细
            EntityMany<AcCpPerInitEntity> entity = EntityMany.open(handle, AcCpPerInitEntity.class, ym);
            // All rows of the month are loaded. The unfinalized subset only decides whether there
            // is work to do, and an empty subset throws.
            List<AcCpPerInitEntity> list = entity.stream().filter(f -> !f.getFinal_()).collect(Collectors.toList());
            if (list.size() == 0) {
                throw new DataQueryException(Lang.as("没有需要生效的期初明细！"));
            }

            entity.updateAll(item -> {
                if (!item.getFinal_())
                    item.setFinal_(true);
            });

            // 根据供应商进行汇总
            Map<String, Double> map = entity.stream()
                    .collect(Collectors.groupingBy(g -> g.getSup_code_(), Collectors.summingDouble(s -> s.getAmount_())));
            // Totals cover every row of the month, including rows finalized earlier, so each
            // supplier's figure is overwritten with the full sum rather than incremented. For
            // example, a row of 100 that is already final plus a new row of 50.5 for supplier S
            // gives 150.5.
            for (var key : map.keySet()) {
                double amount = map.get(key);
                // 查询系统的供应商数据，存在就更新金额，不存在就新建一笔
                var entityOne = EntityOne.open(handle, AcCpInitEntity.class, ym, key);
                AcCpInitEntity acCpInitEntity = entityOne.get();
                // A missing supplier row is created already final, with a fixed remark. An
                // existing row keeps its remark and final_ flag, and only its amount is replaced.
                if (entityOne.isEmpty()) {
                    acCpInitEntity = new AcCpInitEntity();
                    acCpInitEntity.setYm_(ym);
                    acCpInitEntity.setSup_code_(key);
                    acCpInitEntity.setRemark_(Lang.as("个人应付期初汇总生成"));
                    acCpInitEntity.setFinal_(true);
                }
                acCpInitEntity.setAmount_(Utils.roundTo(amount, -2));
                entityOne.post(acCpInitEntity);
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    public DataSet delete(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        // Filters by month and an optional per_code_. Without a personal code, every personal row
        // of the month is deleted, finalized or not, and an empty match throws.
        try (Transaction tx = new Transaction(handle)) {
            // 判断开账年月
            String ym = AccInitYearMonth.getYearMonth(handle);
            DataValidateException.stopRun(Lang.as("开账年月不允许为空！"), Utils.isEmpty(ym));
            EntityMany<AcCpPerInitEntity> entity = EntityMany.open(handle, AcCpPerInitEntity.class,
                            where -> {
                                where.eq("ym_", ym);
                                if (headIn.hasValue("per_code_")) {
                                    where.eq("per_code_", headIn.getString("per_code_"));
                                }
                            })
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("需要删除的期初明细不存在！")));
            // 存放需要重新汇总的供应商代码
            Set<String> set = new HashSet<>();
            // Supplier codes are collected before deleteAll, because afterwards the deleted rows
            // can no longer tell which supplier totals need rebuilding.
            for (var acCpPerInitEntity : entity) {
                set.add(acCpPerInitEntity.getSup_code_());
            }
            entity.deleteAll();

            // 根据剩下已生效的个人应付账款期初进行重新汇总
            EntityMany<AcCpPerInitEntity> entity1 = EntityMany.open(handle,
                    AcCpPerInitEntity.class, where -> where.eq("ym_", ym)
                            .eq("final_", true).in("sup_code_", set));

            // 上面获取需要重新汇总的供应商数据放入该Map
            Map<String, Double> map = entity1.stream()
                    .collect(Collectors.groupingBy(g -> g.getSup_code_(), Collectors.summingDouble(s -> s.getAmount_())));

            // Only the finalized rows left for the collected suppliers are re-summed. Each
            // supplier's opening row, if present, gets the new total, and is deleted when no
            // finalized personal rows remain for it. For example, with rows of 100 and 50 for
            // supplier S, deleting the 50 leaves S at 100, and deleting both removes S's row.
            // Suppliers without an opening row are skipped.
            for (var supCode : set) {
                // 查询系统的供应商数据，仍有汇总就更新金额，否则删除
                var entityOne = EntityOne.open(handle, AcCpInitEntity.class, ym, supCode);
                if (entityOne.isEmpty())
                    continue;
                AcCpInitEntity acCpInitEntity = entityOne.get();
                if (map.containsKey(supCode)) {
                    double amount = map.get(supCode);
                    acCpInitEntity.setAmount_(Utils.roundTo(amount, -2));
                    entityOne.post(acCpInitEntity);
                } else {
                    entityOne.delete();
                }
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Extension point looked up through PluginFactory for imported rows that carry no personal
     * code. It receives the object code, remark, rounded amount and personal name.
     */
    public interface Plugin_AcCpPerInit_importInit extends Plugin {
        DataSet carCaptainInit(IHandle handle, String objCode, String remark, double amount, String perName) throws DataQueryException, DataValidateException;
    }

    /**
     * The amount is validated and rounded once here. Without per_code_, the row goes to the plugin
     * when one is registered; with no plugin, an empty DataSet is returned as ok. With a personal
     * code, the call is delegated to append, which applies its own checks and uses the configured
     * opening month.
     */
    public DataSet importInit(IHandle handle, DataRow headIn) throws DataQueryException, DataValidateException {
        String perCode = headIn.getString("per_code_");
        String remark = headIn.getString("remark_");
        DataValidateException.stopRun(Lang.as("金额必须是数字！"), Utils.isNotNumeric(headIn.getString("amount_")));
        double amount = Utils.roundTo(headIn.getDouble("amount_"), -2);
        DataSet dataSet = new DataSet();
        if (Utils.isEmpty(perCode)) {
            String objCode = headIn.getString("obj_code_");
            String perName = headIn.getString("per_name_");
            var pluginsOne = PluginFactory.getPlugin(handle, Plugin_AcCpPerInit_importInit.class);
            if (pluginsOne.isPresent()) {
                dataSet = pluginsOne.get().carCaptainInit(handle, objCode, remark, amount, perName);
            }
        } else {
            dataSet = this.append(handle, DataRow.of(
                    "per_code_", perCode,
                    "amount_", amount,
                    "remark_", remark
            ));
        }
        return dataSet.setOk();
    }
}
