/*
 * Runs an address book search and, for some companies, adds matching colleague rows from the
 * driver records. The remote ApiAddressBook search produces the base result, and a failure there
 * stops the request. Extra rows are added only when the requested type is the 公司同事 ordinal and the
 * current corp's OurInfoEntity is present with original FPL. The driver list is then fetched
 * locally and filtered by the search text. Each match is appended in the same column layout, with
 * the department name and account id resolved from the cached lookups.
 */
package com.sytenix.my.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.entity.AddressBookEntity;
import site.diteng.common.sign.FplServices;
import site.diteng.csp.api.ApiAddressBook;
import site.diteng.csp.api.CspServer;

@Description("我的通讯录")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-04-29")
public class SvrAddressBookSearch implements IService {
    /**
     * Used only to turn each matched driver_user_code_ into the account_id_ column of an appended
     * row.
     */
    @Autowired
    private UserList userList;
    /**
     * Gives the current corp's OurInfoEntity, whose original decides whether driver rows are
     * merged in.
     */
    @Autowired
    private OurInfoList ourInfoList;

    @Description("查找电话的相关信息")
    public DataSet search(IHandle handle, DataRow dataIn) throws DataValidateException {
        // The remote result is the dataset that driver rows are later appended to, so remote rows
        // come first in the output.
        DataSet result = CspServer.target(ApiAddressBook.class).search(handle, dataIn);
        DataValidateException.stopRun(result.message(), result.isFail());
        String search = dataIn.getString("search");
        int type = dataIn.getInt("type");
        Optional<OurInfoEntity> ourInfo = ourInfoList.get(handle.getCorpNo());
        // All three conditions must hold; for any other type, or a corp with no info record or
        // another original, the remote result is returned unchanged.
        if (type == AddressBookEntity.AddressBookType.公司同事.ordinal() && ourInfo.isPresent() && ourInfo.get().getOriginal_() == Original.FPL) {
            // Asks for up to 9999 driver records in one call, passing the type_ filter string as
            // given.
            ServiceSign open = FplServices.SvrDriverDetalis.getDriverInfosByCode.callLocal(handle,
                    DataRow.of("maxRecord", 9999, "type_", "0,2"));
            // A failed driver lookup is not reported: the caller still gets the remote rows,
            // marked ok.
            if (open.isFail()) {
                return result.setOk();
            }
            DataSet dataOut = open.dataOut();
            // Departments are read once as a batch cache, so the loop below needs no query per
            // driver.
            BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
            while (dataOut.fetch()) {
                // Resolves the driver's DeptCode_ to a department name, which is both searched and
                // written out as corp_name_.
                String deptName = deptList.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
                // A plain substring test on any of four fields; for example, search "138" matches
                // a driver whose phone_num_ is "13800001111" even if name, department and remark
                // do not match.
                if (dataOut.getString("name_").contains(search)
                        || dataOut.getString("phone_num_").contains(search)
                        || deptName.contains(search)
                        || dataOut.getString("remark_").contains(search)) {
                    // Every appended row has type_ set to the 公司同事 ordinal and source_ set to the
                    // 引入 ordinal, whatever the driver record holds.
                    result.append();
                    result.setValue("corp_no_", handle.getCorpNo())
                            .setValue("type_", AddressBookEntity.AddressBookType.公司同事.ordinal())
                            .setValue("user_code_", dataOut.getString("driver_user_code_"))
                            .setValue("account_id_", userList.getUserId(dataOut.getString("driver_user_code_")))
                            .setValue("source_", AddressBookEntity.Source.引入.ordinal())
                            .setValue("name_", dataOut.getString("name_"))
                            .setValue("corp_name_", deptName)
                            .setValue("contact_", dataOut.getString("phone_num_"))
                            .setValue("remark_", dataOut.getString("remark_"));
                }
            }
        }

        return result.setOk();
    }
}
