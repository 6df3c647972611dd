/*
 * Defines the Excel sheet, named by the localized 费用单导入模版, that users fill in to import expense
 * documents. It has twelve text columns, and each pairs a field code with a localized caption and
 * a width. The order of the addColumn calls is the column order in the sheet.
 */
package com.sytenix.charge.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.ExcelTemplate;
import cn.cerc.mis.excel.output.StringColumn;

/**
 * The sheet the expense documents import (TFrmPaidFY.importExcel): one expense line a row, rows of the same
 * management number making one document.
 */
@Component("TFrmPaidFY.importExcel")
@Scope("prototype")
public class PaidFYImportTemplate extends ExcelTemplate {

    /**
     * The bean has prototype scope, so each lookup builds a fresh template with its own column
     * list.
     */
    public PaidFYImportTemplate() {
        setFileName(Lang.as("费用单导入模版"));
        addColumn(new StringColumn("ManageNo_", Lang.as("管理编号"), 12));
        addColumn(new StringColumn("TBDate_", Lang.as("付款日期"), 10));
        addColumn(new StringColumn("DueDate_", Lang.as("应付日期"), 10));
        addColumn(new StringColumn("DeptCode_", Lang.as("部门代码"), 10));
        addColumn(new StringColumn("DeptName", Lang.as("部门名称"), 12));
        addColumn(new StringColumn("BankName_", Lang.as("付款账户"), 12));
        addColumn(new StringColumn("SalesCode_", Lang.as("经手人代码"), 10));
        addColumn(new StringColumn("SellsName", Lang.as("经手人"), 10));
        addColumn(new StringColumn("RemarkH_", Lang.as("单头备注"), 16));
        addColumn(new StringColumn("Subject_", Lang.as("摘要"), 16));
        // The amount is a StringColumn like every other column here, so the sheet carries it as
        // text.
        addColumn(new StringColumn("OriAmount_", Lang.as("金额"), 10));
        addColumn(new StringColumn("RemarkB_", Lang.as("单身备注"), 16));
    }
}
