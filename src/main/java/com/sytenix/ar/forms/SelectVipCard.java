/*
 * Lists a customer's member cards for the user to pick one, filling in the prompt, search and grid
 * columns that SelectForm asks for. search copies the buffer's cusCode into the request head and
 * calls the member card search locally, and selectParam names the cardNo parameter that carries
 * the pick back to the caller.
 */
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

import site.diteng.common.my.forms.ui.SelectForm;
import site.diteng.common.sign.CrmServices;

/**
 * Member card picker: the caller's SelectVipCard buffer gives selectTitle, proirPage, selectTarget and
 * cusCode, whose cards are listed; each row links to selectTarget?cardNo=.
 */
@Permission("users")
@Component
@Scope("prototype")
public class SelectVipCard extends SelectForm {

    @Override
    protected String prompt() {
        return Lang.as("请选择会员");
    }

    @Override
    protected ServiceSign search(MemoryBuffer buff, DataRow headIn) {
        // The key is CusCode_ for this service, while the complaint picker sends cus_code_; each
        // service reads its own field name.
        headIn.setValue("CusCode_", buff.getString("cusCode"));
        return CrmServices.TAppVipCard.Search.callLocal(this, headIn);
    }

    @Override
    protected String selectParam() {
        return "cardNo";
    }

    @Override
    protected AbstractField addColumns(DataGrid grid) {
        // Widths are relative grid widths; the member name column is the one handed back to
        // SelectForm.
        AbstractField name = new StringField(grid, Lang.as("会员姓名"), "Name_", 8);
        new StringField(grid, Lang.as("会员卡号"), "Code_", 5);
        new StringField(grid, Lang.as("手机号码"), "Phone_", 6);
        new StringField(grid, Lang.as("客户简称"), "CusName_", 8);
        return name;
    }
}
