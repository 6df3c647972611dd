/*
 * Page event handler that stamps a header on every page of a PDF report: a file-code line, the
 * company name with the report title, "page N" next to a total-page box, two blank spacer rows,
 * the customer line and the date range. All of these values come from the head row of the
 * template's dataset. onOpenDocument must run first, because it creates the total-page template
 * that every onEndPage embeds. onCloseDocument fills that same template once at the end, so every
 * page shows the same total.
 */
package com.sytenix.ar.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.print.PrintTemplate;
import cn.cerc.mis.print.ReportHeaderFooter;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.my.forms.ui.config.FontConfig;

public class HeaderFooterAR extends ReportHeaderFooter {
    /**
     * Loaded once in the constructor with Identity-H encoding and is not embedded. Every font in
     * this class is built from it.
     */
    private BaseFont bfChinese;
    private Font font;
    /**
     * Shared placeholder between onOpenDocument, onEndPage and onCloseDocument. It is null until
     * onOpenDocument runs.
     */
    private PdfTemplate totalPage;
    private PrintTemplate template;

    public HeaderFooterAR(PrintTemplate template) throws DocumentException, IOException {
        this.template = template;
        this.bfChinese = BaseFont.createFont(FontConfig.Alibaba_PuHuiTi(), "Identity-H", false);
        // 8-point font used only for the total-page text written at close.
        this.font = new Font(this.bfChinese, 8.0F, 0);
    }

    public void onOpenDocument(PdfWriter writer, Document document) {
        PdfContentByte cb = writer.getDirectContent();
        // 30 by 16 point box. Each page embeds it as an image now, and its content is drawn only
        // when the document closes.
        this.totalPage = cb.createTemplate(30.0F, 16.0F);
    }

    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.bfChinese, 10.0F, 0);
            Font f8 = new Font(this.bfChinese, 8.0F, 0);
            Font f8_1 = new Font(this.bfChinese, 8.0F, 0);
            Font f18 = new Font(this.bfChinese, 16.0F, 0);

            DataRow head = this.template.dataSet().head();
            PdfPTable table = new PdfPTable(3);
            PdfPCell cell;
            table.getDefaultCell().setMinimumHeight(5f);
            // The table spans the page width minus the template's left and right margins, so it
            // lines up with the body content.
            table.setTotalWidth(document.getPageSize().getWidth() - this.template.getMarginLeft()
                    - this.template.getMarginRight());
            // Relative widths out of 36 units: the title column gets 24/36, which is two thirds,
            // the page-number column 10/36 and the total-page box 2/36.
            table.setWidths(new int[]{24, 10, 2});
            // 文件编号
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph("AR11-A4 " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(3);
            table.addCell(cell);

            // 企业名称
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(4);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.template.getFileName(), f18));
            table.addCell(cell);

            // 页码 & 总页
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(2);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(
                    String.format(Lang.as("第%s页  ,"), writer.getPageNumber()), f8));
            cell.setUseAscender(true);
            // This second vertical alignment call replaces ALIGN_BOTTOM from a few lines above, so
            // the page-number text ends up vertically centred.
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell);
            // Wraps the shared template as an image, so the number drawn into it at close appears
            // here on every page.
            cell = new PdfPCell(Image.getInstance(totalPage));
            cell.setBorder(-1);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell);

            // 第一行：空
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(3);
            cell.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell);

            //第二行：空
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(3);
            cell.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(3);

            String str = String.format(Lang.as("客户名称：%s- %s"),
                    head.getString("CusCode_"),
                    head.getString("ShortName_"));
            cell.setPhrase(new Paragraph(str, f10));
            table.addCell(cell);
            //起止日期
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(3);
            cell.setPhrase(new Paragraph(
                    String.format(Lang.as("起止日期：%s 至 %s"), head.getFastDate("Date_From"),
                            head.getFastDate("Date_To")),
                    f10));
            table.addCell(cell);
            // The six rows built above fall inside the range 0 to 10. They are drawn from the left
            // margin, 20 points below the top edge of the page.
            table.writeSelectedRows(0, 10, this.template.getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // Page-event methods cannot throw checked exceptions, so any failure is rethrown as
            // iText's runtime ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }

    public void onCloseDocument(PdfWriter writer, Document document) {
        String str = String.format(Lang.as("总%s页"), writer.getPageNumber());
        // Draws the text into the shared placeholder at x 2 and y 4.5 inside its 30 by 16 box,
        // with no rotation.
        ColumnText.showTextAligned(this.totalPage, 0, new Paragraph(str, this.font), 2.0F, 4.5F, 0.0F);
    }
}
