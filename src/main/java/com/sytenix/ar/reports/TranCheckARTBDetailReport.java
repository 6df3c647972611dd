/*
 * Builds the customer statement detail PDF: a title with the company name, a line with the
 * customer, period and printer, then the lines drawn by AbstractTranReport from the columns of
 * initColumns. setShowManageNo must be called before the columns are built for 管理编号 to appear.
 * outputTableSum writes one sum cell for each template column, so the sum row follows whatever
 * columns the template holds.
 */
package com.sytenix.ar.reports;

import java.io.IOException;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import jakarta.servlet.http.HttpServletResponse;
import site.diteng.common.admin.report.AbstractTranReport;

/**
 * PDF of a customer's receivable document lines in a date range (客户对账明细), with the management
 * number column when asked.
 */
public class TranCheckARTBDetailReport extends AbstractTranReport {
    /**
     * False unless set, which leaves the management number column out.
     */
    private boolean showManageNo;

    public TranCheckARTBDetailReport(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("客户对账明细"));
    }

    public void setShowManageNo(boolean showManageNo) {
        this.showManageNo = showManageNo;
    }

    @Override
    public void initColumns(PrintTemplate template) {
        if (template.getColumns().isEmpty()) {
            template.addColumn(new DateColumn("TBDate_", Lang.as("单据日期"), 20));
            template.addColumn(new StringColumn("TBNo_", Lang.as("单据编号"), 20));
            // Read only while the columns are built; once the template has columns, changing the
            // flag has no effect.
            if (showManageNo)
                template.addColumn(new StringColumn("ManageNo_", Lang.as("管理编号"), 20));
            template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 30));
            template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 20));
            template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 8));
            template.addColumn(new StringColumn("Num_", Lang.as("数量"), 10));
            template.addColumn(new StringColumn("OriUP_", Lang.as("单价"), 10));
            template.addColumn(new StringColumn("OriAmount_", Lang.as("金额"), 12));
        }
    }

    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        DataRow head = dataSet.head();
        Paragraph title = new Paragraph(head.getString("CorpName_") + " " + Lang.as("客户对账明细"),
                new Font(getChineseFont(), 16, Font.BOLD));
        title.setAlignment(Element.ALIGN_CENTER);
        document.add(title);
        Paragraph info = new Paragraph(String.format(Lang.as("客户：%s    期间：%s ~ %s    打印人：%s"),
                head.getString("CusName"), head.getString("Date_From"), head.getString("Date_To"),
                head.getString("PrintName")), getFont10());
        info.setSpacingAfter(8);
        document.add(info);
        super.outputBody(document, dataSet);
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // Both sums run over every row of the template's data set.
        double num = 0, amount = 0;
        for (DataRow row : getTemplate().dataSet()) {
            num += row.getDouble("Num_");
            amount += row.getDouble("OriAmount_");
        }
        // One cell per column keeps the sum row as wide as the header, including the optional
        // column.
        for (var column : getTemplate().getColumns()) {
            PdfPCell cell = createDataCell();
            String text = "";
            // The label goes under the date column, and any other column without a sum gets an
            // empty cell; with 0.## a quantity of 3 plus 2.5 prints 5.5 and a total of 4 prints 4,
            // while the amount always has two decimals.
            if ("TBDate_".equals(column.getCode()))
                text = Lang.as("合计：");
            else if ("Num_".equals(column.getCode()))
                text = Utils.formatFloat("0.##", num);
            else if ("OriAmount_".equals(column.getCode()))
                text = Utils.formatFloat("0.00", amount);
            cell.setPhrase(new Paragraph(text, getFont10()));
            tableBody.addCell(cell);
        }
    }
}
