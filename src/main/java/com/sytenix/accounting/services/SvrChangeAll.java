/*
 * Serves change orders through three entry points: search lists order headers, download returns
 * one order's header with its body lines, and change hands the request to ChangeExecute. Both read
 * paths replace the stored update_user_ code with a display name from the injected UserList. They
 * also resolve object or field names through an IChangeSource picked by the first two characters
 * of the order number. search and download only read and decorate rows, while change is the only
 * path that writes.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import com.sytenix.accounting.entity.ChangebEntity;
import com.sytenix.accounting.entity.ChangehEntity;
import com.sytenix.accounting.other.change.ChangeExecute;
import com.sytenix.accounting.other.change.IChangeSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;

@Component
public class SvrChangeAll implements IService {

    @Autowired
    private UserList userList;

    public DataSet search(IHandle handle, DataRow headIn) throws WorkingException {

        // The date range is added only when both bounds are present, so a single bound is silently
        // ignored; tb_no_ is matched with like using the Right link option rather than equality.
        EntityMany<ChangehEntity> entityMany = EntityMany.open(handle, ChangehEntity.class, where -> {
            // 判断是否带入时间范围
            if (headIn.hasValue("tb_date_from") && headIn.hasValue("tb_date_to"))
                where.between("tb_date_", headIn.getString("tb_date_from"), headIn.getString("tb_date_to"));
            // 判断是否带入变更单号
            if (headIn.hasValue("tb_no_"))
                where.like("tb_no_", headIn.getString("tb_no_"), SqlWhere.LinkOptionEnum.Right);
        });

        // Starts empty so that a search with no matches still returns an OK, zero-row DataSet
        // instead of failing on a missing entity set.
        DataSet dataSet = new DataSet();
        if (entityMany.isPresent())
            dataSet = entityMany.dataSet();
        // Rows are overwritten in place below, which needs a writable set.
        dataSet.setReadonly(false);
        while (dataSet.fetch()) {
            // 创建人编码转换名字
            String updateUser = dataSet.getString("update_user_");
            // The code is replaced by the name in the same field, so callers receive names, not
            // user codes.
            dataSet.setValue("update_user_", userList.getName(updateUser));

            // obj_name_ is filled only when the row has an object code and a source exists for the
            // number's two-character prefix; otherwise it keeps whatever was stored.
            if (dataSet.current().hasValue("obj_code_")) {
                // 通过单号解析调用根据编号查找名字的接口
                IChangeSource iChangeSource = IChangeSource.getIChangeSource(dataSet.getString("tb_no_").substring(0, 2));
                if (iChangeSource != null) {
                    dataSet.setValue("obj_name_",
                            iChangeSource.getObjName(handle, dataSet.getString("obj_code_")));
                }
            }

        }

        return dataSet.setOk();
    }

    @DataValidate(value = "tb_no_", message = "变动单不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataSet = new DataSet();

        // 传单号，核对是否存在
        EntityOne<ChangehEntity> changehOne = EntityOne.open(handle, ChangehEntity.class, new String[]{headIn.getString("tb_no_")});
        // An unknown order number ends the call with an error instead of returning an empty set.
        if (changehOne.isEmpty()) {
            throw new WorkingException(String.format(Lang.as("变更单 %s不存在，无法进行变更！"), headIn.getString("tb_no_")));
        }

        // Copying the header first means obj_name_ and update_user_ set just below overwrite the
        // copied values.
        dataSet.head().copyValues(changehOne.current());

        // The batch cache serves the customer lookup for the header's obj_code_, whose name
        // becomes obj_name_ at the next head update.
        BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(handle, CusInfoEntity.class);

        // 获取表
        EntityMany<ChangebEntity> changebMany = EntityMany.open(handle, ChangebEntity.class, new String[]{headIn.getString("tb_no_")});

        dataSet.head().setValue("obj_name_", cusBatch.getOrDefault(CusInfoEntity::getName_, changehOne.get().getObj_code_()));

        // 创建人编码转换名字
        String updateUser = changehOne.get().getUpdate_user_();
        dataSet.head().setValue("update_user_", userList.getName(updateUser));

        if (changebMany.isPresent()) {
            DataSet changebData = changebMany.dataSet();
            while (changebData.fetch()) {
                // Each body line becomes one detail row, copied whole before change_name_ is
                // added.
                dataSet.append();
                dataSet.copyRecord(changebData.current());
                // 通过单号解析调用根据编号查找名字的接口
                IChangeSource iChangeSource = IChangeSource.getIChangeSource(dataSet.getString("tb_no_").substring(0, 2));
                if (iChangeSource != null) {
                    // change_name_ is derived from the line's change_field_ and stays empty when
                    // no source matches.
                    dataSet.setValue("change_name_", iChangeSource.getChangeName(changebData.getString("change_field_")));
                }
            }
        }
        return dataSet.setOk();
    }

    @DataValidates({
            @DataValidate(value = "TBNo_", message = "收款单号不允许为空！"),
            @DataValidate(value = "ChangeReason_", message = "变更原因不允许为空！"),
    })

    public DataSet change(IHandle handle, DataRow headIn) throws DataException {
        // 初始化执行变更对象
        ChangeExecute execute = new ChangeExecute();
        // init must run before execute, since it hands over the handle and request fields;
        // failures from either propagate as DataException.
        execute.init(handle, headIn);
        execute.execute();
        return new DataSet().setState(1);
    }
}
