package site.diteng.common.my.forms.ui.style;

import java.util.function.Supplier;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.block.BlockStringField;
import site.diteng.common.admin.utils.SsrTemplateUtils;

/**
 * Card slots of the product: custom HTML, products, documents and users.
 */
public class SsrChunkStyleCommon {

    /** A slot showing the HTML given for each row. */
    public BlockStringField getCustomString(String title, String field, Supplier<String> html) {
        return new BlockStringField(title, field).html(html);
    }

    public BlockStringField getCustomRowString(String title, String field, Supplier<String> html) {
        return getCustomString(title, field, html).row(true);
    }

    public BlockStringField getCustomHideTitle(String title, String field, Supplier<String> html) {
        return getCustomString(title, field, html).hideTitle(true);
    }

    /** A slot of the check box given (as HTML) for each row. */
    public BlockStringField getCustomCheckIt(Supplier<String> html) {
        return getCustomHideTitle("", "", html);
    }

    /** The description and specification of the product whose code is in field. */
    public DescSpecBlock getDescSpecField(DataSet dataSet, String field) {
        return new DescSpecBlock("", field, field);
    }

    /** The product of field (a text of it) and codeField (its code). */
    public DescSpecBlock getDescSpecField(DataSet dataSet, String title, String field, String codeField) {
        return new DescSpecBlock(title, field, codeField);
    }

    /** The document number of field, linked to the page of the document. */
    public SsrRowBlock getTBLinkField(String title, String field) {
        return new SsrRowBlock(title, field, row -> SsrTemplateUtils.getTBlinkField(row, field));
    }

    public SsrRowBlock getTBLinkField(String title, String field, String itField) {
        return new SsrRowBlock(title, field, row -> SsrTemplateUtils.getTBlinkField(row, field, itField));
    }

    /** The document number with its status icon, linked to the URL given for each row. */
    public SsrRowBlock getTBNo(DataSet dataSet, String title, String field, String statusField, Supplier<String> url) {
        return new SsrRowBlock(title, field, row -> SsrTemplateUtils.tbNoWithStatus(row, field, statusField, url.get()));
    }

    public SsrRowBlock getNewTBNo(DataSet dataSet, String title, String field, String statusField, Supplier<String> url) {
        return getTBNo(dataSet, title, field, statusField, url);
    }

    /** The user's name, with the code after it. */
    public SsrRowBlock getUserField(String title, String codeField, String nameField) {
        return new SsrRowBlock(title, codeField, row -> {
            String name = row.getString(nameField);
            String code = row.getString(codeField);
            return UIComponent.htmlEncode(Utils.isEmpty(name) ? code : String.format("%s(%s)", name, code));
        });
    }

    /**
     * A slot of the product's description and specification.
     */
    public static class DescSpecBlock extends SsrRowBlock {
        private final DescSpec descSpec;

        private DescSpecBlock(String title, String field, String codeField) {
            this(title, field, new DescSpec(field, codeField));
        }

        private DescSpecBlock(String title, String field, DescSpec descSpec) {
            super(title, field, descSpec::html);
            this.descSpec = descSpec;
        }

        public DescSpecBlock descField(String descField) {
            descSpec.setDescField(descField);
            return this;
        }

        public DescSpecBlock specField(String specField) {
            descSpec.setSpecField(specField);
            return this;
        }

        @Override
        public DescSpecBlock hideTitle() {
            super.hideTitle();
            return this;
        }

        @Override
        public DescSpecBlock row() {
            super.row();
            return this;
        }
    }
}
