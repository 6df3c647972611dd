/*
 * Maintains preset accounts and the factor rows mapped to each of them: one preset row per code,
 * and any number of target rows, each holding factor values plus the accounting codes they resolve
 * to. The search methods return raw entity rows and fill in display names. Preset names come from
 * FinanceTools, while factor names come from batch caches, enum ordinals and a payee lookup. The
 * write methods check for existence or duplicates before inserting, updating or deleting. A preset
 * can only be deleted once it has no target rows left.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.charge.entity.ChargeTypeEntity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AccountingItemEntity;
import site.diteng.common.accounting.entity.AccountingObjEntity;
import site.diteng.common.accounting.entity.PresetFactorEntity;
import site.diteng.common.accounting.entity.PresetTargetEntity;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.ObjectTypeEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.stock.entity.ReceiveDispatchEntity;

/**
 * Service bean exposing the preset and factor operations; every method returns a DataSet with
 * state 1 on success and signals failure by throwing.
 */
@Component
@LastModified(name = "张三", date = "2023-10-12")
public class SvrPresetFactor implements IService {

    /**
     * Lists preset rows filtered by an exact code and/or a search text, and backfills any missing
     * preset name from the account name.
     */
    public DataSet search(IHandle handle, DataRow handIn) throws DataValidateException, DataQueryException {
        EntityMany<PresetFactorEntity> pfOne = EntityMany.open(handle, PresetFactorEntity.class, where -> {
            // The exact-code filter and the text filter can both be present; the text filter is
            // then ANDed on as a code-or-name LIKE.
            if (handIn.hasValue("preset_code_")) {
                where.eq("preset_code_", handIn.getString("preset_code_"));
            }
            if (handIn.hasValue("SearchText_")) {
                where.AND().like("preset_code_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                        .or().like("preset_name_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            }
        });
        DataSet dataSet = pfOne.dataSet();
        // The entity dataset is made writable here only so the loop below can fill in display
        // names; those names are returned but not saved.
        dataSet.setReadonly(false);
        while (dataSet.fetch()) {
            // Rows stored without a name show the account name for the same code, so a preset
            // created with an empty name still displays something.
            if (!dataSet.current().hasValue("preset_name_")) {
                String presetCode = dataSet.getString("preset_code_");
                dataSet.setValue("preset_name_", FinanceTools.GetAccName(handle, presetCode));
            }
        }

        return dataSet.setState(1);
    }

    /**
     * Lists target rows for one preset (by preset_code_) or for one target (by code_, matched
     * against UID_). It then adds a display-name column for each factor value present in the row.
     */
    public DataSet factorSearch(IHandle handle, DataRow handIn) throws DataValidateException, DataQueryException {
        // At least one of the two keys is required, which prevents an unfiltered read of every
        // target row.
        if (!handIn.hasValue("preset_code_") && !handIn.hasValue("code_")) {
            throw new DataValidateException(Lang.as("预设科目不允许为空！"));
        }
        EntityMany<PresetTargetEntity> pTMany = EntityMany.open(handle, PresetTargetEntity.class, where -> {
            if (handIn.hasValue("code_")) {
                where.eq("UID_", handIn.getString("code_"));
            }
            if (handIn.hasValue("preset_code_")) {
                where.eq("preset_code_", handIn.getString("preset_code_"));
            }
        });
        DataSet dataSet = pTMany.dataSet();
        dataSet.setReadonly(false);
        // Each cache is created once before the loop, so lookups are shared across all rows rather
        // than repeated per row; getOrDefault is given the getter and the row's code.
        BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(handle, CusInfoEntity.class);
        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
        BatchCache<ReceiveDispatchEntity> receiveBatch = EntityQuery.findBatch(handle, ReceiveDispatchEntity.class);
        BatchCache<AccountingItemEntity> itemBatch = EntityQuery.findBatch(handle, AccountingItemEntity.class);
        BatchCache<AccountingObjEntity> objBatch = EntityQuery.findBatch(handle, AccountingObjEntity.class);
        BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<ObjectTypeEntity> objTypeBatch = EntityQuery.findBatch(handle, ObjectTypeEntity.class);
        BatchCache<ChargeTypeEntity> chargeTypeBatch = EntityQuery.findBatch(handle, ChargeTypeEntity.class);
        while (dataSet.fetch()) {
            DataRow data = dataSet.current();
            if (data.hasValue("cus_value_")) {
                data.setValue("cus_name_", cusBatch.getOrDefault(CusInfoEntity::getName_, data.getString("cus_value_")));
            }
            if (data.hasValue("sup_value_")) {
                data.setValue("sup_name_", supBatch.getOrDefault(SupInfoEntity::getName_, data.getString("sup_value_")));
            }
            if (data.hasValue("receive_value_")) {
                data.setValue("receive_name_", receiveBatch.getOrDefault(ReceiveDispatchEntity::getName_, data.getString("receive_value_")));
            }
            // Builds a path from up to three class levels, joining non-empty parts with "->" and
            // skipping empty ones; it is always written, even as an empty string.
            String classValue = "";
            if (data.hasValue("class1_value_")) {
                classValue = data.getString("class1_value_");
            }
            if (data.hasValue("class2_value_")) {
                // For example, class1 "A", class2 "B", class3 "C" gives "A->B->C". If class1 is
                // empty, class2 "B" and class3 "C" give "B->C".
                classValue = classValue + (Utils.isEmpty(classValue) ? (data.getString("class2_value_")) : "->" + data.getString("class2_value_"));
            }
            if (data.hasValue("class3_value_")) {
                classValue = classValue + (Utils.isEmpty(classValue) ? (data.getString("class3_value_")) : "->" + data.getString("class3_value_"));
            }
            data.setValue("class_value_", classValue);
            // The account name goes into acc_name2_, so it stays separate from preset_name_, which
            // holds the preset's own name.
            if (data.hasValue("acc_code_")) {
                data.setValue("acc_name2_", FinanceTools.GetAccName(handle, data.getString("acc_code_")));
            }
            if (data.hasValue("obj_code_")) {
                data.setValue("obj_name_", objBatch.getOrDefault(AccountingObjEntity::getName_, data.getString("obj_code_")));
            }
            if (data.hasValue("item_code_")) {
                data.setValue("item_name_", itemBatch.getOrDefault(AccountingItemEntity::getName_, data.getString("item_code_")));
            }
            // Shows the code followed by its TBType title, so a tb value "X" displays as "X-" plus
            // that type's title.
            if (data.hasValue("tb_value_")) {
                data.setValue("tb_name_", data.getString("tb_value_") + "-" + TBType.of(data.getString("tb_value_")).title());
            }
            if (data.hasValue("dept_value_")) {
                data.setValue("dept_name_", deptBatch.getOrDefault(DeptEntity::getName_, data.getString("dept_value_")));
            }
            if (data.hasValue("car_value_")) {
                int carValue = data.getInt("car_value_");
                // A value of -1 is how factorAppend and factorModify store "no car value", so it
                // maps to an empty name rather than an enum lookup.
                if (carValue == -1) {
                    data.setValue("car_name_", "");
                } else {
                    // Builds a map from ordinal (as a string) to enum constant name. The stored
                    // int is then looked up by the same string form, so 2 selects the third
                    // constant.
                    LinkedHashMap<String, String> carTypeEnumMap = new LinkedHashMap<>();
                    for (var item : PresetTargetEntity.CarTypeEnum.values()) {
                        carTypeEnumMap.put(String.valueOf(item.ordinal()), item.name());
                    }
                    // The ordinal-keyed map is passed through Lang.get together with the enum
                    // class, and the result is read with the stored value's string form; a value
                    // with no matching entry yields a null name.
                    Map<String, String> carTypeMap = Lang.get(PresetTargetEntity.CarTypeEnum.class, carTypeEnumMap);
                    data.setValue("car_name_", carTypeMap.get(String.valueOf(carValue)));
                }
            }
            if (data.hasValue("payee_value_")) {
                // A separate query runs for each row that has a payee, filtered by the current
                // corporation and payee number, and the first row's payee_name_ is used.
                MysqlQuery query = new MysqlQuery(handle);
                query.add("select payee_name_ from %s", "p_payee_register");
                query.addWhere()
                        .eq("corp_no_", handle.getCorpNo())
                        .eq("payee_no_", data.getString("payee_value_"))
                        .build();
                query.openReadonly();
                data.setValue("payee_name_", query.getString("payee_name_"));
            }
            if (data.hasValue("sup_group_value_")) {
                data.setValue("sup_group_name_", objTypeBatch.getOrDefault(ObjectTypeEntity::getName_, data.getString("sup_group_value_")));
            }
            if (data.hasValue("cost_value_")) {
                int costValue = data.getInt("cost_value_");
                // Same -1 sentinel and ordinal mapping as the car value, but using the cost enum
                // declared on PresetFactorEntity.
                if (costValue == -1) {
                    data.setValue("cost_name_", "");
                } else {
                    LinkedHashMap<String, String> costEnumMap = new LinkedHashMap<>();
                    for (var item : PresetFactorEntity.CostEnum.values()) {
                        costEnumMap.put(String.valueOf(item.ordinal()), item.name());
                    }
                    Map<String, String> costMap = Lang.get(PresetFactorEntity.CostEnum.class, costEnumMap);
                    data.setValue("cost_name_", costMap.get(String.valueOf(costValue)));
                }
            }
            if (data.hasValue("charge_type_value_")) {
                data.setValue("charge_type_name_", chargeTypeBatch.getOrDefault(ChargeTypeEntity::getName_, data.getString("charge_type_value_")));
            }
        }
        return dataSet.setState(1);
    }

    /**
     * Creates a preset row; the annotation requires preset_code_ before the body runs.
     */
    @DataValidate(value = "preset_code_", message = "预设科目不允许为空")
    public DataSet append(IHandle handle, DataRow handIn) throws WorkingException {
        EntityOne<PresetFactorEntity> pfOne = EntityOne.open(handle, PresetFactorEntity.class, handIn.getString("preset_code_"));
        // Rejects a code that already exists, so the orElseInsert below only runs its initializer
        // on a new row.
        if (!pfOne.isEmpty()) {
            throw new WorkingException(String.format(Lang.as("预设科目：%s，已存在！"), handIn.getString("preset_code_")));
        }
        // Sets corp_no_ from the handle, together with the name and every factor_* flag, so each
        // flag is stored as whatever boolean handIn yields for that key.
        pfOne.orElseInsert(item -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setPreset_code_(handIn.getString("preset_code_"));
            item.setPreset_name_(handIn.getString("preset_name_"));
            item.setFactor_tb_(handIn.getBoolean("factor_tb_"));
            item.setFactor_class_(handIn.getBoolean("factor_class_"));
            item.setFactor_cus_(handIn.getBoolean("factor_cus_"));
            item.setFactor_bank_(handIn.getBoolean("factor_bank_"));
            item.setFactor_sup_(handIn.getBoolean("factor_sup_"));
            item.setFactor_receive_(handIn.getBoolean("factor_receive_"));
            item.setFactor_dept_(handIn.getBoolean("factor_dept_"));
            item.setFactor_car_(handIn.getBoolean("factor_car_"));
            item.setFactor_payee_(handIn.getBoolean("factor_payee_"));
            item.setFactor_cost_(handIn.getBoolean("factor_cost_"));
            item.setFactor_sup_group_(handIn.getBoolean("factor_sup_group_"));
            item.setFactor_charge_type_(handIn.getBoolean("factor_charge_type_"));
        });
        // Returns the dataset of the newly inserted preset row.
        return pfOne.dataSet().setState(1);
    }

