/*
 * Defines the columns of the Excel sheet used to import the corp address book, registered under
 * the name of that import action.
 */
package site.diteng.common.my.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.ExcelTemplate;
import cn.cerc.mis.excel.output.StringColumn;

/**
 * The sheet the company address book imports (TFrmCorpContacts.importExcel): one contact a row.
 */
@Component("TFrmCorpContacts.importExcel")
@Scope("prototype")
public class CorpContactsImportTemplate extends ExcelTemplate {

    public CorpContactsImportTemplate() {
        // Columns are added in sheet order. The first argument is the data field each cell fills,
        // so Code_ receives the contact phone and ContactCorp_ the company code.
        setFileName(Lang.as("企业通讯录导入模版"));
        addColumn(new StringColumn("Contact_", Lang.as("联系姓名"), 10));
        addColumn(new StringColumn("Code_", Lang.as("联系电话"), 12));
        addColumn(new StringColumn("CorpName_", Lang.as("联系单位"), 16));
        addColumn(new StringColumn("Address_", Lang.as("联系地址"), 20));
        addColumn(new StringColumn("Sex_", Lang.as("性别"), 6));
        addColumn(new StringColumn("BirthDay_", Lang.as("出生日期"), 10));
        addColumn(new StringColumn("ContactCorp_", Lang.as("企业代码"), 10));
        addColumn(new StringColumn("Remark_", Lang.as("备注信息"), 20));
    }
}
