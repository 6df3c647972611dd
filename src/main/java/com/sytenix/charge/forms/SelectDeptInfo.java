/*
 * A department picker page built on SelectForm. It supplies the prompt, the search service, the
 * grid columns and the name of the parameter a chosen row passes on. A search runs the PdmServices
 * TAppDept.Search service locally with the form's header row.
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
import site.diteng.common.sign.PdmServices;

/**
 * Department picker: the caller's SelectDeptInfo buffer gives selectTitle, proirPage and selectTarget; each
 * row links to selectTarget?deptCode=, the parameter the targets read.
 */
@Permission("users")
@Component
@Scope("prototype")
public class SelectDeptInfo extends SelectForm {

    @Override
    protected String prompt() {
        return Lang.as("请选择部门");
    }

    @Override
    protected ServiceSign search(MemoryBuffer buff, DataRow headIn) {
        return PdmServices.TAppDept.Search.callLocal(this, headIn);
    }

    @Override
    protected String selectParam() {
        return "deptCode";
    }

    /**
     * Columns appear in creation order, name before code. Only the name field is returned; the
     * code column is there for display.
     */
    @Override
    protected AbstractField addColumns(DataGrid grid) {
        AbstractField name = new StringField(grid, Lang.as("部门名称"), "Name_", 8);
        new StringField(grid, Lang.as("部门代码"), "Code_", 5);
        return name;
    }
}
