package cn.cerc.mis.print;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEvent;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.Column;

/**
 * A PDF layout: page size in millimetres (A4 when unset), margins in points, a data set and columns.
 * {@link #output(Document, PdfWriter)} writes the body; by default a table of the columns with one row per
 * record.
 */
public class PrintTemplate {
    protected DataSet dataSet;
    private String fileName = "report";
    private List<Column> columns = new ArrayList<>();
    private float marginTop = 36;
    private float marginBottom = 36;
    private float marginLeft = 36;
    private float marginRight = 36;
    private float pageWidth;
    private float pageHeight;
    private PdfPageEvent headerFooter;
    private boolean card;

    public PrintTemplate() {
        super();
    }

    public DataSet dataSet() {
        if (dataSet == null)
            dataSet = new DataSet();
        return dataSet;
    }

    public PrintTemplate setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public PrintTemplate setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public PrintTemplate setColumns(List<Column> columns) {
        this.columns = columns;
        return this;
    }

    public PrintTemplate addColumn(Column column) {
        columns.add(column);
        return this;
    }

    /** Each record as a card of the columns with their captions, rather than a row of a table. */
    public boolean isCard() {
        return card;
    }

    public PrintTemplate setCard(boolean card) {
        this.card = card;
        return this;
    }

    public float getMarginTop() {
        return marginTop;
    }

    public PrintTemplate setMarginTop(float marginTop) {
        this.marginTop = marginTop;
        return this;
    }

    public float getMarginBottom() {
        return marginBottom;
    }

    public PrintTemplate setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
        return this;
    }

    public float getMarginLeft() {
        return marginLeft;
    }

    public PrintTemplate setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
        return this;
    }

    public float getMarginRight() {
        return marginRight;
    }

    public PrintTemplate setMarginRight(float marginRight) {
        this.marginRight = marginRight;
        return this;
    }

    /** Page width in millimetres (0: A4). */
    public float getPageWidth() {
        return pageWidth;
    }

    public PrintTemplate setPageWidth(float pageWidth) {
        this.pageWidth = pageWidth;
        return this;
    }

    public float getPageHeight() {
        return pageHeight;
    }

    public PrintTemplate setPageHeight(float pageHeight) {
        this.pageHeight = pageHeight;
        return this;
    }

    public PdfPageEvent getHeaderFooter() {
        return headerFooter;
    }

    public PrintTemplate setHeaderFooter(PdfPageEvent headerFooter) {
        this.headerFooter = headerFooter;
        return this;
    }

    public Rectangle getPageSize() {
        if (pageWidth > 0 && pageHeight > 0)
            return new Rectangle(pageWidth * 72f / 25.4f, pageHeight * 72f / 25.4f);
        return PageSize.A4;
    }

    /** Writes the whole PDF to the stream. */
    public void write(OutputStream out) throws DocumentException, IOException {
        Document document = new Document(getPageSize(), marginLeft, marginRight, marginTop, marginBottom);
        PdfWriter writer = PdfWriter.getInstance(document, out);
        if (headerFooter != null)
            writer.setPageEvent(headerFooter);
        document.open();
        document.addTitle(fileName);
        output(document, writer);
        writer.setPageEmpty(false);
        document.close();
    }

    /** The body: a table with a caption row of the columns, then one row per record. */
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        if (columns.isEmpty())
            return;
        Font font = new Font(chineseFont(), 10, Font.NORMAL);
        PdfPTable table = new PdfPTable(columns.size());
        table.setWidthPercentage(100);
        float[] widths = new float[columns.size()];
        for (int i = 0; i < columns.size(); i++)
            widths[i] = Math.max(columns.get(i).getWidth(), 1);
        table.setWidths(widths);
        table.setHeaderRows(1);
        for (Column column : columns) {
            PdfPCell cell = new PdfPCell(new Paragraph(column.getName(), font));
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setMinimumHeight(20);
            table.addCell(cell);
        }
        DataSet ds = dataSet();
        ds.first();
        while (ds.fetch()) {
            for (Column column : columns) {
                column.setRecord(ds.current());
                PdfPCell cell = new PdfPCell(new Paragraph(String.valueOf(column.getValue()), font));
                cell.setHorizontalAlignment(align(column.getAlign()));
                table.addCell(cell);
            }
        }
        document.add(table);
    }

    public static BaseFont chineseFont() throws DocumentException, IOException {
        return BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
    }

    protected static int align(String align) {
        if ("left".equalsIgnoreCase(align))
            return Element.ALIGN_LEFT;
        if ("right".equalsIgnoreCase(align))
            return Element.ALIGN_RIGHT;
        return Element.ALIGN_CENTER;
    }

}
