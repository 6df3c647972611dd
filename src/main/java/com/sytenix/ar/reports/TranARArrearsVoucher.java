/*
 * Renders one or many arrears confirmation letters into a single PDF. setList supplies the
 * customers' data sets, and outputBody writes each one in turn, pointing the shared template at it
 * before the parent draws the history table. When no list was set, only the data set passed to
 * outputBody is printed.
 */
package com.sytenix.ar.reports;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import jakarta.servlet.http.HttpServletResponse;
import site.diteng.common.admin.report.AbstractTranReport;

/**
 * PDF of arrears vouchers (欠款确认函), one page a customer: the customer, the period, its
 * receivable history and the amount owed in figures and in words.
 */
public class TranARArrearsVoucher extends AbstractTranReport {
    /**
     * Starts empty, so a report without setList falls back to the single data set.
     */
    private List<DataSet> list = new ArrayList<>();

    public TranARArrearsVoucher(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("欠款确认函"));
    }

    public void setList(List<DataSet> list) {
        this.list = list;
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Columns are added only when the template has none, so columns set from outside are kept.
        if (template.getColumns().isEmpty()) {
            template.addColumn(new StringColumn("TBDate_", Lang.as("日期"), 15));
            template.addColumn(new StringColumn("TBNo_", Lang.as("单据编号"), 20));
            template.addColumn(new StringColumn("Amount1", Lang.as("应收增加"), 15));
            template.addColumn(new StringColumn("Amount2", Lang.as("应收减少"), 15));
            template.addColumn(new StringColumn("Amount3", Lang.as("应收余额"), 15));
        }
    }

    @Override
    public void outputBody(Document document, DataSet first) throws DocumentException, IOException {
        List<DataSet> items = list.isEmpty() ? List.of(first) : list;
        // Set after the first letter, so every later letter starts a new page and the first has no
        // blank page before it.
        boolean newPage = false;
        for (DataSet dataSet : items) {
            if (newPage)
                document.newPage();
            newPage = true;
            // The template must hold this customer's data before super.outputBody draws its lines.
            getTemplate().setDataSet(dataSet);
            DataRow head = dataSet.head();
            Paragraph title = new Paragraph(Lang.as("欠款确认函"), new Font(getChineseFont(), 16, Font.BOLD));
            title.setAlignment(Element.ALIGN_CENTER);
            document.add(title);
            Paragraph info = new Paragraph(String.format(Lang.as("客户：%s（%s）    联系人：%s    电话：%s    期间：%s ~ %s"),
                    head.getString("ShortName_"), head.getString("CusCode_"), head.getString("CorpName_"),
                    head.getString("Mobile_"), head.getString("Date_From"), head.getString("Date_To")), getFont10());
            info.setSpacingAfter(8);
            document.add(info);
            super.outputBody(document, dataSet);
            Paragraph total = new Paragraph(String.format(Lang.as("截止期末欠款金额：%s（大写：%s）"),
                    Utils.formatFloat("0.00", head.getDouble("Total")), head.getString("ChineseTotal")), getFont10());
            total.setSpacingBefore(8);
            document.add(total);
        }
    }
}
