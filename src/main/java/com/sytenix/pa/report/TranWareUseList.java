/*
 * Prints an asset requisition list: seven columns per item, a summary row with quantity and amount
 * totals, a signature foot, and a header drawn on every page. onEndPage writes the header at an
 * absolute position near the page top, and the 68-unit top margin keeps body rows below it. The
 * totals and the header read the template's data set, while the foot reads the DataSet passed to
 * it.
 */
package com.sytenix.pa.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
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

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranWareUseList extends AbstractTranReport {

	public TranWareUseList(HttpServletResponse resp) {
		super(resp);
		getTemplate().setFileName(Lang.as("资产领用清单"));
		// Leaves room for the header that onEndPage draws from 20 units below the page top; a
		// smaller margin lets table rows print under it.
		getTemplate().setMarginTop(68.0f);
	}

	@Override
	public void initColumns(PrintTemplate template) {
		// Column widths are 2, 3, 14, 3, 3, 3 and 3. outputTableSum relies on this count and
		// order: its label spans the first four columns, and its totals sit under Stock_ and
		// OriAmount_.
		template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
		template.addColumn(new StringColumn("UserName_", Lang.as("保管人"), 3));
		template.addColumn(new ComplexColumn(new String[] { "WareName_", "WareSpec_" }, Lang.as("资产名称"), 14).setAlign("left"));
		template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
		template.addColumn(new NumberColumn("Stock_", Lang.as("数量"), 3));
		template.addColumn(new NumberColumn("Price_", Lang.as("单价"), 3));
		template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
	}

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		PdfPCell cell = createDataCell();
		SumRecord sum = new SumRecord(getTemplate().dataSet());
		sum.addField(new String[] { "Stock_", "OriAmount_"});
		sum.run();
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
		// One cell object is reused, with its phrase, alignment and colspan changed before each
		// add. This gives label(4) + quantity(1) + blank(1) + amount(1) = 7 columns. The centre
		// alignment set for the quantity also applies to the blank cell.
		cell.setColspan(4);
		tableBody.addCell(cell);
		
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Stock_")), getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		
		// This blank cell sits under Price_, which is not totalled.
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
	}

	/**
	 * 设置制单，审核，打印等栏位
	 * 
	 * @param dataSet
	 */
	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		// Three borderless cells across the full width hold review, printer and preparer.
		// keepTogether keeps the row from splitting across pages.
		int columnCount = 3;
		PdfPTable table = new PdfPTable(columnCount);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.setKeepTogether(true);
		PdfPCell cell = new PdfPCell();
		cell.setHorizontalAlignment(Element.ALIGN_TOP);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBorder(Rectangle.UNDEFINED);
		cell.setPaddingTop(5f);
		// 取得 dataSet 的表头 DataRow
		DataRow head = dataSet.head();
		cell.setColspan(1);
		cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
		table.addCell(cell);
		// PrintName and AppName come from the head of the passed DataSet; the review slot has no
		// name filled in.
		cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintName")), getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppName")), getFont10()));
		table.addCell(cell);
		return table;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
			DataRow head = getTemplate().dataSet().head();
			// Four columns in a 19:15:13:2 ratio between the margins. The first row holds the form
			// line, the second the page number with the total-page image in the narrow last cell,
			// and the rest the title in 16-point type. writeSelectedRows places its top 20 units
			// below the page top.
			PdfPTable table = new PdfPTable(4);
			table.getDefaultCell().setMinimumHeight(5);
			table.setTotalWidth(document.getPageSize()
					.getWidth()
					- getTemplate().getMarginLeft()
					- getTemplate().getMarginRight() - 0);
			table.setWidths(new int[] { 19, 15, 13, 2 });
			PdfPCell cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph("ISO-AF01-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setColspan(4);
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setColspan(3);
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The current page number comes from the writer; the total follows in the next cell as
            // the image from getTotalPage.
            cell.setPhrase(new Paragraph(String.format(Lang.as("第%s页  ,"), writer.getPageNumber()), f8));
			table.addCell(cell);
			// 加总页指标
			cell = new PdfPCell(Image.getInstance(getTotalPage()));
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setRight(0);
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setColspan(4);
			cell.setRowspan(2);
			cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
			table.addCell(cell);
			//  (起始行, 结束行, X坐标，Y坐标，PdfContentByte)
			table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
					document.getPageSize().getHeight() - 20,
					writer.getDirectContent());
		} catch (Exception de) {
			// The method declares no checked exceptions, so failures are rethrown inside iText's
			// unchecked ExceptionConverter.
			throw new ExceptionConverter(de);
		}
	}

}
