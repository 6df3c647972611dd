/*
 * Creates a new receivable statement header for a customer and returns its number in the head of
 * the result with state 1. For the 随单生成 and 自动生成 creation types it first looks for a non-voided
 * header under data.crNo with the same type. If one exists, it returns that number and creates
 * nothing. Other types instead reject a newly generated number that already exists. The header
 * takes its fields from the ArAppendRecord, the customer and the default statement type, and only
 * the header row is written here.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.ar.entity.CrbillTypeEntity;
import site.diteng.common.ar.services.ArAppendRecord;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;

public class SvrTranCRBill_append {

    public DataSet append(IHandle handle, ArAppendRecord data) throws CusNotFindException, DataValidateException, DataQueryException {
        // Statements cannot be created from a service-center account.
        DataValidateException.stopRun(
                Lang.as("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！"),
                DitengCommon.isServiceCenter(handle));

        EntityOne<CusInfoEntity> crm = EntityOne.open(handle, CusInfoEntity.class, data.cusCode);
        // 客户不存在时抛出异常
        CusInfoEntity entity = crm.getElseThrow(() -> new CusNotFindException(data.cusCode));
        // The due date derived from the customer's terms is used only when the request supplies
        // none.
        String dueDate = SvrTranCRBill.getDueDate(entity, handle.getCorpNo());

        DataSet dataOut = new DataSet();
        // 单号生成
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.CR);
        CrbillTypeEntity entityCrType = SvrCrBillType.getDefaultCrType(handle);

        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "crbillh");
        // This lookup makes repeated calls with the same crNo return the existing statement
        // instead of creating another.
        if (data.createBillEnum == CreateBillEnum.随单生成) {
            dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", data.crNo)
                    .eq("CreateType_", CreateBillEnum.随单生成.ordinal()).neq("Status_", TBStatusEnum.已作废.ordinal()).build();
            dsH.open();
            if (!dsH.eof()) {
                dataOut.head().setValue("TBNo_", dsH.getString("TBNo_"));
                return dataOut.setState(1);
            }
        } else if (data.createBillEnum == CreateBillEnum.自动生成) {
            dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", data.crNo)
                    .eq("CreateType_", CreateBillEnum.自动生成.ordinal()).neq("Status_", TBStatusEnum.已作废.ordinal()).build();
            dsH.open();
            if (!dsH.eof()) {
                dataOut.head().setValue("TBNo_", dsH.getString("TBNo_"));
                return dataOut.setState(1);
            }
        } else {
            // The manual path checks the freshly generated number for a collision and aborts if a
            // header already uses it.
            dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
            dsH.open();
            if (!dsH.eof()) {
                // 结账单 xxxxxxxxxxxxxxxx 已存在，请重新新增！
                throw new DataValidateException(String.format(Lang.as("结账单 %s 已存在，请重新新增！"), tbNo));
            }
        }

        // The query is empty at this point in every path that reaches here, so append adds the
        // single new header row.
        dsH.append();
        dsH.setValue("CorpNo_", handle.getCorpNo());
        dsH.setValue("TBNo_", tbNo);
        dsH.setValue("TBDate_", data.tbDate);
        dsH.setValue("CusCode_", data.cusCode);
        dsH.setValue("Tag1_", data.tag1);
        dsH.setValue("Tag2_", data.tag2);
        dsH.setValue("Tag3_", data.tag3);
        CurrencyRate currencyRate = SpringBean.get(CurrencyRate.class);
        // The customer's own currency is used only when the FrmCurrencyRate menu is enabled for
        // the account; otherwise the default currency is used.
        dsH.setValue("Currency_", CusMenus.isOrderMenu(handle, "FrmCurrencyRate") ? entity.getCurrency_() : currencyRate.DefaultCurrency());
        dsH.setValue("DueDate_", data.dueDate != null ? data.dueDate : dueDate);
        dsH.setValue("CreateType_", data.createBillEnum);
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("AppDate_", new Datetime());
        dsH.setValue("AppUser_", handle.getUserCode());
        // 结账部门（托管公司）
        if (!Utils.isEmpty(data.manageNo)) {
            dsH.setValue("ManageNo_", data.manageNo);
        }
        dsH.setValue("CrBillType_", entityCrType.getType_code_());

        dsH.post();

        // New and existing statements both return state 1, so callers cannot tell them apart by
        // state.
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }
}
