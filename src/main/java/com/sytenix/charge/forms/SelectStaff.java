/*
 * A staff picker page built on SelectForm. It gives the prompt and runs the HrServices
 * SvrStaffMan.search service locally with the form's header row. It names workerCode as the
 * parameter a chosen row carries and lays out four grid columns.
 */
package com.sytenix.charge.forms;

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
import site.diteng.common.sign.HrServices;

/**
 * Staff picker: the caller's SelectStaff buffer gives selectTitle, proirPage and selectTarget; each row links
 * to selectTarget?workerCode=, the parameter the targets read.
 */
@Permission("users")
@Component
@Scope("prototype")
public class SelectStaff extends SelectForm {

    @Override
    protected String prompt() {
        return Lang.as("请选择员工");
    }

    @Override
    protected ServiceSign search(MemoryBuffer buff, DataRow headIn) {
        // The MemoryBuffer argument is unused here; only headIn goes to the search.
        return HrServices.SvrStaffMan.search.callLocal(this, headIn);
    }

    @Override
    protected String selectParam() {
        return "workerCode";
    }

    @Override
    protected AbstractField addColumns(DataGrid grid) {
        // Only the name field is returned. The code, department code and position columns follow
        // it, in that order, for display.
        AbstractField name = new StringField(grid, Lang.as("员工姓名"), "Name_", 6);
        new StringField(grid, Lang.as("员工代码"), "Code_", 5);
        new StringField(grid, Lang.as("部门代码"), "DeptCode_", 5);
        new StringField(grid, Lang.as("职位"), "Position_", 6);
        return name;
    }
}
