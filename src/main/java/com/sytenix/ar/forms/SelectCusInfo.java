package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.SelectForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.sign.CrmServices;

/**
 * Customer picker: the caller's SelectCusInfo buffer gives selectTitle, proirPage, selectTarget and
 * salesMode (-2: every customer, else only the customers of that sales mode); each row links to
 * selectTarget?code=.
 */
@Permission("users")
@Component
@Scope("prototype")
public class SelectCusInfo extends SelectForm {

    @Override
    protected String prompt() {
        return Lang.as("请选择客户");
    }

    @Override
    protected ServiceSign search(MemoryBuffer buff, DataRow headIn) {
        String salesMode = buff.getString("salesMode");
        if (!"".equals(salesMode) && !"-2".equals(salesMode))
            headIn.setValue("SalesMode_", Integer.parseInt(salesMode));
        return CrmServices.TAppCusInfo.Download.callLocal(this, headIn);
    }

    @Override
    protected AbstractField addColumns(DataGrid grid) {
        AbstractField name = new StringField(grid, Lang.as("客户简称"), "ShortName_", 8);
        new StringField(grid, Lang.as("客户代码"), "Code_", 5);
        new StringField(grid, Lang.as("客户全称"), "Name_", 12);
        return name;
    }

    @Override
    protected void afterList(UICustomPage jspPage) {
        // The refusal FrmCollectionRegister.append left on returning here is shown once and then blanked.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCollectionRegister.selectFast")) {
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
    }
}