    /**
     * Updates the name and factor_* flags of an existing preset; the code and corporation are not
     * changed here.
     */
    public DataSet modify(IHandle handle, DataRow handIn) throws WorkingException {
        String code = handIn.getString("preset_code_");
        EntityOne<PresetFactorEntity> pfOne = EntityOne.open(handle, PresetFactorEntity.class, code);
        if (pfOne.isEmpty()) {
            throw new WorkingException(String.format(Lang.as("预设科目：%s，不存在！"), code));
        }

        // Every flag is overwritten from handIn, so callers must send all of them, not only the
        // ones that changed.
        pfOne.update(item -> {
            item.setPreset_name_(handIn.getString("preset_name_"));
            item.setFactor_tb_(handIn.getBoolean("factor_tb_"));
            item.setFactor_class_(handIn.getBoolean("factor_class_"));
            item.setFactor_cus_(handIn.getBoolean("factor_cus_"));
            item.setFactor_bank_(handIn.getBoolean("factor_bank_"));
            item.setFactor_sup_(handIn.getBoolean("factor_sup_"));
            item.setFactor_receive_(handIn.getBoolean("factor_receive_"));
            item.setFactor_dept_(handIn.getBoolean("factor_dept_"));
            item.setFactor_car_(handIn.getBoolean("factor_car_"));
            item.setFactor_payee_(handIn.getBoolean("factor_payee_"));
            item.setFactor_cost_(handIn.getBoolean("factor_cost_"));
            item.setFactor_sup_group_(handIn.getBoolean("factor_sup_group_"));
            item.setFactor_charge_type_(handIn.getBoolean("factor_charge_type_"));
        });
        return new DataSet().setState(1);
    }

