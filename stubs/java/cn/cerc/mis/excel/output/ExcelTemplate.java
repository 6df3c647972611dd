package cn.cerc.mis.excel.output;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataSet;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * An Excel sheet: a caption row of the columns' names, then one row per record of the data set.
 */
public class ExcelTemplate {
    private String fileName = "export";
    private List<Column> columns = new ArrayList<>();
    private DataSet dataSet;

    public String getFileName() {
        return fileName;
    }

    public ExcelTemplate setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public ExcelTemplate setColumns(List<Column> columns) {
        this.columns = columns;
        return this;
    }

    public ExcelTemplate addColumn(Column column) {
        columns.add(column);
        return this;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public ExcelTemplate setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    /** Writes the sheet (.xls) to the stream. */
    public void output(OutputStream out) throws java.io.IOException, WriteException {
        WritableWorkbook workbook = Workbook.createWorkbook(out);
        WritableSheet sheet = workbook.createSheet(fileName, 0);
        WritableCellFormat caption = new WritableCellFormat();
        caption.setAlignment(Alignment.CENTRE);
        for (int col = 0; col < columns.size(); col++) {
            Column column = columns.get(col);
            sheet.addCell(new Label(col, 0, column.getName(), caption));
            if (column.getWidth() > 0)
                sheet.setColumnView(col, Math.max(column.getWidth() * 2, 8));
        }
        if (dataSet != null) {
            int row = 1;
            dataSet.first();
            while (dataSet.fetch()) {
                for (int col = 0; col < columns.size(); col++) {
                    Column column = columns.get(col);
                    column.setRecord(dataSet.current());
                    if (column instanceof NumberColumn number && !"".equals(column.getValue()))
                        sheet.addCell(new jxl.write.Number(col, row, number.getNumber()));
                    else
                        sheet.addCell(new Label(col, row, String.valueOf(column.getValue())));
                }
                row++;
            }
        }
        workbook.write();
        workbook.close();
    }

}
