/*
 * Maintains a table that links an inventory class path (class1_, class2_, class3_) to two account
 * codes, bc_code_ and ag_code_. search lists rows with optional exact and fuzzy filters and adds
 * the account names. append, modify and delete each open the single row addressed by the three
 * class values and check whether it exists before acting. Only class1_ is validated, so a row may
 * be keyed with empty class2_ or class3_, and later modify or delete calls must repeat those same
 * values.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcReceivableOffsetEntity;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.exception.WorkingException;

@LastModified(main = "王明", name = "赵强", date = "2024-03-25")
@Component
public class SvrAcReceivableOffset implements IService {

    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        EntityMany<AcReceivableOffsetEntity> aroMany = EntityMany.open(handle, AcReceivableOffsetEntity.class,
                (SqlWhere where) -> {
                    if (headIn.hasValue("class1_"))
                        where.eq("class1_", headIn.getString("class1_"));
                    if (headIn.hasValue("class2_"))
                        where.eq("class2_", headIn.getString("class2_"));
                    if (headIn.hasValue("class3_"))
                        where.eq("class3_", headIn.getString("class3_"));

                    // SearchText_ is trimmed and matched against all three class columns and both
                    // account codes, with the five conditions joined by or.
                    if (headIn.hasValue("SearchText_"))
                        // 模糊查询
                        where.AND().like("class1_", headIn.getString("SearchText_").trim(), SqlWhere.LinkOptionEnum.All).or()
                                .like("class2_", headIn.getString("SearchText_").trim(), SqlWhere.LinkOptionEnum.All).or()
                                .like("class3_", headIn.getString("SearchText_").trim(), SqlWhere.LinkOptionEnum.All).or()
                                .like("bc_code_", headIn.getString("SearchText_").trim(), SqlWhere.LinkOptionEnum.All).or()
                                .like("ag_code_", headIn.getString("SearchText_").trim(), SqlWhere.LinkOptionEnum.All);
                }
        );

        DataSet dataSet = aroMany.dataSet();
        // The rows are unlocked so bc_name_ and ag_name_ can be written into them; these names are
        // derived per row and are not among the fields that append stores.
        dataSet.setReadonly(false);
        while (dataSet.fetch()) {
            DataRow current = dataSet.current();
            // Each present code makes its own FinanceTools.GetAccName call, so a list of n rows
            // can make up to 2n lookups. Rows without a code are left unchanged.
            if (current.hasValue("bc_code_"))
                current.setValue("bc_name_", FinanceTools.GetAccName(handle, current.getString("bc_code_")));
            if (current.hasValue("ag_code_"))
                current.setValue("ag_name_", FinanceTools.GetAccName(handle, current.getString("ag_code_")));
        }
        // State 1 is the result returned by every method of this service.
        return dataSet.setState(1);
    }

    @DataValidate(value = "class1_", message = "大类不允许为空！")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        String class1 = headIn.getString("class1_");
        String class2 = headIn.getString("class2_");
        String class3 = headIn.getString("class3_");
        // The three class values form the lookup key. class2 or class3 may be empty here, since
        // only class1_ is validated.
        EntityOne<AcReceivableOffsetEntity> aroEntity = EntityOne.open(handle, AcReceivableOffsetEntity.class, class1, class2, class3);
        if (!aroEntity.isEmpty()) {
            throw new WorkingException(String.format(Lang.as("存货分类：大类->%s 中类->%s 系列->%s，已存在！"), class1, class2, class3));
        } else {
            // This insert runs only when no row exists. corp_no_ comes from the handle, not from
            // the request.
            aroEntity.orElseInsert(item -> {
                item.setCorp_no_(handle.getCorpNo());
                item.setClass1_(headIn.getString("class1_"));
                item.setClass2_(headIn.getString("class2_"));
                item.setClass3_(headIn.getString("class3_"));
                item.setBc_code_(headIn.getString("bc_code_"));
                item.setAg_code_(headIn.getString("ag_code_"));
            });
        }

        return new DataSet().setState(1);
    }

    @DataValidate(value = "class1_", message = "大类不允许为空！")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        String class1 = headIn.getString("class1_");
        String class2 = headIn.getString("class2_");
        String class3 = headIn.getString("class3_");
        EntityOne<AcReceivableOffsetEntity> aroEntity = EntityOne.open(handle, AcReceivableOffsetEntity.class, class1, class2, class3);
        if (aroEntity.isEmpty()){
            throw new WorkingException(String.format(Lang.as("存货分类：大类->%s 中类->%s 系列->%s，不存在！"), class1, class2, class3));
        } else {
            // Only the two account codes change and the class key stays as addressed, so moving a
            // mapping to another class path needs a delete and then an append.
            aroEntity.update(item -> {
                item.setBc_code_(headIn.getString("bc_code_"));
                item.setAg_code_(headIn.getString("ag_code_"));
            });
        }

        return new DataSet().setState(1);
    }

    @DataValidate(value = "class1_", message = "大类不允许为空！")
    public DataSet delete(IHandle handle, DataRow headIn) throws WorkingException {
        String class1 = headIn.getString("class1_");
        String class2 = headIn.getString("class2_");
        String class3 = headIn.getString("class3_");
        // A missing row raises WorkingException rather than being ignored, so deleting the same
        // class path twice fails the second time.
        EntityOne<AcReceivableOffsetEntity> aroEntity = EntityOne.open(handle, AcReceivableOffsetEntity.class, class1, class2, class3);
        if (aroEntity.isEmpty()) {
            throw new WorkingException(String.format(Lang.as("存货分类：大类->%s 中类->%s 系列->%s，不存在！"), class1, class2, class3));
        } else {
            aroEntity.delete();
        }

        return new DataSet().setState(1);
    }
}
