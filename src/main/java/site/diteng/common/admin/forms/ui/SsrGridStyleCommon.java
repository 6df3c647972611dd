package site.diteng.common.admin.forms.ui;

import java.util.function.Function;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.ssr.grid.GridStringField;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.my.forms.ui.style.DescSpec;

/**
 * Grid columns of the product: custom HTML, products and documents.
 */
public class SsrGridStyleCommon {

    /** A column of the HTML given for each row. */
    public GridStringField getCustomString(String title, String field, Supplier<String> html, int width) {
        return new GridStringField(title, field, width).html(html);
    }

    /** The same, aligned (left, center, right). */
    public GridStringField getCustomString(String title, String field, Supplier<String> html, int width, String align) {
        return getCustomString(title, field, html, width).option("align", align);
    }

    /** The product's description and specification; field is its code. */
    public GridStringField getDescSpecField(DataSet dataSet, String title, String field) {
        return getDescSpecField(dataSet, title, field, field);
    }

    /** The product of field (a text of it) and codeField (its code). */
    public GridStringField getDescSpecField(DataSet dataSet, String title, String field, String codeField) {
        return new RowColumn(title, field, 10, new DescSpec(field, codeField)::html);
    }

    /** The document number with its status icon, linked to the URL given for each row. */
    public GridStringField getTBNo(DataSet dataSet, String title, String field, String statusField, int width,
            Supplier<String> url) {
        return new RowColumn(title, field, width, row -> SsrTemplateUtils.tbNoWithStatus(row, field, statusField, url.get()));
    }

    public GridStringField getTBNoNew(DataSet dataSet, String title, String field, String statusField, int width,
            Supplier<String> url) {
        return getTBNo(dataSet, title, field, statusField, width, url);
    }

    /** The same, the link given as a URL record. */
    public GridStringField getTBNoQueque(DataSet dataSet, String title, String field, String statusField, int width,
            Supplier<UrlRecord> url) {
        return getTBNo(dataSet, title, field, statusField, width, () -> url.get().getUrl());
    }

    /**
     * A column whose HTML is made from the row drawn.
     */
    private static class RowColumn extends GridStringField {
        private final Function<DataRow, String> builder;

        RowColumn(String title, String field, int width, Function<DataRow, String> builder) {
            super(title, field, width);
            this.builder = builder;
        }

        @Override
        public String getHtml(DataRow row, int recNo) {
            return builder.apply(row);
        }
    }
}