    /**
     * Adds one target row mapping a combination of factor values for a preset to an account,
     * object and item code, and returns the new row's UID in the head.
     */
    @DataValidate(value = "preset_code_", message = "预设科目不允许为空")
    public DataSet factorAppend(IHandle handle, DataRow handIn) throws WorkingException {
        String presetCode = handIn.getString("preset_code_");
        String presetName = handIn.getString("preset_name_");
        String tbValue = handIn.getString("tb_value_");
        String class1value = handIn.getString("class1_value_");
        String class2value = handIn.getString("class2_value_");
        String class3value = handIn.getString("class3_value_");
        String bankValue = handIn.getString("bank_value_");
        String cusValue = handIn.getString("cus_value_");
        String deptValue = handIn.getString("dept_value_");
        String supValue = handIn.getString("sup_value_");
        String supGroupValue = handIn.getString("sup_group_value_");
        String receiveValue = handIn.getString("receive_value_");
        String payeeValue = handIn.getString("payee_value_");
        String chargeTypeValue = handIn.getString("charge_type_value_");
        String accCode = handIn.getString("acc_code_");
        String objCode = handIn.getString("obj_code_");
        String itemCode = handIn.getString("item_code_");
        // -1 stands for "not set" for both cost and car; this is the same value factorSearch
        // treats as an empty name.
        int costValue = -1;
        if (handIn.hasValue("cost_value_")) {
            costValue = handIn.getInt("cost_value_");
        }
        int carValue = -1;
        if (handIn.hasValue("car_value_")) {
            carValue = handIn.getInt("car_value_");
        }
        // cost and car are effectively final copies; costValue and carValue are reassigned above
        // and so cannot be used inside the insert lambda.
        int cost = costValue;
        int car = carValue;
        if (handIn.hasValue("class_value_")) {
            // The inventory class must be a lowest-level class. For "A->B" (size 2), any part with
            // Class1_ A, Class2_ B and a non-empty Class3_ means B has children, and the call is
            // rejected. Size 1 checks for a non-empty Class2_ under A. Size 3 or more skips the
            // check.
            int classSize = handIn.getString("class_value_").split("->").length;
            if (classSize < 3) {
                EntityMany<PartinfoEntity> infoMany = EntityMany.open(handle, PartinfoEntity.class, where -> {
                    if (classSize == 1) {
                        where.eq("Class1_", class1value);
                        where.neq("Class2_", "");
                    }
                    if (classSize == 2) {
                        where.eq("Class1_", class1value);
                        where.eq("Class2_", class2value);
                        where.neq("Class3_", "");
                    }
                });
                if (!infoMany.isEmpty()) {
                    throw new WorkingException(Lang.as("存货分类不是最低价分类，请选择最低阶的分类！"));
                }
            }
        }
        // Looks up an existing target by preset code and the listed factor values in this order,
        // with cost and car passed as strings, for example "-1". The sup group value, account
        // code, object code and item code are not part of this lookup.
        EntityOne<PresetTargetEntity> pTOne = EntityOne.open(handle, PresetTargetEntity.class, presetCode,
                tbValue, class1value, class2value, class3value,
                cusValue, deptValue, bankValue, supValue, receiveValue,costValue + "", carValue+"",
                payeeValue, chargeTypeValue);
        if (!pTOne.isEmpty()) {
            throw new WorkingException(Lang.as("因素对应科目已存在，不允许重复添加！"));
        }
        pTOne.orElseInsert(item -> {
            item.setPreset_code_(presetCode);
            item.setPreset_name_(presetName);
            item.setTb_value_(tbValue);
            item.setClass1_value_(class1value);
            item.setClass2_value_(class2value);
            item.setClass3_value_(class3value);
            item.setCus_value_(cusValue);
            item.setDept_value_(deptValue);
            item.setBank_value_(bankValue);
            item.setSup_value_(supValue);
            item.setSup_group_value_(supGroupValue);
            item.setReceive_value_(receiveValue);
            item.setCost_value_(cost);
            item.setCar_value_(car);
            item.setPayee_value_(payeeValue);
            item.setCharge_type_value_(chargeTypeValue);
            item.setAcc_code_(accCode);
            item.setObj_code_(objCode);
            item.setItem_code_(itemCode);
            item.setCost_value_(cost);
        });
        DataSet dataSet = new DataSet();
        // The UID is read from the inserted entity, so it is available only after orElseInsert has
        // run.
        dataSet.head().setValue("code_", pTOne.get().getUID_());
        return dataSet.setState(1);
    }

