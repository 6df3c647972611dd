/*
 * Maintains each corporation's receivable bill types. It serves search, append, modify and delete
 * requests and offers static lookups for other code. When a corporation has no types yet, init
 * seeds two built-in rows. New codes come from createCode as the prefix "1004" plus a four-digit
 * serial. append and modify clear default_ on every other row before saving a row as default.
 * delete refuses types that are referenced by a non-voided receivable bill or that are marked
 * system_.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.ar.entity.CRBillHEntity;
import site.diteng.common.ar.entity.CrbillTypeEntity;

@Component
@LastModified(main = "王明", name = "王明", date = "2024-04-10")
public class SvrCrBillType implements IService {

    /**
     * Matches searchText_ against either the code or the name with LIKE; without searchText_ every
     * type of the handle's scope is returned.
     */
    public DataSet search(IHandle handle, DataRow headIn)
            throws DataQueryException, DataValidateException {
        EntityMany<CrbillTypeEntity> entityMany = EntityMany.open(handle, CrbillTypeEntity.class, where -> {
            if (headIn.hasValue("searchText_")) {
                where.AND().like("type_code_", headIn.getString("searchText_"))
                        .or().like("type_name_", headIn.getString("searchText_"));
            }
        });

        // Seeding runs only on an unfiltered empty result, because an empty filtered search does
        // not mean the table is empty.
        if (entityMany.isEmpty() && !headIn.hasValue("searchText_")) {
            init(handle, entityMany);
        }
        return entityMany.dataSet().setOk();
    }

    public DataSet append(IHandle handle, DataRow headIn)
            throws DataQueryException, DataValidateException {
        // 类型名称
        String typeName = headIn.getString("type_name_");
        // 是否默认
        boolean isDefault = headIn.getBoolean("default_");
        // 启用期初
        boolean enableInit = headIn.getBoolean("enable_init_");
        // 备注
        String remark = headIn.getString("Remark_");
        // 系统内置
        boolean isSystem = headIn.getBoolean("system_");

        // The name is the only required input; the code is never taken from headIn.
        DataValidateException.stopRun(Lang.as("类型名称不允许为空！"), Utils.isEmpty(typeName));

        // 生成类型代码
        String typeCode = createCode(handle);
        EntityOne<CrbillTypeEntity> entityCode =
                EntityOne.open(handle, CrbillTypeEntity.class, typeCode)
                        .isPresentThrow(() -> new DataQueryException(
                                Lang.as("类型代码 %s 已存在！"), typeCode));

        // 类型名称
        EntityOne.open(handle, CrbillTypeEntity.class,
                        where -> where.eq("type_name_", typeName))
                .isPresentThrow(() -> new DataQueryException(Lang.as("类型名称 %s 已存在！"), typeName));

        // 如果是默认，先把其他的型态更改为非默认
        if (isDefault) {
            // Clearing the existing defaults first means that after this append at most one row
            // carries default_ true.
            EntityMany.open(handle, CrbillTypeEntity.class,
                            where -> where.eq("default_", true))
                    .updateAll(entity -> entity.setDefault_(false));
        }
        // The insert runs only after both uniqueness checks and the default reset have succeeded;
        // each check throws rather than returning a flag.
        entityCode.orElseInsert(entity -> {
            entity.setType_code_(typeCode);
            entity.setType_name_(typeName);
            entity.setDefault_(isDefault);
            entity.setEnable_init_(enableInit);
            entity.setSystem_(isSystem);
            entity.setRemark_(remark);
        });
        return new DataSet().setOk();
    }

    /**
     * Builds the next code from the largest stored code. For example, a max of "10040002" gives
     * the last four digits "0002", so acode is 2 and newcode is "0003", which yields "10040003".
     * With acode 123, newcode is "000124", whose last four characters give "0124".
     */
    private static String createCode(IHandle handle) throws DataValidateException {
        final String pCode = "1004";
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select max(type_code_) as MaxCode_ from %s where corp_no_=N'%s'",
                "t_crbill_type", handle.getCorpNo());
        query.open();
        String maxCode = query.getString("MaxCode_");
        // 取出后4位流水号
        int acode = Utils.strToIntDef(Utils.copy(maxCode, maxCode.length() - 3, 4), 0);
        // The serial has only four digits, so 9999 is the last code that can be issued.
        if (acode >= 9999) {
            throw new DataValidateException(Lang.as("同一个分类下，最多只允许9999个子分类！"));
        }
        String newcode = "000" + Utils.intToStr(acode + 1);
        return pCode + Utils.copy(newcode, newcode.length() - 3, 4);
    }

    /**
     * Updates an existing type found by type_code_. The code itself and system_ are never changed
     * here.
     */
    public DataSet modify(IHandle handle, DataRow headIn)
            throws DataQueryException, DataValidateException {
        // 类型编号
        String typeCode = headIn.getString("type_code_");
        // 类型名称
        String typeName = headIn.getString("type_name_");
        // 是否默认
        boolean isDefault = headIn.getBoolean("default_");
        // 启用期初
        boolean enableInit = headIn.getBoolean("enable_init_");
        // 备注
        String remark = headIn.getString("Remark_");

        DataValidateException.stopRun(Lang.as("类型代码不允许为空！"), Utils.isEmpty(typeCode));
        DataValidateException.stopRun(Lang.as("类型名称不允许为空！"), Utils.isEmpty(typeName));

        EntityOne<CrbillTypeEntity> entityCode =
                EntityOne.open(handle, CrbillTypeEntity.class, typeCode)
                        .isEmptyThrow(() -> new DataQueryException(Lang.as("类型代码 %s 不存在！"), typeCode));
        CrbillTypeEntity entity = entityCode.get();
        // Name uniqueness is checked only when the name actually changes, so saving a row with its
        // own name does not collide with itself.
        if (!entity.getType_name_().equals(typeName)) {
            // 系统内置不允许修改分类名称
            DataValidateException.stopRun(Lang.as("系统内置类型不允许修改名称！"), entity.getSystem_());

            EntityOne.open(handle, CrbillTypeEntity.class,
                            where -> where.eq("type_name_", typeName))
                    .isPresentThrow(() -> new DataQueryException(Lang.as("类型名称 %s 已存在！"), typeName));
        }
        // 如果是默认，先把其他的型态更改为非默认
        if (isDefault) {
            // This also clears the row being edited if it is already the default; the update below
            // then sets it back to true.
            EntityMany.open(handle, CrbillTypeEntity.class, where -> where.eq("default_", true))
                    .updateAll(item -> item.setDefault_(false));
        }
        entityCode.update(entityOne -> {
            entityOne.setType_name_(typeName);
            entityOne.setDefault_(isDefault);
            entityOne.setEnable_init_(enableInit);
            entityOne.setRemark_(remark);
        });
        return new DataSet().setOk();
    }

    /**
     * Checks are ordered as usage, existence, then the built-in flag, so the usage error can
     * appear even for a code that does not exist.
     */
    public DataSet delete(IHandle handle, DataRow headIn)
            throws DataQueryException, DataValidateException {
        // 类型编号
        String typeCode = headIn.getString("type_code_");
        DataValidateException.stopRun(Lang.as("类型代码不允许为空！"), Utils.isEmpty(typeCode));

        // 应收账款
        EntityMany.open(handle, CRBillHEntity.class,
                        where -> where.eq("CrBillType_", typeCode)
                                .neq("Status_", TBStatusEnum.已作废)
                                .sqlText().setMaximum(1))
                .isPresentThrow(() -> new DataQueryException(Lang.as("该应收类型已被使用，不允许删除!")));

        EntityOne<CrbillTypeEntity> entityCode =
                EntityOne.open(handle, CrbillTypeEntity.class, typeCode)
                        .isEmptyThrow(() -> new DataQueryException(Lang.as("类型代码 %s 不存在！"), typeCode));
        DataValidateException.stopRun(Lang.as("系统内置类型不允许删除！"), entityCode.get().getSystem_());
        entityCode.delete();
        return new DataSet().setOk();
    }

    /**
     * 获取应收类型中为默认的类型
     *
     * @param handle IHandle
     * @return CrbillTypeEntity
     */
    public static CrbillTypeEntity getDefaultCrType(IHandle handle) throws DataValidateException {
        EntityMany<CrbillTypeEntity> crTypeMany = getCrTypeMany(handle);
        CrbillTypeEntity crBillType = null;
        // The loop does not break, so if several rows are flagged default_, the last one iterated
        // is returned.
        for (CrbillTypeEntity item : crTypeMany) {
            if (item.getDefault_()) {
                crBillType = item;
            }
        }
        // Fails when no row is marked default_. On a freshly seeded corporation, 本期应收 is the
        // default.
        DataValidateException.stopRun(Lang.as("默认类型不存在！"), crBillType == null);
        return crBillType;

    }

    /**
     * 根据应收类型编码获取应收类型
     *
     * @param handle IHandle
     * @param code   编码
     * @return CrbillTypeEntity
     */
    public static CrbillTypeEntity getCrType(IHandle handle, String code) throws DataValidateException {
        // Loads every type and scans it in memory instead of querying by code, seeding first when
        // the set is empty.
        EntityMany<CrbillTypeEntity> crTypeMany = EntityMany.open(handle, CrbillTypeEntity.class);
        CrbillTypeEntity crBillType = null;
        if (crTypeMany.isEmpty()) {
            init(handle, crTypeMany);
        }
        for (CrbillTypeEntity item : crTypeMany) {
            // The match is an exact, case-sensitive string comparison; a null code simply finds
            // nothing and triggers the error below.
            if (item.getType_code_().equals(code)) {
                crBillType = item;
            }
        }
        DataValidateException.stopRun(String.format(Lang.as("类型代码 %s 不存在！"), code), crBillType == null);

        return crBillType;
    }

    /**
     * 获取所有的应收类型
     *
     * @param handle IHandle
     * @return EntityMany<CrbillTypeEntity>
     */
    public static EntityMany<CrbillTypeEntity> getCrTypeMany(IHandle handle) {
        // Seeding here lets callers such as getDefaultCrType work for a corporation that has never
        // opened the type list.
        EntityMany<CrbillTypeEntity> crTypeMany = EntityMany.open(handle, CrbillTypeEntity.class);
        if (crTypeMany.isEmpty()) {
            init(handle, crTypeMany);
        }
        return crTypeMany;
    }

    /**
     * Inserts the built-in types with fixed codes 10040001 and 10040002. Both use the same "1004"
     * prefix, so createCode continues from 10040003. Enum values other than the two handled ones
     * produce no row.
     */
    private static void init(IHandle handle, EntityMany<CrbillTypeEntity> crTypeMany) {
        List<CrbillTypeEntity> items = new ArrayList<>();
        for (CrbillTypeEntity.SystemTypeCrEnum itemType : CrbillTypeEntity.SystemTypeCrEnum.values()) {
            CrbillTypeEntity item = new CrbillTypeEntity();
            item.setCorp_no_(handle.getCorpNo());
            // 期初应收 is the opening-balance type: enable_init_ is true and it is not the default.
            if (itemType == CrbillTypeEntity.SystemTypeCrEnum.期初应收) {
                item.setType_code_("10040001");
                item.setType_name_(itemType.name());
                item.setDefault_(false);
                item.setEnable_init_(true);
                item.setSystem_(true);
                items.add(item);
            } else if (itemType == CrbillTypeEntity.SystemTypeCrEnum.本期应收) {
                item.setType_code_("10040002");
                item.setType_name_(itemType.name());
                item.setDefault_(true);
                item.setEnable_init_(false);
                item.setSystem_(true);
                items.add(item);
            }
        }

        crTypeMany.insert(items);
    }

    /**
     * 获取启用期初为true的数据
     *
     * @param handle IHandle
     */
    public static DataSet getInitCrType(IHandle handle) {
        // Unlike the other lookups, this one does not seed, so an empty table yields an empty
        // DataSet.
        EntityMany<CrbillTypeEntity> entityType = EntityMany.open(handle, CrbillTypeEntity.class, w -> w.eq("enable_init_", true));
        return entityType.dataSet();
    }
}
