package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIUrl;
import site.diteng.common.admin.other.TBType;

/**
 * A document number, linked to the page of the document (by the type in its first two letters).
 */
public class TBLinkField extends StringField {

    public TBLinkField(UIComponent owner, String name, String field) {
        this(owner, name, field, null);
    }

    /** itField: the field of the line number, passed on as "it". */
    public TBLinkField(UIComponent owner, String name, String field, String itField) {
        super(owner, name, field, 5);
        setReadonly(true);
        createUrl((record, url) -> {
            String site = getUrl(record, field);
            if (!Utils.isEmpty(site)) {
                url.setSite(site);
                if (itField != null)
                    url.putParam("it", record.getString(itField));
            }
        });
    }

    /** The page of the document whose number is in the field, or "" when its type has none. */
    public static String getUrl(DataRow record, String field) {
        String tbNo = record.getString(field);
        if (tbNo.length() < 2)
            return "";
        String site = TBType.of(tbNo.substring(0, 2)).detailUrl();
        if (Utils.isEmpty(site))
            return "";
        return new UrlRecord().setSite(site).putParam("tbNo", tbNo).getUrl();
    }

    /** Points the link at the page of documents of the type. */
    public static UIUrl buildUrl(UIUrl url, TBType tb) {
        return url.setSite(tb.detailUrl() == null ? "" : tb.detailUrl());
    }
}
