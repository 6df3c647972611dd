/*
 * Renders the office-item use list as a PDF through the shared transaction-report base. The
 * constructor sets the file name and a top margin, and initColumns defines nine columns. The base
 * then calls the hooks for the total row, the footer and each page end. The total row, footer and
 * page header all read the template's data set. Its head row supplies the company, printer and
 * author names.
 */
package com.sytenix.charge.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

/**
 * Office-item stock list by keeper (FrmChargeInfo.printPDF): one line per item held, with its keeper,
 * department, unit price and amount, totalled at the end.
 */
public class TranChargeUseList extends AbstractTranReport {

    public TranChargeUseList(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("物品使用清单"));
        // onEndPage writes its header 20 points below the page top, inside this margin; a smaller
        // margin would let the header overlap the first body rows.
        getTemplate().setMarginTop(70);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The column order fixes the total row: five columns come before Stock_, then Stock_,
        // Price_, OriAmount_ and Remark_.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"WareName_", "WareSpec_"}, Lang.as("物品名称"), 12).setAlign("left"));
        template.addColumn(new StringColumn("HrName_", Lang.as("保管人"), 4));
        template.addColumn(new StringColumn("DeptName_", Lang.as("部门"), 5));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("Stock_", Lang.as("数量"), 3));
        template.addColumn(new NumberColumn("Price_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 6).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every total cell. Its span, alignment and phrase are
        // changed between the addCell calls.
        PdfPCell cell = createDataCell();
        // Only Stock_ and OriAmount_ are summed over all rows; Price_ gets an empty cell.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Stock_", "OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // The caption spans the first five columns, 序 to 单位, so the quantity total lands under 数量.
        cell.setColspan(5);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(1);
        // With the pattern #.##, a sum of 12.5 prints as 12.5 and one of 3.0 prints as 3.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Stock_")), getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Two cells sit side by side, printer name then author name. setKeepTogether stops this
        // footer from splitting across pages.
        PdfPTable table = new PdfPTable(2);
        table.setWidthPercentage(100f);
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(5);
        DataRow head = dataSet.head();
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintName")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制表：%s"), head.getString("AppName")), getFont10()));
        table.addCell(cell);
        return table;
    }

    /** Draws the title and page numbers at the top of every page. */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            f8_1.setColor(BaseColor.GRAY);
            Font f18 = new Font(getChineseFont(), 16, Font.BOLD);
            DataRow head = getTemplate().dataSet().head();

            // The four relative widths, 19:15:13:2, are spread over the page width less both side
            // margins, so the header lines up with the body.
            PdfPTable table = new PdfPTable(4);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});
            PdfPCell code = new PdfPCell();
            code.setBorder(PdfPCell.UNDEFINED);
            code.setPhrase(new Paragraph("AK02-A4", f8_1));
            code.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            code.setColspan(4);
            table.addCell(code);

            PdfPCell title = new PdfPCell();
            title.setBorder(PdfPCell.UNDEFINED);
            title.setColspan(2);
            title.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(title);

            PdfPCell page = new PdfPCell();
            page.setBorder(PdfPCell.UNDEFINED);
            page.setHorizontalAlignment(Element.ALIGN_RIGHT);
            page.setVerticalAlignment(Element.ALIGN_BOTTOM);
            page.setPhrase(new Paragraph(String.format(Lang.as("第%s页  ,"), writer.getPageNumber()), f8));
            table.addCell(page);

            PdfPCell total = new PdfPCell(Image.getInstance(getTotalPage()));
            total.setBorder(PdfPCell.UNDEFINED);
            table.addCell(total);
            // Rows 0 and 1 are written: the form-code row, then the title, page-number and
            // total-page row. They go at the left margin, 20 points below the page top, straight
            // onto the page content.
            table.writeSelectedRows(0, 2, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage declares no checked exceptions, so font and image errors are wrapped in
            // iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }
}
