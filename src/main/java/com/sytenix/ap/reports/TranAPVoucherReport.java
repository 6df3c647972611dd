/*
 * Prints a payment voucher as a PDF listing item lines, with seven item columns, no total row and
 * a four-name signature strip. The constructor names the file and sets a top margin. onEndPage
 * draws a header near the page top from the head row of the template's data set: supplier and
 * account, contact numbers, payment date and number, amount and remark. All parts read the same
 * template, so the head row must carry these fields. That includes OriAmount_, which the header
 * prints as stored rather than summing it from the lines.
 */
package com.sytenix.ap.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

// 付款凭单
public class TranAPVoucherReport extends AbstractTranReport {

    public TranAPVoucherReport(HttpServletResponse response) {
        super(response);
        PrintTemplate pt = super.getTemplate();
        pt.setFileName(Lang.as("付款凭证"));
        // The header drawn in onEndPage starts 20 units below the page top, inside this margin.
        pt.setMarginTop(100);
        super.setShowRemarkChild(true);
    }

    @Override
    public void initColumns(PrintTemplate pt) {
        // Seven columns with relative widths 2, 10, 6, 4, 4, 4 and 8.
        StringColumn col = new StringColumn("It_", Lang.as("序"), 2);
        pt.addColumn(col);

        col = new StringColumn("Desc_", Lang.as("品名"), 10);
        pt.addColumn(col);

        col = new StringColumn("Spec_", Lang.as("规格"), 6);
        pt.addColumn(col);

        NumberColumn num = new NumberColumn("Num_", Lang.as("数量"), 4);
        pt.addColumn(num);

        num = new NumberColumn("OriUP_", Lang.as("单价"), 4);
        pt.addColumn(num);

        num = new NumberColumn("OriAmount_", Lang.as("金额"), 4);
        pt.addColumn(num);

        col = new StringColumn("RemarkB", Lang.as("备注"), 8);
        col.setAlign("left");
        pt.addColumn(col);
    }

    /**
     * Left empty, so no total row follows the item lines.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Four columns for the four signature cells, which fill exactly one row.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        // The single cell is reused, and only its phrase changes between adds.
        PdfPCell cell = new PdfPCell();
        cell.setPaddingTop(10);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setVerticalAlignment(Element.ALIGN_TOP);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph(Lang.as("审核："), super.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("财务："), super.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("采购："), super.getFont10()));
        table.addCell(cell);

        DataRow head = dataSet.head();
        // Only the preparer label carries a value: AppUser_ from the head row.
        cell.setPhrase(new Paragraph(Lang.as("制单：") + head.getString("AppUser_"), super.getFont10()));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18A = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow head = super.getTemplate().dataSet().head();

            // Page header
            PdfPTable table = new PdfPTable(6);
            table.getDefaultCell().setMinimumHeight(5);
            // Placing the table at absolute coordinates needs a fixed total width, here the page
            // width less both margins.
            table.setTotalWidth(document.getPageSize().getWidth() - super.getTemplate().getMarginLeft()
                    - super.getTemplate().getMarginRight());
            // Relative widths 15:18:15:25:10:2. The title takes the first four columns, and the
            // page number and the total-page image from getTotalPage() fill the last two,
            // completing the first row.
            table.setWidths(new int[]{15, 18, 15, 25, 10, 2});
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setColspan(4);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18A));
            table.addCell(cell2);

            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell3.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell3);

            PdfPCell cell4 = new PdfPCell(Image.getInstance(super.getTotalPage()));
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setRight(0);
            table.addCell(cell4);

            // A blank full-width row separates the title from the details.
            PdfPCell cell17 = new PdfPCell();
            cell17.setColspan(6);
            cell17.setBorder(Rectangle.UNDEFINED);
            cell17.setPhrase(new Paragraph(String.format(" "), f10));
            table.addCell(cell17);

            // The details come as pairs of three-column cells: supplier and account beside mobile
            // and phone, then payment date and number beside the amount.
            PdfPCell cell8 = new PdfPCell();
            cell8.setColspan(3);
            cell8.setBorder(Rectangle.UNDEFINED);
            cell8.setPhrase(new Paragraph(String.format(Lang.as("供应商：%s　支付账号：%s"), head.getString("ShortName_"), head.getString("SupAccountNo_")), f10));
            table.addCell(cell8);

            PdfPCell cell9 = new PdfPCell();
            cell9.setColspan(3);
            cell9.setBorder(Rectangle.UNDEFINED);
            cell9.setPhrase(new Paragraph(String.format(Lang.as("手机：%s　电话：%s"), head.getString("Mobile_"), head.getString("Tel1_")), f10));
            table.addCell(cell9);

            PdfPCell cell16 = new PdfPCell();
            cell16.setColspan(3);
            cell16.setBorder(Rectangle.UNDEFINED);
            cell16.setPhrase(new Paragraph(String.format(Lang.as("付款日期：%s　付款单号：%s"), head.getFastDate("TBDate_"), head.getString("TBNo_")), f10));
            table.addCell(cell16);

            PdfPCell cell18 = new PdfPCell();
            cell18.setColspan(3);
            cell18.setBorder(Rectangle.UNDEFINED);
            cell18.setPaddingBottom(5);
            // The amount comes from the head row's OriAmount_ and is formatted with the #.##
            // pattern. Bottom padding separates it from the remark box.
            cell18.setPhrase(new Paragraph(String.format(Lang.as("付款金额：%s"), Utils.formatFloat("#.##", head.getDouble("OriAmount_"))), f10));
            table.addCell(cell18);

            // The remark cell keeps iText's default border, so it prints as a box at least 15
            // units tall even when Remark_ is empty.
            PdfPCell cell19 = new PdfPCell();
            cell19.setColspan(6);
            cell19.setMinimumHeight(15);
            cell19.setPhrase(new Paragraph(head.getString("Remark_"), f10));
            table.addCell(cell19);

            // All five header rows fall inside the 0 to 9 range. The table is written at the left
            // margin with its top 20 units below the page top.
            table.writeSelectedRows(0, 9, super.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception e) {
            // Checked exceptions from building the fonts, image or table are rethrown unchecked,
            // because this overriding method declares none.
            throw new ExceptionConverter(e);
        }
    }
}
