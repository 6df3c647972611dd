/*
 * Defines an Excel import form for charge inventory items. It builds the column layout, then
 * checks each imported row and appends it through the charge inventory finance service.
 * importExcel sets up the page: its columns, its function code and the service sign used to clear
 * imported data. The import framework then passes each row to importExecute. There, required
 * fields are checked, a missing quantity is filled from the other quantity, and the row is sent to
 * the append service, whose outcome becomes an ImportResult.
 */
package com.sytenix.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.page.ResultMessage;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmChargeManage", name = "导入物品资料", group = MenuGroupEnum.日常操作)
@Description("对入库的物品进行领用登记")
@Permission("acc.tran.charge.bu")
@Component
@Scope("prototype")
public class FrmChargeTranBU2 extends CustomForm implements IimportExcel {

    @Override
    public IPage execute() throws Exception {
        return null;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Routes function ids through the default dispatch of the base form.
        return super.callDefault(funcId);
    }

    @Override
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        // The menu code comes from this form's id and the function code names importExcel, so the
        // page links back to this method.
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.setClearImportDataSign(FinanceServices.SvrChargeInventory.clearImportData);
        page.addColumn("ClassName_", Lang.as("物品类别*"));
        page.addColumn("WareName_", Lang.as("物品名称*"));
        page.addColumn("WareSpec_", Lang.as("物品规格"));
        page.addColumn("Unit_", Lang.as("单位*"));
        page.addColumn("Num_", Lang.as("库存数量"));
        page.addColumn("Price_", Lang.as("单价"));
        page.addColumn("IsSerialNumber_", Lang.as("需要管控归还"));
        page.addColumn("IsVisible_", Lang.as("是否所有人可见"));
        page.addColumn("SupName_", Lang.as("进库供应商简称"));
        page.addColumn("AUHCode_", Lang.as("进库人手机号码"));
        page.addColumn("AUDate_", Lang.as("进库日期"));
        try {
            // The recipient columns depend on this check: device operators get a department and a
            // plate number, and other users get a recipient phone number, all in BUHCode_ for the
            // phone or plate.
            if (DitengCommon.isQFDeviceOperator(this)) {
                page.addColumn("DeptCode_", Lang.as("领用部门"));
                page.addColumn("BUHCode_", Lang.as("车牌号"));
            } else {
                page.addColumn("BUHCode_", Lang.as("领用人手机号码"));
            }
        } catch (Exception e) {
            // Wraps any checked exception from the operator check as unchecked.
            throw new RuntimeException(e);
        }
        page.addColumn("BUDate_", Lang.as("领用日期"));
        page.addColumn("BUNum_", Lang.as("领用数量"));
        page.addColumn("CWCode_", Lang.as("仓别*"));
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {
    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        if (!current.hasValue("ClassName_")) {
            return ImportResult.fail(Lang.as("物品类别不能为空！"));
        }
        if (!current.hasValue("WareName_")) {
            return ImportResult.fail(Lang.as("物品名称不能为空！"));
        }
        if (!current.hasValue("Unit_")) {
            return ImportResult.fail(Lang.as("单位不能为空！"));
        }
        if (!current.hasValue("CWCode_")) {
            return ImportResult.fail(Lang.as("仓别不能为空！"));
        }
        // 有进库人或领用人时必须填写单价
        if (!current.hasValue("AUHCode_") && !current.hasValue("BUHCode_") || current.hasValue("Price_")) {
            if (!current.hasValue("Num_") && !current.hasValue("BUNum_")) {
                return ImportResult.fail(Lang.as("库存数量和领用数量不能同时为空！"));
            } else {
                //补充数量
                if (!current.hasValue("Num_")) {
                    // When only one quantity is given it is copied to the other. For example,
                    // BUNum_ 5 with Num_ empty sets Num_ to 5. When both are filled, neither
                    // changes.
                    current.setValue("Num_", current.getDouble("BUNum_"));
                }
                if (!current.hasValue("BUNum_")) {
                    current.setValue("BUNum_", current.getDouble("Num_"));
                }
                // The row itself, with its quantities filled in, is the service input.
                ServiceSign svr = FinanceServices.SvrChargeInventory.append.callLocal(handle, current);
                if (svr.isFail()) {
                    // A failed append reports the service message with a UID of 0.
                    return new ImportResult(false, 0, svr.dataOut().message());
                } else {
                    DataSet dataOut = svr.dataOut();
                    // The UID_ of the new record is read from the service output.
                    return new ImportResult(true, dataOut.getInt("UID_"), Lang.as("导入成功"));
                }
            }
        } else {
            return ImportResult.fail(Lang.as("单价不能为空！"));
        }
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataIn, ImportFileEntity importFile, ResultMessage msg) throws Exception {

    }
}