    /**
     * Rewrites every column of the target row identified by code_ (its UID), with the same
     * lowest-class check as factorAppend.
     */
    public DataSet factorModify(IHandle handle, DataRow handIn) throws WorkingException {
        String uid = handIn.getString("code_");
        String presetCode = handIn.getString("preset_code_");
        String presetName = handIn.getString("preset_name_");
        String tbValue = handIn.getString("tb_value_");
        String class1value = handIn.getString("class1_value_");
        String class2value = handIn.getString("class2_value_");
        String class3value = handIn.getString("class3_value_");
        String bankValue = handIn.getString("bank_value_");
        String cusValue = handIn.getString("cus_value_");
        String deptValue = handIn.getString("dept_value_");
        String supGroupValue = handIn.getString("sup_group_value_");
        String supValue = handIn.getString("sup_value_");
        String receiveValue = handIn.getString("receive_value_");
        String payeeValue = handIn.getString("payee_value_");
        String chargeTypeValue = handIn.getString("charge_type_value_");
        String accCode = handIn.getString("acc_code_");
        String objCode = handIn.getString("obj_code_");
        String itemCode = handIn.getString("item_code_");
        int costValue = -1;
        if (handIn.hasValue("cost_value_")) {
            costValue = handIn.getInt("cost_value_");
        }
        int carValue = -1;
        if (handIn.hasValue("car_value_")) {
            carValue = handIn.getInt("car_value_");
        }
        int cost = costValue;
        int car = carValue;
        if (handIn.hasValue("class_value_")) {
            int classSize = handIn.getString("class_value_").split("->").length;
            if (classSize < 3) {
                EntityMany<PartinfoEntity> infoMany = EntityMany.open(handle, PartinfoEntity.class, where -> {
                    if (classSize == 1) {
                        where.eq("Class1_", class1value);
                        where.neq("Class2_", "");
                    }
                    if (classSize == 2) {
                        where.eq("Class1_", class1value);
                        where.eq("Class2_", class2value);
                        where.neq("Class3_", "");
                    }
                });
                if (!infoMany.isEmpty()) {
                    throw new WorkingException(Lang.as("存货分类不是最低价分类，请选择最低阶的分类！"));
                }
            }
        }
        EntityOne<PresetTargetEntity> dupOne = EntityOne.open(handle, PresetTargetEntity.class, presetCode,
                tbValue, class1value, class2value, class3value,
                cusValue, deptValue, bankValue, supValue, receiveValue, costValue + "", carValue + "",
                payeeValue, chargeTypeValue);
        // A matching row is only a conflict when it is a different row. If the match has the same
        // UID as the one being edited, resaving unchanged factor values is allowed.
        if (!dupOne.isEmpty() && !String.valueOf(dupOne.get().getUID_()).equals(uid)) {
            throw new WorkingException(Lang.as("因素对应科目已存在，不允许重复添加！"));
        }
        // The row to change is opened by UID after the duplicate check, so a missing UID is
        // reported only once the duplicate test has passed.
        EntityOne<PresetTargetEntity> pTOne = EntityOne.open(handle, PresetTargetEntity.class, where -> {
            where.eq("UID_", uid);
        });
        if (pTOne.isEmpty()) {
            throw new WorkingException(Lang.as("因素对应科目不存在，不允许修改！"));
        }
        // All fields, including the preset code, are replaced, so this can move a target row to
        // another preset.
        pTOne.update(item -> {
            item.setPreset_code_(presetCode);
            item.setPreset_name_(presetName);
            item.setTb_value_(tbValue);
            item.setClass1_value_(class1value);
            item.setClass2_value_(class2value);
            item.setClass3_value_(class3value);
            item.setCus_value_(cusValue);
            item.setDept_value_(deptValue);
            item.setBank_value_(bankValue);
            item.setSup_value_(supValue);
            item.setSup_group_value_(supGroupValue);
            item.setReceive_value_(receiveValue);
            item.setCost_value_(cost);
            item.setCar_value_(car);
            item.setPayee_value_(payeeValue);
            item.setCharge_type_value_(chargeTypeValue);
            item.setAcc_code_(accCode);
            item.setObj_code_(objCode);
            item.setItem_code_(itemCode);
            item.setCost_value_(cost);
        });
        DataSet dataSet = new DataSet();
        dataSet.head().setValue("code_", uid);
        return dataSet.setState(1);
    }

