/*
 * Renders a read-only text column whose cell is a status icon followed by the field's own text.
 * getText reads an int from statusField of the row, wraps it in a TBStatus, and uses that object's
 * image path, name and title as the img tag's src, alt and title before the field's text. TBStatus
 * maps the int to a TBStatusEnum constant by ordinal, falls back to a localized unknown text
 * outside that range, and builds its title from the name plus any sign-off details given through
 * its chained setters.
 */
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;
import site.diteng.common.admin.entity.TBStatusEnum;

/**
 * A document number with the status of the document (an ordinal of TBStatusEnum in statusField) as
 * an icon before it.
 */
public class TBNoFieldNew extends StringField {
    private final String statusField;

    public TBNoFieldNew(UIComponent owner, String name, String field, String statusField) {
        super(owner, name, field, 6);
        this.statusField = statusField;
        setReadonly(true);
    }

    @Override
    public String getText(DataRow record) {
        // No setters are called on this TBStatus, so its title is just its name; a status of 2
        // gives src images/tb_status_2.svg.
        TBStatus status = new TBStatus(record.getInt(statusField));
        return String.format("<img src=\"%s\" alt=\"%s\" title=\"%s\" class=\"tb-status\">%s", status.getImage(),
                status.getName(), status.getTitle(), super.getText(record));
    }

    /**
     * The status of a document, with the sign-off details shown in its title.
     */
    public static class TBStatus {
        private final int status;
        private String flowUser;
        private String flowList;
        private String description;
        private String reply;

        public TBStatus(int status) {
            this.status = status;
        }

        public String getName() {
            TBStatusEnum[] items = TBStatusEnum.values();
            // The index is bounds-checked against the enum's values, so a negative status or one
            // past the last constant gives the localized unknown text instead of throwing.
            return status >= 0 && status < items.length ? items[status].name() : Lang.as("未知");
        }

        public String getImage() {
            // The number is used as is, with no range check like getName's, so a status of -1
            // gives images/tb_status_-1.svg.
            return String.format("images/tb_status_%d.svg", status);
        }

        /** The name, then who signs next, the sign-off list, the note and the reply, when given. */
        public String getTitle() {
            // Each extra part is appended only when non-empty, each after one space; a name N with
            // flowUser "u1" and nothing else gives "N 签核人：u1".
            StringBuilder sb = new StringBuilder(getName());
            if (!Utils.isEmpty(flowUser))
                sb.append(" ").append(Lang.as("签核人：")).append(flowUser);
            if (!Utils.isEmpty(flowList))
                sb.append(" ").append(flowList);
            if (!Utils.isEmpty(description))
                sb.append(" ").append(description);
            if (!Utils.isEmpty(reply))
                sb.append(" ").append(reply);
            return sb.toString();
        }

        public TBStatus setFlowUser(String flowUser) {
            // Each setter returns this, so details can be chained onto the constructor before
            // getTitle is called.
            this.flowUser = flowUser;
            return this;
        }

        public TBStatus setFlowList(String flowList) {
            this.flowList = flowList;
            return this;
        }

        public TBStatus setDescription(String description) {
            this.description = description;
            return this;
        }

        public TBStatus setReply(String reply) {
            this.reply = reply;
            return this;
        }
    }
}
