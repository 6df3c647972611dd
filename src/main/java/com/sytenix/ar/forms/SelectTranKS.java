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
 * Customer complaint picker: the caller's SelectTranKS buffer gives selectTitle, proirPage, tb and cusCode,
 * whose complaints not yet handled are listed; each pick is sent to TFrmPaid<tb>.ksAppendBody?tbNo=, which adds
 * it to the document being edited and answers a message.
 */
@Permission("users")
@Component
@Scope("prototype")
public class SelectTranKS extends SelectForm {

    @Override
    protected String prompt() {
        return Lang.as("请选择要导入的客诉单");
    }

    @Override
    protected ServiceSign search(MemoryBuffer buff, DataRow headIn) {
        headIn.setValue("cus_code_", buff.getString("cusCode"));
        return CrmServices.SvrTranKS.search.callLocal(this, headIn);
    }

    @Override
    protected String selectTarget(MemoryBuffer buff) {
        // the pick is added by ksAppendBody of the caller's document type, which answers its message as JSON
        return String.format("TFrmPaid%s.ksAppendBody", buff.getString("tb"));
    }

    @Override
    protected String selectHref(String selectTarget, DataRow record) {
        return String.format("javascript:postData('%s?tbNo=%s', {}, function (data) { showResult({message: data.msg}); })",
                selectTarget, record.getString("tb_no_"));
    }

    @Override
    protected AbstractField addColumns(DataGrid grid) {
        AbstractField name = new StringField(grid, Lang.as("客诉单号"), "tb_no_", 6);
        new StringField(grid, Lang.as("销售单号"), "src_no_", 6);
        new StringField(grid, Lang.as("商品编号"), "part_code_", 6);
        new StringField(grid, Lang.as("原因"), "cause_", 6);
        new StringField(grid, Lang.as("备注"), "remark_", 10);
        return name;
    }
}
