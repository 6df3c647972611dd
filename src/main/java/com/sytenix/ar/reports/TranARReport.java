/*
 * Builds the receipt PDF. outputBody writes a centred title with the company name, a head table of
 * six fields, the line table drawn by AbstractTranReport from the columns of initColumns, and a
 * closing line with the creator and printer. outputTableSum adds the total row under the lines by
 * summing Amount_ over the template's data set.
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
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import jakarta.servlet.http.HttpServletResponse;
import site.diteng.common.admin.report.AbstractTranReport;

/**
 * PDF of a receipt (收款单): the head of the receipt, its lines (subject, amount) and their total.
 */
public class TranARReport extends AbstractTranReport {

    public TranARReport(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("收款单"));
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Columns are added only when the template has none, so columns set from outside are kept.
        if (template.getColumns().isEmpty()) {
            template.addColumn(new StringColumn("It_", Lang.as("序"), 5));
            template.addColumn(new StringColumn("Subject_", Lang.as("摘要"), 40));
            template.addColumn(new StringColumn("Amount_", Lang.as("金额"), 15));
        }
    }

    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        DataRow head = dataSet.head();
        Paragraph title = new Paragraph(head.getString("CorpName_") + " " + Lang.as("收款单"),
                new Font(getChineseFont(), 16, Font.BOLD));
        title.setAlignment(Element.ALIGN_CENTER);
        document.add(title);
        // The table has two columns, but addHead makes each cell span both, so every field takes a
        // full row.
        PdfPTable table = new PdfPTable(2);
        table.setWidthPercentage(100);
        table.setSpacingBefore(8);
        table.setSpacingAfter(8);
        addHead(table, Lang.as("单号"), head.getString("TBNo_"));
        addHead(table, Lang.as("日期"), head.getString("TBDate_"));
        addHead(table, Lang.as("客户"), head.getString("ObjName_"));
        addHead(table, Lang.as("收款银行"), head.getString("AccountBank"));
        // The head amount is formatted to two decimals, e.g. 80 gives 80.00.
        addHead(table, Lang.as("金额"), Utils.formatFloat("0.00", head.getDouble("OriAmount_")));
        addHead(table, Lang.as("备注"), head.getString("Remark_"));
        document.add(table);
        // Draws the line table; outputTableSum below supplies its sum row.
        super.outputBody(document, dataSet);
        document.add(new Paragraph(String.format(Lang.as("制单人：%s    打印人：%s"), head.getString("AppUser_"),
                head.getString("PrintUser_")), getFont10()));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // Adds up every line of the template's data set, e.g. lines of 100 and 50.5 give 150.50.
        double total = 0;
        for (DataRow row : getTemplate().dataSet())
            total += row.getDouble("Amount_");
        PdfPCell label = createDataCell();
        // The label spans the first two of the three columns, so the sum falls under 金额; different
        // columns would need this span changed.
        label.setColspan(2);
        label.setPhrase(new Paragraph(Lang.as("合计："), getFont10()));
        tableBody.addCell(label);
        PdfPCell sum = createDataCell();
        sum.setPhrase(new Paragraph(Utils.formatFloat("0.00", total), getFont10()));
        tableBody.addCell(sum);
    }

    private void addHead(PdfPTable table, String name, String value) {
        PdfPCell cell = createDataCell();
        // A missing value prints as empty rather than the word null.
        cell.setPhrase(new Paragraph(name + "：" + (value == null ? "" : value), getFont10()));
        cell.setColspan(2);
        table.addCell(cell);
    }
}
