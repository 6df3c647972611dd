package site.diteng.common.pdm.forms;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

/**
 * The columns of a page's grid that each user may show or hide (and mark for export and print), kept
 * per user and page in the table p_grid_column.
 */
public class GridColumnsManager {
    private static final String TABLE = "p_grid_column";
    private final IHandle handle;
    private final DataGrid grid;
    private final List<ColumnDefine> defines = new ArrayList<>();

    public GridColumnsManager(IHandle handle) {
        this(handle, null);
    }

    public GridColumnsManager(IHandle handle, DataGrid grid) {
        this.handle = handle;
        this.grid = grid;
    }

    public List<ColumnDefine> getDefines() {
        return defines;
    }

    private MysqlQuery open(String page) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", TABLE);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", handle.getUserCode()).eq("Page_", page).build();
        query.add("order by It_");
        query.open();
        return query;
    }

    /**
     * Loads the user's set-up of the page's optional columns (items); a column not set up yet is added
     * as shown. With apply, the hidden columns are hidden in the grid. Without items, the columns of
     * the grid's master line are taken.
     */
    public GridColumnsManager loadFromMongo(String page, List<AbstractField> items, boolean apply) {
        if (items == null)
            items = grid != null ? grid.getMasterLine().getFields() : List.of();
        MysqlQuery query = open(page);
        int it = query.size();
        for (AbstractField item : items) {
            if (item.getField() == null || item.getField().isEmpty())
                continue;
            if (!query.locate("Field_", item.getField())) {
                query.append();
                query.setValue("CorpNo_", handle.getCorpNo());
                query.setValue("UserCode_", handle.getUserCode());
                query.setValue("Page_", page);
                query.setValue("Field_", item.getField());
                query.setValue("Title_", item.getName());
                query.setValue("Width_", item.getWidth());
                query.setValue("It_", ++it);
                query.setValue("Visible_", true);
                query.setValue("Export_", true);
                query.setValue("Print_", true);
                query.post();
            }
            boolean visible = query.getBoolean("Visible_");
            if (apply && !visible && grid != null)
                item.setHidden(true);
        }
        readDefines(query);
        return this;
    }

    /** Loads the user's set-up of the page's columns, as saved. */
    public GridColumnsManager load(String page) {
        readDefines(open(page));
        return this;
    }

    private void readDefines(MysqlQuery query) {
        defines.clear();
        query.first();
        while (query.fetch()) {
            ColumnDefine define = new ColumnDefine(query.getString("Field_"), query.getString("Title_"),
                    query.getInt("Width_"));
            define.setVisible(query.getBoolean("Visible_"));
            define.setExportField(query.getBoolean("Export_"));
            define.setPrintField(query.getBoolean("Print_"));
            defines.add(define);
        }
    }

    /** Saves which columns of the page are shown, exported and printed. */
    public void save(String page, List<String> visible, List<String> export, List<String> print) {
        MysqlQuery query = open(page);
        query.first();
        while (query.fetch()) {
            String field = query.getString("Field_");
            query.edit();
            query.setValue("Visible_", visible.contains(field));
            if (export != null)
                query.setValue("Export_", export.contains(field));
            if (print != null)
                query.setValue("Print_", print.contains(field));
            query.post();
        }
        readDefines(query);
    }
}
