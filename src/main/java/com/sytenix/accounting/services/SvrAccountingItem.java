/*
 * Maintains accounting items for the current corporation: lists and filters them, adds items with
 * generated codes, and edits them. searchShowWindow returns no rows when the given account does
 * not use employee or department assistance; otherwise it runs the same search. append derives the
 * next "P"-prefixed code from the highest existing one and inserts the item as in use. modify
 * edits only items that already exist.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.Optional;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AccountingItemEntity;
import site.diteng.common.accounting.entity.Acctype2Entity;

@Component
public class SvrAccountingItem implements IService {

    /*
     * 查询条件：
     * 1.项目代码
     * 2.项目名称
     * 3.使用情况
     */
    public DataSet search(IHandle handle, DataRow handIn) {
        // The corporation filter is always applied, so results never include other corporations'
        // items.
        SqlWhere where = SqlWhere.create(AccountingItemEntity.class);
        where.eq("corp_no_", handle.getCorpNo());
        if (handIn.hasValue("code_")) {
            where.eq("code_", handIn.getString("code_"));
        }
        // SearchText_ matches code or name anywhere in the text, in one AND group alongside the
        // other filters.
        if (handIn.hasValue("SearchText_")) {
            where.AND().like("code_", handIn.getString("SearchText_"),
                    SqlWhere.LinkOptionEnum.All).or()
                    .like("name_", handIn.getString("SearchText_"),
                            SqlWhere.LinkOptionEnum.All);
        }
        if (handIn.hasValue("used_")) {
            where.eq("used_", handIn.getInt("used_"));
        }
        SqlText build = where.build();
        return EntityMany
                .open(handle, AccountingItemEntity.class, build)
                .dataSet().setState(1);
    }

    /*
     * 核算项目代码辅助类展示
     * 科目核算辅助类在【部门、员工】及科目核算辅助类不为空时弹出框
     * 传入代码说明：acc_code_科目代码
     */
    public DataSet searchShowWindow(IHandle handle, DataRow handIn) {
        if (handIn.hasValue("acc_code_")) {
            // If acc_code_ is missing or no account is found, the method falls through to the
            // normal search.
            Optional<Acctype2Entity> accType2 = EntityQuery.findOne(handle, Acctype2Entity.class, handIn.getString("acc_code_"));
            if (accType2.isPresent()) {
                //核算类型辅助类的核算项目和核算类为员工和部门时，展示核算项目
                Acctype2Entity entity = accType2.get();
                // An account without assist control, or whose object type is neither -2 nor -3,
                // gets an empty successful result.
                if (!entity.getAssistControl_() || (entity.getObjType_() != -2 && entity.getObjType_() != -3)) {
                    return new DataSet().setOk();
                }
            }
        }
        return search(handle, handIn);
    }

    /*
     * 更新内容：
     * code_自动生成 name_ remark_
     */
    public DataSet append(IHandle handle, DataRow handIn) throws DataValidateException {
        //查找已有核算项目的项目代码
        int maxCode = 1;
        DataSet dataSet = EntityMany.open(handle, AccountingItemEntity.class).dataSet().disableStorage();
        // After sorting by code in descending order, the current row holds the highest code. Its
        // digits after the prefix plus one give the next number, so "P007" becomes 8. With no
        // items, the number stays 1.
        if (!dataSet.eof()) {
            // 获取最大核算项目代码编号
            dataSet.setSort("code_ DESC");
            dataSet.fields();
            String code = dataSet.getString("code_");
            maxCode = Integer.parseInt(code.substring(1)) + 1;
        }

        // 生成新的核算项目代码
        String code = "P" + String.format("%03d", maxCode);
        EntityOne<AccountingItemEntity> entity = EntityOne.open(handle, AccountingItemEntity.class, code);
        // If an item with the generated code already exists, the insert is refused with a
        // validation error.
        if (!entity.isEmpty()) {
            throw new DataValidateException(String.format(Lang.as("项目代码：%s 已存在"), maxCode));
        }

        // 如果不存在，则插入新的记录
        entity.orElseInsert(item -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setCode_(code);
            item.setName_(handIn.getString("name_"));
            item.setUsed_(AccountingItemEntity.ItemUsedEnum.使用中);
            item.setRemark_(handIn.getString("remark_"));
        });

        return entity.dataSet().setState(1);
    }

    /*
     * 更新内容：
     * name_ remark_ used_
     */
    @DataValidate(value = "code_", message = "项目代码不允许为空")
    public DataSet modify(IHandle handle, DataRow handIn) throws DataValidateException {
        String code = handIn.getString("code_");
        String name = handIn.getString("name_");
        // used_ is read as an ItemUsedEnum value, so the input must be one of its values.
        AccountingItemEntity.ItemUsedEnum used = handIn.getEnum("used_", AccountingItemEntity.ItemUsedEnum.class);
        String remark = handIn.getString("remark_");

        EntityOne<AccountingItemEntity> entity = EntityOne.open(handle, AccountingItemEntity.class, code);
        // Items can only be modified after they exist; missing codes fail instead of creating a
        // record.
        if (entity.isEmpty()) {
            throw new DataValidateException(String.format(Lang.as("项目代码：%s 不存在 无法进行修改"), code));
        }

        // Only name, status and remark are changed. The code and corporation stay as they are.
        entity.update(item -> {
            item.setName_(name);
            item.setUsed_(used);
            item.setRemark_(remark);
        });
        return entity.dataSet().setState(1);
    }
}
