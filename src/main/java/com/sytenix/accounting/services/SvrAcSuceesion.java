/*
 * Manages links between an account code and part classification triples (Class1_, Class2_,
 * Class3_), held as AcSuccessionEntity rows, and offers the classifications a user can pick from.
 * search lists one account's links with the account name filled in, append adds a batch of links
 * in one transaction, and delete removes one link by its full key. downloadClass and
 * downloadPresetClass read distinct classifications from PartInfo, limited to a given Class1_ or
 * to the Class1_ list from the CSP part-class API; downloadClass also drops triples already
 * linked. Both keep every complete triple, while a partial one passes only when its prefix is
 * unique.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSuccessionEntity;
import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.csp.api.ApiPartClass;
import site.diteng.csp.api.CspServer;

@Component
@Scope("prototype")
public class SvrAcSuceesion extends CustomService {

    @DataValidate(value = "AccCode_", message = "科目代码不允许为空！")
    public DataSet search(IHandle handle, DataRow handIn) throws WorkingException {

        // AccCode_ opens every link stored under that account code. The account itself is checked
        // afterwards, so an unknown code throws even if links exist.
        var dataSet = EntityMany.open(handle, AcSuccessionEntity.class,
                                      handIn.getString("AccCode_")).dataSet();
        // 根据科目代码，得到名称
        EntityOne<Acctype2Entity> accEntity = EntityOne.open(handle, Acctype2Entity.class,
                                                             handIn.getString("AccCode_"));
        if (accEntity.isEmpty()) {
            throw new WorkingException(Lang.as("科目代码不存在！"));
        }
        String AccName = accEntity.get().getName_();

        // 为每条关联记录填入科目名称
        dataSet.setReadonly(false);
        while (dataSet.fetch()) {
            dataSet.setValue("acc_name_", AccName);
        }

        return dataSet.setState(1);
    }

    @DataValidate(value = "AccCode_", message = "科目代码不允许为空！")
    public DataSet append(IHandle handle, DataSet dataIn) throws WorkingException {
        try (var tx = new Transaction(handle)) {
            while (dataIn.fetch()) {
                // This lookup ignores the account code, so a class triple already linked to any
                // account rejects the whole batch, and the throw skips tx.commit().
                EntityOne<AcSuccessionEntity> PCodeEntity = EntityOne.open(handle, AcSuccessionEntity.class, where -> {
                    where.eq("class1_", dataIn.getString("Class1_"));
                    where.eq("class2_", dataIn.getString("Class2_"));
                    where.eq("class3_", dataIn.getString("Class3_"));
                });

                PCodeEntity.isPresentThrow(() -> new WorkingException(String.format(Lang.as("已关联 大类：%s 中类：%s 系列：%s，不允许重复关联！"), dataIn.getString("Class1_"), dataIn.getString("Class2_"), dataIn.getString("Class3_"))));

                // This lookup uses the full key, and orElseInsert adds the row only when that key
                // is absent; AccCode_ is read from the dataset head, not from the row.
                EntityOne<AcSuccessionEntity> successionEntity = EntityOne.open(handle, AcSuccessionEntity.class, dataIn.head().getString("AccCode_"), dataIn.getString("Class1_"), dataIn.getString("Class2_"), dataIn.getString("Class3_"));
                successionEntity.orElseInsert(item -> {
                    item.setCorp_no_(handle.getCorpNo());
                    item.setAcc_code_(dataIn.head().getString("AccCode_"));
                    item.setClass1_(dataIn.getString("Class1_"));
                    item.setClass2_(dataIn.getString("Class2_"));
                    item.setClass3_(dataIn.getString("Class3_"));
                });
            }
            tx.commit();
        }

        return dataIn.setState(1);
    }

    @DataValidates(
        {
                @DataValidate(value = "AccCode_", message = "科目代码不允许为空！"), @DataValidate(value = "Class1_", message = "大类不允许为空！")}
    )
    public DataSet delete(IHandle handle, DataRow handIn) throws WorkingException {

        // Class2_ and Class3_ are key parts as well, though only AccCode_ and Class1_ are
        // validated; they must match the stored link for it to be found.
        EntityOne<AcSuccessionEntity> successionEntity = EntityOne.open(handle, AcSuccessionEntity.class, handIn.getString("AccCode_"), handIn.getString("Class1_"), handIn.getString("Class2_"), handIn.getString("Class3_"));

        if (successionEntity.isEmpty()) {
            throw new WorkingException(String.format(Lang.as("科目代码：%s 大类：%s 中类：%s 系列：%s不存在，删除失败！"), handIn.getString("AccCode_"), handIn.getString("Class1_"), handIn.getString("Class2_"), handIn.getString("Class3_")));
        } else
            successionEntity.delete();

        return new DataSet().setState(1);
    }

    public DataSet downloadClass(IHandle handle, DataRow handIn) throws WorkingException {
        List<Object> ClassList = new ArrayList<>();
        // Without Class1_, the allowed first-level classes come from the CSP part-class API; if
        // that call fails, an empty DataSet is returned rather than an error.
        if (!handIn.hasValue("Class1_")) {
            DataSet dataSet = CspServer.target(ApiPartClass.class).getClass1(handle);
            if (dataSet.isFail())
                return new DataSet().setState(1);

            while (dataSet.fetch()) {
                ClassList.add(dataSet.getString("Class1_"));
            }
        }

        MysqlQuery query = new MysqlQuery(this);
        query.add("select distinct p.Class1_,p.Class2_,p.Class3_ from %s p", "PartInfo");
        // The left join plus the null test on as1.corp_no_ keeps only PartInfo classifications
        // that have no link row for this corporation.
        query.add(
                "left join %s as1 on p.CorpNo_ = as1.corp_no_ and p.Class1_ = as1.class1_ and p.Class2_ = as1.class2_ and p.Class3_ = as1.class3_", "ac_succession");

        SqlWhere where = query.addWhere();
        where.eq("p.CorpNo_", getCorpNo());
        if (handIn.hasValue("Class1_"))
            where.eq("p.Class1_", handIn.getString("Class1_"));
        else
            where.in("p.Class1_", ClassList);
        if (handIn.hasValue("Class2_"))
            where.eq("p.Class2_", handIn.getString("Class2_"));
        if (handIn.hasValue("Class3_"))
            where.eq("p.Class3_", handIn.getString("Class3_"));
        where.isNull("as1.corp_no_", true);
        where.build();
        query.open();

        // Every stored link is loaded so that its classes also count toward the prefix totals
        // below.
        EntityMany<AcSuccessionEntity> entityMany = EntityMany.open(handle, AcSuccessionEntity.class);
        DataSet dataSet2 = entityMany.dataSet();

        // 需要保存group by的数量
        Map<String, Integer> qMap = new HashMap<>();

        // 统计各大类及大类+中类出现的次数，未完整分类仅在次数为1时返回
        while (query.fetch()) {
            DataRow current = query.current();
            String class1 = current.getString("Class1_");
            String class2 = current.getString("Class2_");
            // Counts are kept under two kinds of key: Class1_ alone, and Class1_ joined to
            // Class2_. The pair key starts at 1 but grows only for rows with a Class2_ value.
            if (!qMap.containsKey(class1)) {
                qMap.put(class1, 1);
            } else {
                int val = qMap.get(class1) + 1;
                qMap.put(class1, val);
            }
            if (!qMap.containsKey(class1 + class2)) {
                qMap.put(class1 + class2, 1);
            } else {
                if (current.hasValue("Class2_"))
                {
                    int val = qMap.get(class1 + class2) + 1;
                    qMap.put(class1 + class2, val);
                }
            }
        }

        // Existing links are counted the same way, so a partial classification is dropped when an
        // existing link shares its prefix.
        while (dataSet2.fetch()) {
            DataRow current = dataSet2.current();
            String class1 = current.getString("class1_");
            String class2 = current.getString("class2_");
            if (!qMap.containsKey(class1)) {
                qMap.put(class1, 1);
            } else {
                int val = qMap.get(class1) + 1;
                qMap.put(class1, val);
            }
            if (!qMap.containsKey(class1 + class2)) {
                qMap.put(class1 + class2, 1);
            } else {
                if (current.hasValue("class2_"))
                {
                    int val = qMap.get(class1 + class2) + 1;
                    qMap.put(class1 + class2, val);
                }
            }
        }
        DataSet dataSet = new DataSet();
        // Second pass over the query rows chooses which rows to return.
        query.first();
        while (query.fetch()) {
            DataRow current = query.current();
            // For a partial row the empty parts add nothing to the key, so it matches a prefix
            // key. Rows (A,B,C) and (A,B,empty) count A twice and AB twice, so (A,B,C) is kept as
            // complete and (A,B,empty) is dropped. (A,B,empty) on its own counts AB once and is
            // kept.
            String key =
                    query.getString("Class1_") + query.getString("Class2_") + query.getString("Class3_");
            if (current.hasValue("Class1_") && current.hasValue("Class2_")
                    && current.hasValue("Class3_")) {
                dataSet.append();
                dataSet.copyRecord(current);
            } else {
                // A key with no count, such as a row with Class2_ empty but Class3_ filled, is not
                // returned.
                if (qMap.get(key) != null && qMap.get(key) == 1) {
                    dataSet.append();
                    dataSet.copyRecord(current);
                }
            }
        }

        return dataSet.setState(1);
    }

    public DataSet downloadPresetClass(IHandle handle, DataRow handIn) throws WorkingException {
        List<Object> ClassList = new ArrayList<>();
        if (!handIn.hasValue("Class1_")) {
            DataSet dataSet = CspServer.target(ApiPartClass.class).getClass1(handle);
            if (dataSet.isFail())
                return new DataSet().setState(1);

            while (dataSet.fetch()) {
                ClassList.add(dataSet.getString("Class1_"));
            }
        }

        // Same classification query as downloadClass, but run through PartinfoEntity and without
        // the link filter, so already linked classes are included.
        SqlText sql = new SqlText(PartinfoEntity.class);
        sql.add("select distinct Class1_,Class2_,Class3_ from %s", "PartInfo");
        SqlWhere where = sql.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        if (handIn.hasValue("Class1_"))
            where.eq("Class1_", handIn.getString("Class1_"));
        else
            where.in("Class1_", ClassList);
        if (handIn.hasValue("Class2_"))
            where.eq("Class2_", handIn.getString("Class2_"));
        if (handIn.hasValue("Class3_"))
            where.eq("Class3_", handIn.getString("Class3_"));

        EntityMany<PartinfoEntity> infoMany = EntityMany.open(handle, PartinfoEntity.class,
                                                              where.build());
        DataSet dataSet = infoMany.dataSet();

        // 需要保存group by的数量
        Map<String, Integer> qMap = new HashMap<>();

        // Only PartInfo rows feed the counts here; existing links are not counted.
        while (dataSet.fetch()) {
            DataRow current = dataSet.current();
            String class1 = current.getString("Class1_");
            String class2 = current.getString("Class2_");
            if (!qMap.containsKey(class1)) {
                qMap.put(class1, 1);
            } else {
                int val = qMap.get(class1) + 1;
                qMap.put(class1, val);
            }
            if (!qMap.containsKey(class1 + class2)) {
                qMap.put(class1 + class2, 1);
            } else {
                if (current.hasValue("Class2_"))
                {
                    int val = qMap.get(class1 + class2) + 1;
                    qMap.put(class1 + class2, val);
                }
            }
        }

        DataSet dataSet1 = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            DataRow current = dataSet.current();
            String key =
                    dataSet.getString("Class1_") + dataSet.getString("Class2_") + dataSet.getString("Class3_");
            if (current.hasValue("Class1_") && current.hasValue("Class2_")
                    && current.hasValue("Class3_")) {
                dataSet1.append();
                dataSet1.copyRecord(current);
            } else {
                // Same rule as downloadClass: a partial classification passes only when its prefix
                // occurred once in this result.
                if (qMap.get(key) != null && qMap.get(key) == 1) {
                    dataSet1.append();
                    dataSet1.copyRecord(current);
                }
            }
        }

        return dataSet1.setState(1);
    }

}
