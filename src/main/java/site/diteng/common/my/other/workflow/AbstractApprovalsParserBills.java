package site.diteng.common.my.other.workflow;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.ApplicationContext;

import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

/**
 * How the sign-off page shows a document of one type to its approver, one bean a type
 * (ApprovalsParser + TB): the head fields, the line columns, and the toolbar (totals).
 */
public abstract class AbstractApprovalsParserBills {
    public static final String BeanPrefix = "ApprovalsParser";

    /** Read-only head fields of the document. */
    public abstract void initHeadColumns(UIFormHorizontal form);

    /** Columns of the document's lines. */
    public abstract void initBodyColumns(DataGrid grid, IForm form);

    /** Toolbar of the page, with the totals of the lines. */
    public void initToolBar(UIToolbar toolbar, DataSet dataSet) {
    }

    /**
     * The view of a document type, or null when the type has none.
     */
    public static AbstractApprovalsParserBills getBean(String tb) {
        ApplicationContext context = SpringBean.context();
        if (Utils.isEmpty(tb) || context == null || !context.containsBean(BeanPrefix + tb))
            return null;
        return context.getBean(BeanPrefix + tb, AbstractApprovalsParserBills.class);
    }
}
