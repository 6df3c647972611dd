package site.diteng.common.admin.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.print.PrintTemplate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Base of the document PDFs (iText 5, font STSong-Light): the subclass names the line columns
 * (initColumns), draws the page head in onEndPage within the top margin, and may add a total row
 * (outputTableSum) and a foot (outputReportFoot). export writes the document's head and lines to
 * the response as a PDF; getTotalPage gives a placeholder filled with the page count when the
 * document closes.
 */
public abstract class AbstractTranReport extends PdfPageEventHelper {
    private final HttpServletResponse response;
    private final PrintTemplate template = new PrintTemplate();
    private final BaseFont chineseFont;
    private final Font font10;
    private final Font pageNumFont;
    private PdfTemplate totalPage;
    private boolean showBorder = true;
    private boolean showRemarkChild = false;
    private boolean columnsReady = false;

    public AbstractTranReport(HttpServletResponse response) {
        this.response = response;
        try {
            this.chineseFont = PrintTemplate.chineseFont();
        } catch (DocumentException | IOException e) {
            throw new ExceptionConverter(e);
        }
        this.font10 = new Font(chineseFont, 10, Font.NORMAL);
        this.pageNumFont = new Font(chineseFont, 8, Font.NORMAL);
    }

    /** The columns of the document's lines. */
    public abstract void initColumns(PrintTemplate template);

    /** A total row under the lines; none by default. */
    public void outputTableSum(PdfPTable tableBody) {
    }

    /** The part under the lines (signatures, remarks); none by default. */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    /**
     * The body: the line table with its total row, then the foot.
     */
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        PdfPTable table = createBodyTable(template.getColumns(), dataSet);
        outputTableSum(table);
        document.add(table);
        PdfPTable foot = outputReportFoot(dataSet);
        if (foot != null)
            document.add(foot);
    }

    /**
     * Writes the PDF of the document (head in dataSet.head(), lines in its records) to the response.
     */
    public void export(DataSet dataSet) throws DocumentException, IOException {
        template.setDataSet(dataSet);
        if (!columnsReady) {
            initColumns(template);
            columnsReady = true;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document(template.getPageSize(), template.getMarginLeft(),
                template.getMarginRight(), template.getMarginTop(), template.getMarginBottom());
        PdfWriter writer = PdfWriter.getInstance(document, out);
        writer.setPageEvent(this);
        document.open();
        document.addTitle(template.getFileName());
        outputBody(document, dataSet);
        writer.setPageEmpty(false);
        document.close();
        byte[] data = out.toByteArray();
        String name = URLEncoder.encode(template.getFileName() + ".pdf", StandardCharsets.UTF_8).replace("+", "%20");
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition", "inline; filename*=UTF-8''" + name);
        response.setContentLength(data.length);
        response.getOutputStream().write(data);
        response.getOutputStream().flush();
    }

    /**
     * A table of the columns: a caption row repeated on each page, one row a record, and under a
     * record its remark (Remark_) when the remark rows are on.
     */
    protected PdfPTable createBodyTable(List<Column> columns, DataSet dataSet) throws DocumentException {
        int count = Math.max(columns.size(), 1);
        PdfPTable table = new PdfPTable(count);
        table.setWidthPercentage(100);
        float[] widths = new float[count];
        for (int i = 0; i < count; i++)
            widths[i] = i < columns.size() ? Math.max(columns.get(i).getWidth(), 1) : 1;
        table.setWidths(widths);
        table.setHeaderRows(1);
        for (Column column : columns) {
            PdfPCell cell = createDataCell();
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(column.getName(), font10));
            table.addCell(cell);
        }
        if (columns.isEmpty()) {
            table.addCell(createDataCell());
            return table;
        }
        dataSet.first();
        while (dataSet.fetch()) {
            DataRow row = dataSet.current();
            for (Column column : columns) {
                column.setRecord(row);
                Object value = column.getValue();
                PdfPCell cell = createDataCell();
                cell.setHorizontalAlignment(align(column.getAlign()));
                cell.setPhrase(new Paragraph(value == null ? "" : String.valueOf(value), font10));
                table.addCell(cell);
            }
            if (showRemarkChild && row.exists("Remark_") && !Utils.isEmpty(row.getString("Remark_"))) {
                PdfPCell cell = createDataCell();
                cell.setColspan(columns.size());
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setPhrase(new Paragraph(String.format(Lang.as("备注：%s"), row.getString("Remark_")), font10));
                table.addCell(cell);
            }
        }
        return table;
    }

    /** A cell of the line table, with or without border. */
    protected PdfPCell createDataCell() {
        PdfPCell cell = new PdfPCell();
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setMinimumHeight(18);
        if (!showBorder)
            cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    @Override
    public void onOpenDocument(PdfWriter writer, Document document) {
        totalPage = writer.getDirectContent().createTemplate(30, 12);
    }

    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
        totalPage.beginText();
        totalPage.setFontAndSize(chineseFont, 8);
        totalPage.setTextMatrix(0, 2);
        totalPage.showText(String.format(Lang.as("共%s页"), writer.getPageNumber()));
        totalPage.endText();
    }

    /** Placeholder of the page count, for the page head (Image.getInstance). */
    protected PdfTemplate getTotalPage() {
        return totalPage;
    }

    public PrintTemplate getTemplate() {
        return template;
    }

    public BaseFont getChineseFont() {
        return chineseFont;
    }

    public Font getFont10() {
        return font10;
    }

    protected Font getPageNumFont() {
        return pageNumFont;
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }

    public void setShowRemarkChild(boolean showRemarkChild) {
        this.showRemarkChild = showRemarkChild;
    }

    private static int align(String align) {
        if ("left".equalsIgnoreCase(align))
            return Element.ALIGN_LEFT;
        if ("right".equalsIgnoreCase(align))
            return Element.ALIGN_RIGHT;
        return Element.ALIGN_CENTER;
    }
}