    /**
     * Deletes a preset only when no target rows are found for its code, and reports a separate
     * error if the preset itself is missing.
     */
    public DataSet delete(IHandle handle, DataRow handIn) throws WorkingException {
        String presetCode = handIn.getString("preset_code_");
        // Target rows are opened by preset code alone; any result blocks the deletion.
        EntityMany<PresetTargetEntity> pTOne = EntityMany.open(handle, PresetTargetEntity.class, presetCode);
        if (!pTOne.isEmpty()) {
            throw new WorkingException(Lang.as("预设科目已存在对应的科目，无法删除！"));
        }
        EntityOne<PresetFactorEntity> pFOne = EntityOne.open(handle, PresetFactorEntity.class, presetCode);
        if (pFOne.isEmpty()) {
            throw new WorkingException(Lang.as("预设科目不存在，无法删除！"));
        }
        pFOne.delete();
        return new DataSet().setState(1);
    }

    /**
     * Deletes one target row by UID and fails if no row has that UID.
     */
    public DataSet factorDelete(IHandle handle, DataRow handIn) throws WorkingException {
        String uid = handIn.getString("code_");
        EntityOne<PresetTargetEntity> pTOne = EntityOne.open(handle, PresetTargetEntity.class, where ->
                where.eq("UID_", uid));
        if (pTOne.isEmpty()) {
            throw new WorkingException(Lang.as("因素对应科目不存在，无法删除！"));
        }
        pTOne.delete();
        return new DataSet().setState(1);
    }

