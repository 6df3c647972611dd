/*
 * Supplier picker built on SelectForm. It supplies the prompt, searches suppliers through
 * TAppSupInfo.Search with the picker's head row, and adds the short name, code and full name
 * columns.
 */
package com.sytenix.ap.forms;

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

import site.diteng.common.my.forms.ui.SelectForm;
import site.diteng.common.sign.ScmServices;

/**
 * Supplier picker: the caller's SelectSupInfo buffer gives selectTitle, proirPage and selectTarget; each row
 * links to selectTarget?code=.
 */
@Permission("users")
@Component
@Scope("prototype")
public class SelectSupInfo extends SelectForm {

    @Override
    protected String prompt() {
        return Lang.as("请选择供应商");
    }

    @Override
    protected ServiceSign search(MemoryBuffer buff, DataRow headIn) {
        // The buffer is not used here; headIn goes to the supplier search as it comes.
        return ScmServices.TAppSupInfo.Search.callLocal(this, headIn);
    }

    @Override
    protected AbstractField addColumns(DataGrid grid) {
        AbstractField name = new StringField(grid, Lang.as("供应商简称"), "ShortName_", 8);
        new StringField(grid, Lang.as("供应商代码"), "Code_", 5);
        new StringField(grid, Lang.as("供应商全称"), "Name_", 12);
        // The short-name column is the one handed back to the base form.
        return name;
    }
}
