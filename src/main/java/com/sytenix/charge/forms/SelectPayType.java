/*
 * Builds a page for picking a payment type. It shows a help line, takes the page title and two
 * target URLs from the user's form buffer, and lists two rows in a grid. Each row's action link
 * passes a PayType_ flag on to a stored URL. The enterprise row links to the address kept under
 * selectTargetMonth with PayType_=1, and the personal row links to the one under selectTarget with
 * PayType_=0. A message left in the buffer is shown once and then blanked.
 */
package com.sytenix.charge.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

@Webform(module = "FrmChargeManage", name = "选择付款方式", group = MenuGroupEnum.其它工具)
@Permission("users")
@Component
@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class SelectPayType extends AbstractForm {

    @Override
    public IPage execute() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 规则说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择付款方式,月结需要选择供应商，现结不需要选择供应商，在单据修改页面自行填写供应商"));

        // The buffer is keyed by the current user code and the name SelectPayType, so the title,
        // targets and message read below are per user. Try-with-resources closes the buffer before
        // the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectPayType")) {
            // 设置页面标题
            header.setPageTitle(buff.getString("selectTitle"));
            // 个人付款
            DataSet dataOut = new DataSet();
            dataOut.append();
            dataOut.setValue("PayType_", Lang.as("个人"));
            // 企业付款
            dataOut.append();
            dataOut.setValue("PayType_", Lang.as("企业"));

            // 表格化
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            // 操作
            AbstractField opera = new OperaField(grid).setShortName("");
            // Both targets are read into locals while the buffer is open, so the link callback
            // below works from these strings and not from the buffer.
            String selectTarget = buff.getString("selectTarget");
            String selectMonth = buff.getString("selectTargetMonth");
            opera.createText((ds, html) -> {
                String payType = ds.getString("PayType_");
                // Both the stored row text and this test go through Lang.as with the same text, so
                // they match whatever language is returned. Any other row, which here can only be
                // the personal one, takes the else branch.
                if (Lang.as("企业").equals(payType)) {
                    html.print("<a href=\"%s?PayType_=%s\">%s</a>", selectMonth, 1, Lang.as("选择"));
                } else {
                    html.print("<a href=\"%s?PayType_=%s\">%s</a>", selectTarget, 0, Lang.as("选择"));
                }
            });

            StringField col1 = new StringField(grid, Lang.as("付款方式"), "PayType_", 4);
            // 可选
            if (getClient().isPhone()) {
                // On phone clients the ItField, the action link and the pay-type column are
                // grouped into one grid line. Other clients get no such line.
                grid.addLine().addItem(it, opera, col1);
            }
            // 提示
            String msg = jspPage.getValue(buff, "msg");
            // A non-empty message is shown and then cleared in the buffer, so it appears on this
            // load only.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // 设置模块msg为空
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 其它方法
     *
     * @param funcId: 请在子窗体里输入
     * @return String
     * @throws Exception: 如有必要，请自定义异常处理
     */
    public String _call(String funcId) throws Exception {
        // Hands any function id to the default dispatch of AbstractForm.
        return super.callDefault(funcId);
    }
}