    /**
     * Adds a target row for each inventory class row in dataIn under the preset code from the
     * head. The other factor values are left empty.
     */
    public DataSet suceesionAppend(IHandle handle, DataSet dataIn) throws DataValidateException, DataQueryException {
        String presetCode = dataIn.head().getString("preset_code_");
        BatchCache<PresetFactorEntity> presetBatch = EntityQuery.findBatch(handle, PresetFactorEntity.class);
        // Uses the stored preset name, falling back to the account name when the preset has none,
        // just as search displays it.
        String presetName = presetBatch.getOrDefault(PresetFactorEntity::getPreset_name_, presetCode);
        if (Utils.isEmpty(presetName)) {
            presetName = FinanceTools.GetAccName(handle, presetCode);
        }
        // name is an effectively final copy, because presetName may be reassigned above and the
        // insert lambda needs a final value.
        String name = presetName;
        while (dataIn.fetch()) {
            String class1value = dataIn.getString("Class1_");
            String class2value = dataIn.getString("Class2_");
            String class3value = dataIn.getString("Class3_");
            // The lookup passes the preset code, an empty tb value, the three class values and
            // five empty factor values.
            EntityOne<PresetTargetEntity> pTOne = EntityOne.open(handle, PresetTargetEntity.class, presetCode,
                    "", class1value, class2value, class3value,
                    "", "", "", "", "");
            // A row that already exists is skipped rather than rejected, so the batch continues
            // with the remaining class rows.
            if (!pTOne.isEmpty()) {
                continue;
            }
            pTOne.orElseInsert(item -> {
                item.setPreset_code_(presetCode);
                item.setPreset_name_(name);
                item.setTb_value_("");
                item.setClass1_value_(class1value);
                item.setClass2_value_(class2value);
                item.setClass3_value_(class3value);
                item.setCus_value_("");
                item.setDept_value_("");
                item.setBank_value_("");
                item.setSup_value_("");
                item.setReceive_value_("");
                item.setAcc_code_("");
                item.setObj_code_("");
                item.setItem_code_("");
            });
        }
        return new DataSet().setState(1);
    }

    /**
     * Lists TBType values as TB_ code and TBName_ title rows, optionally narrowed to the single
     * type whose name or title equals the search text.
     */
    public DataSet searchTB(IHandle handle, DataRow handIn) {
        DataSet dataSet = new DataSet();
        TBType[] tbs = TBType.values();
        String text = handIn.getString("SearchText_");
        for (TBType tbType : tbs) {
            // The constant named "NULL" is never returned, whether or not a search text is given.
            if ("NULL".equals(tbType.name())) {
                continue;
            }
            if (handIn.hasValue("SearchText_")) {
                // Only an exact match on name or title counts, and the loop stops at the first
                // match, so at most one row is returned. An unmatched text gives an empty dataset.
                if (tbType.name().equals(text) || tbType.title().equals(text)) {
                    dataSet.append();
                    dataSet.setValue("TB_", tbType.name());
                    dataSet.setValue("TBName_", tbType.title());
                    break;
                }
            } else {
                dataSet.append();
                dataSet.setValue("TB_", tbType.name());
                dataSet.setValue("TBName_", tbType.title());
            }
        }
        return dataSet.setState(1);
    }
}
