/*
 * Renders each DataSet in the list onto its own PDF page as a grid of the inherited columns: a
 * repeated header row, one row per record, an "other" row spanning the width, then a borderless
 * footer of sign-off labels, print user and print date. Each pass makes the current DataSet the
 * template's dataSet, so the head values FootRemark_ and PrintUser_ are read per document. output
 * reads the list given to setList, and a non-empty type adds the foot remark line to the footer.
 */
package com.sytenix.ar.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.util.List;

import site.diteng.common.my.forms.ui.config.FontConfig;

public class TranARTemplate extends PrintTemplate {

	private List<DataSet> list;
	private String type;

	public TranARTemplate() {
		super();
		this.setMarginTop(110.0f);
		this.setMarginLeft(10);
		this.setMarginRight(10);
	}

	@Override
	public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
		// 遍历输出
		for (int i = 0; i < this.getList().size(); i++) {
			// 设置当前文档
			this.setDataSet(this.getList().get(i));

			BaseFont bfChinese = BaseFont.createFont(FontConfig.Alibaba_PuHuiTi(), BaseFont.IDENTITY_H, false);
			Font f10 = new Font(bfChinese, 10, Font.NORMAL);

			document.addTitle(this.getFileName());
			// 获取表头数据
			DataRow head = dataSet.head();
			PdfPTable pdfTable = new PdfPTable(this.getColumns().size());
			// Ten widths, so getColumns() must hold exactly ten columns or setWidths rejects the
			// array.
			int width[] = { 22, 18, 22, 13, 13, 13, 13, 15, 22, 22 };
			pdfTable.setWidths(width);
			pdfTable.setWidthPercentage(100);
			pdfTable.setHorizontalAlignment(Element.ALIGN_LEFT);
			// The first row, the column names, repeats at the top of each page when the table
			// splits.
			pdfTable.setHeaderRows(1);

			// One cell object is reused for every header cell, with only its phrase reset before
			// each addCell.
			PdfPCell pdfTableHeaderCell = new PdfPCell();
			pdfTableHeaderCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			pdfTableHeaderCell.setMinimumHeight(20);
			for (Column column : this.getColumns()) {
				Paragraph item = new Paragraph(column.getName(), f10);
				pdfTableHeaderCell.setPhrase(item);
				pdfTableHeaderCell.setUseAscender(true);
				pdfTableHeaderCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				pdfTable.addCell(pdfTableHeaderCell);
			}

			// 表格cell设置
			PdfPCell pdfTableContentCell = new PdfPCell();
			pdfTableContentCell.setUseAscender(true);
			pdfTableContentCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			pdfTableContentCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			pdfTableContentCell.setMinimumHeight(20);

			// 表格内容
			dataSet.first();
			while (dataSet.fetch()) {
				DataRow record = dataSet.current();
				for (Column column : this.getColumns()) {
					column.setRecord(record);
					String value = column.getValue().toString();
					if (column instanceof NumberColumn) {
						// Numeric columns go through the #.#### pattern, so their value must be a
						// Double for this cast to hold.
						value = Utils.formatFloat("#.####", (Double) column.getValue());
					}
					pdfTableContentCell.setPhrase(new Paragraph(value, f10));
					// The shared cell keeps its last alignment, so the else branch must restore
					// centering after a product name cell.
					if (Lang.as("品名规格").equals(column.getName())) {
						pdfTableContentCell.setHorizontalAlignment(Element.ALIGN_LEFT);
					} else {
						pdfTableContentCell.setHorizontalAlignment(Element.ALIGN_CENTER);
					}
					pdfTable.addCell(pdfTableContentCell);
				}
			}
			// The closing row is a one-column label plus a blank cell spanning the rest, e.g. 1 +
			// 9 for ten columns, filling the full width.
			pdfTableContentCell.setPhrase(new Paragraph(Lang.as("其它："), f10));
			pdfTableContentCell.setColspan(1);
			pdfTableContentCell.setMinimumHeight(30);
			pdfTableContentCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			pdfTable.addCell(pdfTableContentCell);
			pdfTableContentCell.setPhrase(new Paragraph("", f10));
			// The 30 minimum height set above still applies to this blank cell.
			pdfTableContentCell.setColspan(this.getColumns().size() - 1);
			pdfTable.addCell(pdfTableContentCell);
			// 将表格添加到文档
			document.add(pdfTable);

			PdfPTable pdfTable2 = new PdfPTable(5);
			pdfTable2.setWidthPercentage(100);
			pdfTable2.setHorizontalAlignment(Element.ALIGN_LEFT);
			pdfTable2.setKeepTogether(true);
			PdfPCell pdfTableContentCell2 = new PdfPCell();
			pdfTableContentCell2.setHorizontalAlignment(Element.ALIGN_LEFT);
			pdfTableContentCell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
			pdfTableContentCell2.setBorder(-1);
			// The foot remark line appears only when a type has been set.
			if (!Utils.isEmpty(getType())) {
				pdfTableContentCell2.setPhrase(new Paragraph(head.getString("FootRemark_"), f10));
				pdfTableContentCell2.setColspan(this.getColumns().size());
				pdfTable2.addCell(pdfTableContentCell2);
			}

			// Two blank rows add spacing before the sign-off row.
			pdfTableContentCell2.setPhrase(new Paragraph(" ", f10));
			pdfTableContentCell2.setColspan(this.getColumns().size());
			pdfTable2.addCell(pdfTableContentCell2);
			pdfTableContentCell2.setPhrase(new Paragraph(" ", f10));
			pdfTableContentCell2.setColspan(this.getColumns().size());
			pdfTable2.addCell(pdfTableContentCell2);
			// Colspan goes back to 1 so the five labels below share one row of the five-column
			// table.
			pdfTableContentCell2.setColspan(1);
			pdfTableContentCell2.setPhrase(new Paragraph(Lang.as("复核："), f10));
			pdfTable2.addCell(pdfTableContentCell2);
			pdfTableContentCell2.setPhrase(new Paragraph(Lang.as("审核："), f10));
			pdfTable2.addCell(pdfTableContentCell2);
			pdfTableContentCell2.setPhrase(new Paragraph(Lang.as("财务："), f10));
			pdfTable2.addCell(pdfTableContentCell2);
			pdfTableContentCell2.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), f10));
			pdfTable2.addCell(pdfTableContentCell2);
			// The date is the moment of printing, not a value from the data.
			pdfTableContentCell2.setPhrase(new Paragraph(String.format(Lang.as("日期：%s"), new Datetime().getDate()), f10));
			pdfTable2.addCell(pdfTableContentCell2);

			document.add(pdfTable2);

			// 如果不是最后一张单，就新增下一个page
			if (i != this.getList().size() - 1) {
				document.newPage();
			}
		}
	}

	public List<DataSet> getList() {
		return list;
	}

	public TranARTemplate setList(List<DataSet> list) {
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
