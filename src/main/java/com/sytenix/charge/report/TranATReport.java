/*
 * Builds a PDF slip, titled with the localized 物品还库单 caption, on top of AbstractTranReport.
 * initColumns defines seven body columns, outputTableSum appends a totals row matched to them,
 * outputReportFoot adds a signature row, and onEndPage draws the header block on each page. All
 * values come from the template's DataSet: its head row feeds the header and footer, and its
 * detail rows feed the body and totals. formCode and personLabel are protected hooks read only
 * inside onEndPage, so an override changes the corner code and the person caption without touching
 * the header layout.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranATReport extends AbstractTranReport {

    public TranATReport(HttpServletResponse response) {
        super(response);
        // The file name doubles as the header title, because onEndPage prints CorpName_ followed
        // by getFileName().
        getTemplate().setFileName(Lang.as("物品还库单"));
        // The top margin is the space left for the header that onEndPage draws at an absolute
        // position, so a taller header needs a larger value here.
        getTemplate().setMarginTop(110);
    }

    /** The form code printed at the top right; the issue and scrap slips print their own. */
    protected String formCode() {
        return "AJ01-A4";
    }

    /** The caption of the person who handles the goods, with %s for the name. */
    protected String personLabel() {
        return Lang.as("还库人：%s");
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The widths 2, 14, 3, 3, 3, 3 and 10 are relative shares of a 38-unit total, so the name
        // column gets 14/38 of the row; outputTableSum relies on this seven-column order when it
        // sets its colspans.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // Name and spec are combined into one column.
        template.addColumn(new ComplexColumn(new String[]{"WareName_", "WareSpec_"}, Lang.as("物品名称"), 14).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new NumberColumn("Price_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // The totals are taken over every detail row of the template's DataSet, and only Num_ and
        // OriAmount_ are summed.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // A span of 3 puts the caption under the sequence, name and unit columns, so the quantity
        // total lands under Num_.
        cell.setColspan(3);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        // The same cell object is reused, so colspan and the other settings carry over from the
        // previous add unless they are reset as here.
        cell.setColspan(1);
        tableBody.addCell(cell);
        // The blank sits under Price_, because a sum of unit prices would mean nothing.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // This blank fills Remark_; the spans 3+1+1+1+1 add up to the seven body columns, and they
        // must keep doing so if a column is added or removed.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Three equal-width columns hold the audit, print and creator signatures side by side.
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keep-together moves the whole signature row to the next page rather than splitting it.
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(5);
        DataRow head = dataSet.head();

        cell.setColspan(1);
        // The audit caption carries no name, leaving space to sign by hand.
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // The fonts are rebuilt on each page end, because onEndPage runs once per page.
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            // Only the form-code font is grey; f8 stays at the default colour for the page number.
            f8_1.setColor(BaseColor.GRAY);
            Font f18 = new Font(getChineseFont(), 16, Font.BOLD);
            // The head row supplies every header field, so every page of one slip shows the same
            // header.
            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // The header width equals the body width, so the two line up between the left and
            // right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The shares sum to 49; with a printable width of 490, the columns would be 190, 150,
            // 130 and 20.
            table.setWidths(new int[]{19, 15, 13, 2});
            //小票号
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(PdfPCell.UNDEFINED);
                cell.setPhrase(new Paragraph(formCode(), f8_1));
                cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
                cell.setColspan(4);
                table.addCell(cell);
            }
            //标题
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(PdfPCell.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_TOP);
                cell.setColspan(2);
                cell.setRowspan(2);
                // For example, a CorpName_ of X gives the title X followed by the localized file
                // name, spanning two columns and two rows.
                cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
                table.addCell(cell);
            }
            //页次
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(PdfPCell.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                // writer.getPageNumber() is the page now ending, so each page prints its own
                // number.
                cell.setPhrase(new Paragraph(String.format(Lang.as("第%s页  ,"), writer.getPageNumber()), f8));
                table.addCell(cell);
            }
            //总页次
            {
                // Image.getInstance wraps the template from getTotalPage, so the cell shows that
                // template's content as it stands when the document is written, not when this page
                // ends.
                PdfPCell cell = new PdfPCell(Image.getInstance(getTotalPage()));
                cell.setBorder(PdfPCell.UNDEFINED);
                cell.setRight(0);
                table.addCell(cell);
            }
            //条码
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(PdfPCell.UNDEFINED);
                cell.setColspan(4);
                PdfContentByte cb = writer.getDirectContentUnder();
                Barcode128 code128 = new Barcode128();
                // TBNo_ is encoded as a Code 128 barcode across the full width of the table.
                code128.setCode(head.getString("TBNo_"));
                code128.setBarHeight(12);// 设置条码高度
                // The barcode image is built against the under-content layer, but it is placed in
                // the table cell, not drawn there directly.
                Image image = code128.createImageWithBarcode(cb, null, null);
                cell.setPhrase(new Paragraph(String.format(Lang.as("第%s页  ,"), writer.getPageNumber()), getPageNumFont()));
                cell.setImage(image);
                table.addCell(cell);
            }

            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(PdfPCell.UNDEFINED);
                cell.setColspan(1);
                cell.setPadding(1);
                cell.setPhrase(new Paragraph(String.format(Lang.as("部门：%s"), head.getString("DeptName_")), f10));
                table.addCell(cell);
            }
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(PdfPCell.UNDEFINED);
                cell.setColspan(3);
                cell.setPadding(1);
                cell.setPhrase(new Paragraph(String.format(Lang.as("日期：%s  "), head.getFastDate("TBDate_")), f10));
                table.addCell(cell);
            }
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(PdfPCell.UNDEFINED);
                cell.setColspan(1);
                cell.setPadding(1);
                // personLabel must keep exactly one %s, because HrName_ is its only argument.
                cell.setPhrase(new Paragraph(String.format(personLabel(), head.getString("HrName_")), f10));
                table.addCell(cell);
            }
            {
                PdfPCell cell = new PdfPCell();
                cell.setColspan(3);
                cell.setPadding(1);
                cell.setBorder(PdfPCell.UNDEFINED);
                cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
                table.addCell(cell);
            }
            // Rows 0 through 8 are written, with the top edge 20 units below the top of the page;
            // a row added past index 8 would not be drawn.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so iText's unchecked ExceptionConverter
            // wraps any failure, such as a bad barcode code or font.
            throw new ExceptionConverter(de);
        }
    }
}
