package com.sytenix.accounting.reports;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.ExcelTemplate;
import cn.cerc.mis.excel.output.StringColumn;

/**
 * The sheet the receivable and payable adjustment bills import (TFrmPaid.importExcel): one bill line a row,
 * rows of the same management number and type making one bill.
 */
@Component("TFrmPaid.importExcel")
@Scope("prototype")
public class PaidImportTemplate extends ExcelTemplate {

    public PaidImportTemplate() {
        addColumn(new StringColumn("ManageNo_", Lang.as("管理编号"), 12));
        addColumn(new StringColumn("TB_", Lang.as("单别"), 6));
        addColumn(new StringColumn("DeptCode_", Lang.as("对象代码"), 10));
        addColumn(new StringColumn("DeptName_", Lang.as("对象简称"), 12));
        addColumn(new StringColumn("TBDate_", Lang.as("单据日期"), 10));
        addColumn(new StringColumn("CardNo_", Lang.as("会员卡号"), 10));
        addColumn(new StringColumn("AccCode_", Lang.as("会计科目"), 10));
        addColumn(new StringColumn("RemarkH", Lang.as("单头备注"), 16));
        addColumn(new StringColumn("Status_", Lang.as("是否生效"), 6));
        addColumn(new StringColumn("Subject_", Lang.as("摘要"), 16));
        addColumn(new StringColumn("OriAmount_", Lang.as("金额"), 10));
        addColumn(new StringColumn("RemarkB", Lang.as("单身备注"), 16));
    }
}
