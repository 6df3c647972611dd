/*
 * Page event that draws a report header at the top of each A4 page and fills in the total page
 * count once the document closes. The constructor loads a CJK font, and onOpenDocument creates a
 * small template. Each page's header shows that template as an image. onEndPage builds a six-row
 * table from the head row of the print template and writes it. onCloseDocument then writes the
 * page count text into the shared template, so the text appears on every page that placed it.
 * onOpenDocument must run before onEndPage, because the header reads the template field.
 */
package com.sytenix.ap.reports;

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
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

import site.diteng.common.admin.config.MyConfig;

public class HeaderFooterAP extends ReportHeaderFooter {

    /**
     * 中文字体,解决中文不能显示问题
     */
    private BaseFont bfChinese;
    /**
     * 构建中文字体对象
     */
    private Font font;
    /**
     * 预设模板
     */
    private PdfTemplate totalPage;
    /**
     * Supplies the head row of the data set and the file name appended to the company name in the
     * title.
     */
    private PrintTemplate template;

    public HeaderFooterAP(PrintTemplate template) throws DocumentException, IOException {
        this.template = template;
        // This is an iText Asian font name with a horizontal Unicode encoding, and false leaves
        // the font unembedded.
        bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        font = new Font(bfChinese, 8, Font.NORMAL);// 生成一个8号字体的font对象
    }

    public void onOpenDocument(PdfWriter writer, Document document) {
        // 添加一个模版.
        PdfContentByte cb = writer.getDirectContent();
        // 30 by 16 points, sized for the total-page text written in onCloseDocument.
        totalPage = cb.createTemplate(30, 16);
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font fontChinese10 = new Font(bfChinese, 10, Font.NORMAL);
            Font fontChinese8 = new Font(bfChinese, 8, Font.NORMAL);
            Font fontChinese8_1 = new Font(bfChinese, 8, Font.NORMAL);
            Font fontChinese18 = new Font(bfChinese, 16, Font.NORMAL);
            DataRow head = template.dataSet().head();
            PdfPTable table = new PdfPTable(3);
            table.getDefaultCell().setMinimumHeight(5f);
            // A4 is 595 points wide, so the table is 523 points. The 24:10:2 weights give columns
            // of about 349, 145 and 29 points.
            table.setTotalWidth(PageSize.A4.getWidth() - 72f);
            table.setWidths(new int[]{24, 10, 2});

            // Row 0 is a code line spanning all three columns, aligned right.
            PdfPCell pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setPhrase(new Paragraph("AP11-A4 " + MyConfig.product().pdfSysName() + " 000-00000000", fontChinese8_1));
            pdfPCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            pdfPCell.setColspan(3);
            table.addCell(pdfPCell);

            // Row 1 holds the title, the current page number and the total-page image, one cell
            // each.
            pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setPadding(1f);
            pdfPCell.setVerticalAlignment(Element.ALIGN_TOP);
            pdfPCell.setPhrase(new Paragraph(head.getString("CorpName_") + template.getFileName(), fontChinese18));
            table.addCell(pdfPCell);

            pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setPadding(1f);
            pdfPCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            pdfPCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            pdfPCell.setPhrase(new Paragraph(String.format(Lang.as("第%s页  ,"),
                    writer.getPageNumber()), fontChinese8));
            pdfPCell.setUseAscender(true);
            // This later call replaces the ALIGN_BOTTOM set above, so the page number is centred
            // vertically beside the image.
            pdfPCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(pdfPCell);

            // The image wraps the shared template, whose text is only written in onCloseDocument.
            pdfPCell = new PdfPCell(Image.getInstance(totalPage));
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setPadding(1f);
            pdfPCell.setRight(0f);
            pdfPCell.setUseAscender(true);
            pdfPCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(pdfPCell);

            // Rows 2 and 3 are blank spacer rows holding a single space in 10-point text.
            pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setColspan(3);
            pdfPCell.setPadding(1f);
            pdfPCell.setPhrase(new Paragraph(" ", fontChinese10));
            table.addCell(pdfPCell);

            pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setColspan(3);
            pdfPCell.setPadding(1f);
            pdfPCell.setPhrase(new Paragraph(" ", fontChinese10));
            table.addCell(pdfPCell);

            pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setColspan(3);
            pdfPCell.setPadding(1f);
            // Rows 4 and 5 hold the supplier code and short name, then the range from Date_From to
            // Date_To.
            String str = String.format(Lang.as("供应商名称：%s- %s"), head
                    .getString("SupCode_"), head.getString("ShortName_"));
            pdfPCell.setPhrase(new Paragraph(str, fontChinese10));
            table.addCell(pdfPCell);

            pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setColspan(3);
            pdfPCell.setPadding(1f);
            str = String.format(Lang.as("起止日期：%s 至 %s"), head.getFastDate("Date_From"), head
                    .getFastDate("Date_To"));
            pdfPCell.setPhrase(new Paragraph(str, fontChinese10));
            table.addCell(pdfPCell);

            // Writes rows 0 to 5, which is all six, with the top-left corner 36 points from the
            // left and 20 points below the A4 top edge (842 - 20 = 822).
            table.writeSelectedRows(0, 6, 36, PageSize.A4.getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
        // 关闭documents的时候，将总页数显示出来。
        String str = String.format(Lang.as("总%s页"), writer.getPageNumber());
        ColumnText.showTextAligned(totalPage,
                Element.ALIGN_LEFT, new Paragraph(str, font), 2, 4.5f, 0);
    }
}
