/*
 * Renders several data sets one after another into a single PDF. For each list entry it points the
 * inherited data set at that entry, writes a table of its records followed by a remark row, and
 * then writes a signature strip. It starts a new page before every entry except the first. setList
 * must be called before output: a null list throws NullPointerException at the first size() check,
 * and an empty list writes nothing. The columns come from the inherited column list and are shared
 * by every data set.
 */
package com.sytenix.ap.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.util.List;

public class TranAPTemplate extends PrintTemplate {
    private List<DataSet> list;

    private String type;

    public TranAPTemplate() {
        setMarginTop(100);
    }

    @Override
    public void output(Document document, PdfWriter writer)
            throws DocumentException, IOException {
        for (int i = 0; i < getList().size(); i++) {
            // Swapping the data set here makes dataSet.head() and the record loop below read the
            // current entry.
            setDataSet(getList().get(i));
            BaseFont bfChinese;
            // The font is created again on each pass, from a built-in CJK font name and encoding.
            bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
            Font f10 = new Font(bfChinese, 10, Font.NORMAL);
            // 设置页面标题
            document.addTitle(super.getFileName());
            // 表头数据
            DataRow head = dataSet.head();

            // 表格内容
            PdfPTable pdfTable = new PdfPTable(super.getColumns().size());
            pdfTable.setWidthPercentage(100);
            pdfTable.setHorizontalAlignment(Element.ALIGN_LEFT);
            // The first row holds the column names and is marked as a header row, so it repeats on
            // each page the table spans.
            pdfTable.setHeaderRows(1);
            PdfPCell pdfTableHeaderCell = new PdfPCell();
            pdfTableHeaderCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            pdfTableHeaderCell.setMinimumHeight(20);
            for (Column column : super.getColumns()) {
                Paragraph item = new Paragraph(column.getName(), f10);
                pdfTableHeaderCell.setPhrase(item);
                pdfTableHeaderCell.setUseAscender(true);
                pdfTableHeaderCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                pdfTable.addCell(pdfTableHeaderCell);
            }
            PdfPCell pdfTableContentCell = new PdfPCell();
            pdfTableContentCell.setUseAscender(true);
            pdfTableContentCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            pdfTableContentCell.setVerticalAlignment(Element.ALIGN_MIDDLE);

            // Walks the records starting from the first. Each record adds one cell per column, so
            // every record completes one table row.
            for (dataSet.first(); dataSet.fetch(); ) {
                DataRow record = dataSet.current();
                for (Column column : super.getColumns()) {
                    // Binds the record so that getValue() reads this row's field for the column.
                    column.setRecord(record);
                    pdfTableContentCell.setPhrase(new Paragraph(column.getValue().toString(), f10));
                    // Only the column whose translated name is 品名规格 is left-aligned. Because the
                    // cell is reused, it must be set back to centre for every other column.
                    if (Lang.as("品名规格").equals(column.getName()))
                        pdfTableContentCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    else {
                        pdfTableContentCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    }

                    pdfTable.addCell(pdfTableContentCell);
                    pdfTable.setWidths(new int[]{18, 18, 19, 13, 13, 13, 13, 22});
                }
            }
            // The remark row is a label cell plus one blank cell spanning the rest. With 8
            // columns, for example, that is 1 + 7 cells. The minimum height of 30 stays on the
            // reused cell.
            pdfTableContentCell.setPhrase(new Paragraph(Lang.as("备注："), f10));
            pdfTableContentCell.setColspan(1);
            pdfTableContentCell.setMinimumHeight(30);
            pdfTableContentCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            pdfTable.addCell(pdfTableContentCell);

            pdfTableContentCell.setPhrase(new Paragraph("", f10));
            pdfTableContentCell.setColspan(super.getColumns().size() - 1);
            pdfTable.addCell(pdfTableContentCell);

            document.add(pdfTable);

            //表尾数据
            PdfPTable pdfTable2 = new PdfPTable(5);
            pdfTable2.setWidthPercentage(100);
            pdfTable2.setHorizontalAlignment(Element.ALIGN_LEFT);
            // Keeps the five-cell signature strip on one page.
            pdfTable2.setKeepTogether(true);

            PdfPCell pdfTableContentCell2 = new PdfPCell();
            pdfTableContentCell2.setHorizontalAlignment(Element.ALIGN_TOP);
            pdfTableContentCell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
            pdfTableContentCell2.setBorder(Rectangle.UNDEFINED);

            pdfTableContentCell2.setColspan(1);
            pdfTableContentCell2.setPhrase(new Paragraph(Lang.as("复核："), f10));
            pdfTable2.addCell(pdfTableContentCell2);

            pdfTableContentCell2.setPhrase(new Paragraph(Lang.as("审核："), f10));
            pdfTable2.addCell(pdfTableContentCell2);

            pdfTableContentCell2.setPhrase(new Paragraph(Lang.as("财务："), f10));
            pdfTable2.addCell(pdfTableContentCell2);

            pdfTableContentCell2.setPhrase(
                    new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), f10));
            pdfTable2.addCell(pdfTableContentCell2);


            // This date is the current date at output time, not a date from the data set.
            pdfTableContentCell2.setPhrase(
                    new Paragraph(String.format(Lang.as("日期：%s"), new Datetime().getDate()), f10));
            pdfTable2.addCell(pdfTableContentCell2);
            document.add(pdfTable2);

            // A page break is added only between entries, never after the last one.
            if (i != getList().size() - 1) {
                document.newPage();
            }
        }
    }

    public List<DataSet> getList() {
        return list;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public TranAPTemplate setList(List<DataSet> list) {
        this.list = list;
        return this;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
