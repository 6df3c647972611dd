package cn.cerc.ui.ssr.grid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.MutiPage;
import cn.cerc.ui.ssr.core.SsrBlock;

/**
 * A table of a DataSet's rows made of column blocks (header plus one cell per row); the cursor of the
 * DataSet stands on the row being drawn, so callbacks read it. Without any block, every field of the
 * DataSet is a column. Rows are split into pages.
 */
public class VuiGrid extends UIComponent {
    private static final Pattern CELL = Pattern.compile("<t([hd])\\s+data-title=\"([^\"]*)\"[^>]*>(.*?)</t\\1>",
            Pattern.DOTALL);
    private DataSet dataSet;
    private final List<SsrBlock> blocks = new ArrayList<>();
    private final SsrGridStyleDefault style = new SsrGridStyleDefault();
    private final Map<String, Consumer<SsrBlock>> bodyEvents = new LinkedHashMap<>();
    private String templateId;
    private boolean strict = true;
    private MutiPage pages = new MutiPage();
    private DataSet defaultOptions;
    private int optionsBlockCount;
    private IForm form;

    public VuiGrid(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("vuiGrid");
    }

    /**
     * A grid whose layout is the template of that class and id (see {@link SsrBlock#SsrBlock(Class, String)}):
     * each {@code <td data-title="X">...</td>} of it is the cell of column X (a template block titled X), each
     * {@code <th data-title="X">...</th>} the head of column X (titled head.X, filled from the data's head);
     * a column without one is headed by its title.
     */
    public VuiGrid(UIComponent owner, Class<?> clazz, String id) {
        this(owner);
        this.templateId = clazz.getSimpleName() + "_" + id;
        SsrBlock template = new SsrBlock(clazz, id);
        if (template.hasTemplate()) {
            Matcher cell = CELL.matcher(template.template());
            while (cell.find()) {
                String title = ("h".equals(cell.group(1)) ? "head." : "") + cell.group(2);
                blocks.add(new SsrBlock(cell.group(3).trim()).title(title));
            }
        }
    }

    public SsrBlock addBlock(SsrBlock block) {
        blocks.add(block);
        return block;
    }

    public List<SsrBlock> template() {
        return blocks;
    }

    public Optional<SsrBlock> getBlock(String title) {
        return blocks.stream().filter(item -> title.equals(item.title())).findFirst();
    }

    /** Runs before each body cell of the column with that title is written. */
    public VuiGrid onGetBodyHtml(String title, Consumer<SsrBlock> event) {
        bodyEvents.put(title, event);
        return this;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public VuiGrid dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public String templateId() {
        return templateId;
    }

    /** The key of the user's saved layout; without one, the default layout (the blocks as added) applies. */
    public VuiGrid templateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public VuiGrid strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public boolean strict() {
        return strict;
    }

    @SuppressWarnings("unchecked")
    public <T extends SsrGridStyleDefault> T defaultStyle() {
        return (T) style;
    }

    public VuiGrid setPage(MutiPage pages) {
        if (pages != null)
            this.pages = pages;
        return this;
    }

    public MutiPage getPages() {
        return pages;
    }

    /** Takes the form the layout is drawn for; no saved layout is kept, so the default layout applies. */
    public VuiGrid loadConfig(IForm form) {
        this.form = form;
        if (getOrigin() == null)
            setOrigin(form);
        return this;
    }

    public IForm getForm() {
        return form;
    }

    /**
     * The columns of the default layout, one row each (column_name_, field_code_, width_, display_); deleting
     * a row leaves that column out.
     */
    public DataSet getDefaultOptions() {
        if (defaultOptions == null) {
            defaultOptions = new DataSet();
            for (SsrBlock block : blocks) {
                defaultOptions.append();
                defaultOptions.setValue("column_name_", block.title());
                defaultOptions.setValue("field_code_", block.field());
                defaultOptions.setValue("width_", block.width());
                defaultOptions.setValue("display_", block.display());
            }
            optionsBlockCount = blocks.size();
        }
        return defaultOptions;
    }

    @Override
    public VuiGrid setId(String id) {
        super.setId(id);
        return this;
    }

    private List<SsrBlock> columns() {
        List<SsrBlock> result = new ArrayList<>();
        Set<String> kept = null;
        if (defaultOptions != null) {
            kept = new HashSet<>();
            for (DataRow row : defaultOptions.records())
                kept.add(row.getString("column_name_"));
        }
        for (int i = 0; i < blocks.size(); i++) {
            SsrBlock block = blocks.get(i);
            if (block.isHidden() || block.kind() == SsrBlock.Kind.TEMPLATE
                    && (block.title().isEmpty() || block.title().startsWith("head.")))
                continue;
            if (kept != null && i < optionsBlockCount && !kept.contains(block.title()))
                continue;
            result.add(block);
        }
        if (result.isEmpty() && dataSet != null) {
            for (String field : dataSet.fields().names())
                result.add(style.getString(field, field, 4));
        }
        return result;
    }

    @Override
    public void outputChildren(HtmlWriter html) {
        if (dataSet == null) {
            super.outputChildren(html);
            return;
        }
        List<SsrBlock> columns = columns();
        pages.readRequest(this);
        pages.setRecordCount(dataSet.size());
        html.print("<table class=\"dbgrid\"><tr>");
        for (SsrBlock block : columns) {
            Optional<SsrBlock> head = getBlock("head." + block.title());
            if (head.isPresent())
                html.print("<th>" + head.get().render(dataSet.head()) + "</th>");
            else
                block.outputHead(html);
        }
        html.print("</tr>");
        int saveRecNo = dataSet.recNo();
        try {
            for (int recNo = pages.getBegin(); recNo <= pages.getEnd(); recNo++) {
                dataSet.setRecNo(recNo);
                if (dataSet.eof())
                    break;
                DataRow row = dataSet.current();
                html.print("<tr id=\"tr" + recNo + "\">");
                for (SsrBlock block : columns) {
                    Consumer<SsrBlock> event = bodyEvents.get(block.title());
                    if (event != null)
                        event.accept(block);
                    block.outputCell(html, row, recNo);
                }
                html.print("</tr>");
            }
        } finally {
            if (saveRecNo > 0 && saveRecNo <= dataSet.size())
                dataSet.setRecNo(saveRecNo);
        }
        html.print("</table>");
        pages.output(html);
        super.outputChildren(html);
    }
}
