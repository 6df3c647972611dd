/*
 * Keeps the per-corporation list of payable bill types. The request-driven methods (search,
 * append, modify and delete) read fields from a request row and return an ok DataSet, while static
 * helpers return the default type, a type by code, or the types enabled for opening balances. When
 * a search without text or getCpTypeMany finds no rows, init seeds two built-in types, codes
 * 10040001 and 10040002, with the second as default. New codes come from createCode, which adds
 * one to the last four digits of the highest stored code.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.ap.entity.CpbillTypeEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.ap.entity.CPBillHEntity;

@Component
@LastModified(name = "王小明", date = "2024-04-10", main = "王小明")
public class SvrCpBillType implements IService {

    // 查询应付类型，若表为空则初始化数据
    public DataSet search(IHandle handle, DataRow headIn) throws DataQueryException, DataValidateException {
        // A non-empty searchText_ keeps rows whose code or whose name matches it; without it no
        // extra condition is added.
        EntityMany<CpbillTypeEntity> entityMany = EntityMany.open(handle, CpbillTypeEntity.class, (Consumer<SqlWhere>) where -> {
            if (headIn.hasValue("searchText_")) {
                where.AND().like("type_code_", headIn.getString("searchText_")).or().like("type_name_", headIn.getString("searchText_"));
            }
        });
        // An empty result without search text seeds the built-in types, so the full list is never empty.
        if (entityMany.isEmpty() && !headIn.hasValue("searchText_")) {
            init(handle, entityMany);
        }
        // The returned DataSet is the one held by entityMany, so it carries the loaded rows or the
        // rows just seeded.
        return entityMany.dataSet().setOk();
    }

    // 新增应付类型
    public DataSet append(IHandle handle, DataRow headIn) throws DataQueryException, DataValidateException {
        String typeName = headIn.getString("type_name_");
        boolean isDefault = headIn.getBoolean("default_");
        boolean enableInit = headIn.getBoolean("enable_init_");
        String remark = headIn.getString("Remark_");
        boolean isSystem = headIn.getBoolean("system_");
        // stopRun throws the message when its condition is true, so an empty name ends the call
        // before any write.
        DataValidateException.stopRun(Lang.as("类型名称不允许为空！"), Utils.isEmpty(typeName));
        if (isDefault) {
            // Every current default is cleared before the new row is written, so setting default_
            // on the new type does not leave two defaults.
            EntityMany.open(handle, CpbillTypeEntity.class, (Consumer<SqlWhere>) where -> where.eq("default_", true)).updateAll(item -> item.setDefault_(false));
        }
        String typeCode = createCode(handle);
        // The generated code is checked against stored rows, and the empty EntityOne is kept so
        // orElseInsert can later write the new row on that code.
        EntityOne<CpbillTypeEntity> entityCode = EntityOne.open(handle, CpbillTypeEntity.class, typeCode)
                .isPresentThrow(() -> new DataQueryException(Lang.as("类型代码 %s 已存在！"), typeCode));
        // Names must be unique, so a second type with the same name is refused.
        EntityOne.open(handle, CpbillTypeEntity.class, (Consumer<SqlWhere>) where -> where.eq("type_name_", typeName))
                .isPresentThrow(() -> new DataQueryException(Lang.as("类型名称 %s 已存在！"), typeName));
        // The record is known to be absent here, so orElseInsert always runs the initializer and
        // inserts a new row.
        entityCode.orElseInsert(item -> {
            item.setType_code_(typeCode);
            item.setType_name_(typeName);
            item.setDefault_(isDefault);
            item.setEnable_init_(enableInit);
            item.setSystem_(isSystem);
            item.setRemark_(remark);
        });
        return new DataSet().setOk();
    }

    // 编码规则：1004 + 4位流水号
    private static String createCode(IHandle handle) throws DataValidateException {
        String pCode = "1004";
        MysqlQuery query = new MysqlQuery(handle);
        // Only codes of the caller's corporation count toward the next serial.
        query.add("select max(type_code_) as MaxCode_ from %s where corp_no_=N'%s'", "t_cpbill_type", handle.getCorpNo());
        query.open();
        // 判断是否超过9999个
        String maxCode = query.getString("MaxCode_");
        // The last four characters become the serial, and text that is not a number gives 0. For
        // example, MaxCode_ 10040012 gives 12.
        int acode = Utils.strToIntDef(Utils.copy(maxCode, maxCode.length() - 3, 4), 0);
        // The serial has four digits, so 9999 is the last one that can be issued.
        if (acode >= 9999) {
            throw new DataValidateException(Lang.as("同一个分类下，最多只允许9999个子分类！"));
        }
        // 不超过，返回
        String newcode = "000" + Utils.intToStr(acode + 1);
        // Padding with 000 and keeping the last four characters gives a fixed-width serial:
        // 12+1=13 becomes 00013, then 0013, then 10040013.
        return pCode + Utils.copy(newcode, newcode.length() - 3, 4);
    }

    // 修改应付类型
    public DataSet modify(IHandle handle, DataRow headIn) throws DataQueryException, DataValidateException {
        String typeCode = headIn.getString("type_code_");
        String typeName = headIn.getString("type_name_");
        boolean isDefault = headIn.getBoolean("default_");
        boolean enableInit = headIn.getBoolean("enable_init_");
        String remark = headIn.getString("Remark_");
        DataValidateException.stopRun(Lang.as("类型代码不允许为空！"), Utils.isEmpty(typeCode));
        DataValidateException.stopRun(Lang.as("类型名称不允许为空！"), Utils.isEmpty(typeName));
        if (isDefault) {
            // As in append, other defaults are cleared before the edited row is saved with
            // default_ set.
            EntityMany.open(handle, CpbillTypeEntity.class, (Consumer<SqlWhere>) where -> where.eq("default_", true)).updateAll(item -> item.setDefault_(false));
        }
        // 判断类型code是否正确
        EntityOne<CpbillTypeEntity> entityCode = EntityOne.open(handle, CpbillTypeEntity.class, typeCode)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("类型代码 %s 不存在！"), typeCode));
        CpbillTypeEntity entity = entityCode.get();
        // Name checks run only when the name changes, so saving with the same name does not find
        // the row itself as a duplicate.
        if (!entity.getType_name_().equals(typeName)) {
            // 如果是系统内置类型就不允许修改名称
            DataValidateException.stopRun(Lang.as("系统内置类型不允许修改名称！"), entity.getSystem_());
            // 判断类型名称是否存在
            EntityOne.open(handle, CpbillTypeEntity.class, (Consumer<SqlWhere>) where -> where.eq("type_name_", typeName))
                    .isPresentThrow(() -> new DataQueryException(Lang.as("类型名称 %s 已存在！"), typeName));
        }
        // Only the name, flags and remark are written; the code and system_ keep their stored
        // values.
        entityCode.update(item -> {
            item.setType_name_(typeName);
            item.setDefault_(isDefault);
            item.setEnable_init_(enableInit);
            item.setRemark_(remark);
        });
        return new DataSet().setOk();
    }

    // 删除应付类型
    public DataSet delete(IHandle handle, DataRow headIn) throws DataQueryException, DataValidateException {
        String typeCode = headIn.getString("type_code_");
        DataValidateException.stopRun(Lang.as("类型代码不允许为空！"), Utils.isEmpty(typeCode));
        // 查询是否已经被使用
        EntityMany.open(handle, CPBillHEntity.class, (Consumer<SqlWhere>) where -> where.eq("CpBillType_", typeCode).neq("Status_", TBStatusEnum.已作废).sqlText()
                .setMaximum(1)).isPresentThrow(() -> new DataQueryException(Lang.as("该应付类型已被使用，不允许删除!")));

        EntityOne<CpbillTypeEntity> entityCode = EntityOne.open(handle, CpbillTypeEntity.class, typeCode)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("类型代码 %s 不存在！"), typeCode));
        // Built-in types cannot be deleted, even when no bill uses them.
        DataValidateException.stopRun(Lang.as("系统内置类型不允许删除！"), entityCode.get().getSystem_());
        entityCode.delete();
        return new DataSet().setOk();
    }


    // 查询默认的应付类型
    public static CpbillTypeEntity getDefaultCpType(IHandle handle) throws DataValidateException {
        EntityMany<CpbillTypeEntity> cpTypeMany = getCpTypeMany(handle);
        CpbillTypeEntity cpBillType = null;
        // All rows are scanned, so if several are flagged default the last one read is returned.
        for (CpbillTypeEntity item : cpTypeMany) {
            if (item.getDefault_()) cpBillType = item;
        }
        // Throws when no row is flagged default, for example after a modify cleared the flag on
        // the only default.
        DataValidateException.stopRun(Lang.as("默认类型不存在！"), cpBillType == null);
        return cpBillType;
    }


    // 获取指定的应付类型
    public static CpbillTypeEntity getCpType(IHandle handle, String code) throws DataValidateException {
        EntityMany<CpbillTypeEntity> cpTypeMany = getCpTypeMany(handle);
        CpbillTypeEntity cpBillType = null;
        for (CpbillTypeEntity item : cpTypeMany) {
            // A null code matches no row and ends in the not-found error below.
            if (item.getType_code_().equals(code)) cpBillType = item;
        }
        DataValidateException.stopRun(String.format(Lang.as("类型代码 %s 不存在！"), code), cpBillType == null);
        return cpBillType;
    }

    public static EntityMany<CpbillTypeEntity> getCpTypeMany(IHandle handle) {
        EntityMany<CpbillTypeEntity> cpTypeMany = EntityMany.open(handle, CpbillTypeEntity.class, new String[0]);
        // An empty table is seeded here too, so lookups by default or by code still find the two
        // built-in types.
        if (cpTypeMany.isEmpty()) {
            init(handle, cpTypeMany);
        }
        return cpTypeMany;
    }


    // 初始化系统内置的数据分类
    private static void init(IHandle handle, EntityMany<CpbillTypeEntity> cpTypeMany) {
        List<CpbillTypeEntity> items = new ArrayList<>();
        // Only the two enum constants handled below produce rows; any other constant is skipped.
        for (CpbillTypeEntity.SystemTypeCpEnum itemType : CpbillTypeEntity.SystemTypeCpEnum.values()) {
            CpbillTypeEntity item = new CpbillTypeEntity();
            item.setCorp_no_(handle.getCorpNo());
            if (itemType == CpbillTypeEntity.SystemTypeCpEnum.期初应付) {
                item.setType_code_("10040001");
                item.setType_name_(itemType.name());
                item.setDefault_(false);
                item.setEnable_init_(true);
                item.setSystem_(true);
                items.add(item);
            } else if (itemType == CpbillTypeEntity.SystemTypeCpEnum.本期应付) {
                item.setType_code_("10040002");
                item.setType_name_(itemType.name());
                // The current-period type is the seeded default; the opening type is the one
                // enabled for opening balances.
                item.setDefault_(true);
                item.setEnable_init_(false);
                item.setSystem_(true);
                items.add(item);
            }
        }
        // All seeded rows are inserted in one call into the same EntityMany, so the caller's
        // collection holds them afterwards.
        cpTypeMany.insert(items);
    }

    // 查询启用期初的应付类型
    public static DataSet getInitCpType(IHandle handle) {
        // No seeding happens here, so an empty table gives an empty DataSet, returned without
        // setOk.
        EntityMany<CpbillTypeEntity> entityType = EntityMany.open(handle, CpbillTypeEntity.class, (Consumer<SqlWhere>) w -> w.eq("enable_init_", true));
        return entityType.dataSet();
    }

}
