/*
 * Prints one label per record of its data set: the record's Name_ as a line of text, followed by a
 * Code 39 image of Code_. Both are added to the document flow. The constructor's page size and
 * margins shape each label, and fontSize and barHeight can be changed through the setters before
 * output is called.
 */
package com.sytenix.pa.report;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode39;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

public class WareBarcodeTemplate extends PrintTemplate {
	/**
	 * The text size for Name_ and the bar height for the barcode, both read on each call to
	 * output.
	 */
	private float fontSize, barHeight;

	public WareBarcodeTemplate() {
	    // 纸张的宽和高
		setPageWidth(60);
		setPageHeight(40);
		setMarginTop(12);
		setMarginBottom(0);
		setMarginLeft(20);
		setMarginRight(10);
		setFileName(Lang.as("条码打印"));
		fontSize = 12f;
		barHeight = 48f;
	}

	public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
		PdfContentByte cb = writer.getDirectContent();
		// STSong-Light with UniGB-UCS2-H is an iText CJK font, so Chinese names render; the false
		// flag leaves it unembedded.
		BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
		Font f10 = new Font(bfChinese, fontSize, Font.NORMAL);
		DataSet dataSet = dataSet();
		dataSet.first();
		while (dataSet.fetch()) {
			// 条码品名
			Paragraph paragraph = new Paragraph(dataSet.getString("Name_"), f10);
			paragraph.setAlignment(Element.ALIGN_LEFT);
			document.add(paragraph);
			// 条码编号
			Barcode39 code39 = new Barcode39();
			code39.setBarHeight(this.barHeight);
			String code = dataSet.getString("Code_");
			code39.setCode(code);
			code39.setX(0.68f); // 粗细
			code39.setTextAlignment(Element.ALIGN_LEFT); // 文本居左
			// Null bar and text colours mean the defaults are used.
			document.add(code39.createImageWithBarcode(cb, null, null));
		}
	}

	public float getBarHeight() {
		return barHeight;
	}

	public void setBarHeight(float barHeight) {
		this.barHeight = barHeight;
	}

	public float getFontSize() {
		return fontSize;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}
}
