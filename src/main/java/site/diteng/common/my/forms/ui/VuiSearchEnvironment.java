package site.diteng.common.my.forms.ui;

import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;

/**
 * The page of a form laid out by the page designer: the form's title and help; its search blocks
 * and result grid come from the saved layout of the form, the class resource {@code <Form>_execute.xml}
 * beside the form: {@code <layout service="Svr.method">} with {@code <search field= title=/>} (the
 * values posted to the service as its head) and {@code <column field= title= width= type="number"/>}
 * (the grid of the service's answer).
 */
public class VuiSearchEnvironment {
    private final CustomForm form;

    public VuiSearchEnvironment(CustomForm form) {
        this.form = form;
    }

    public IPage getPage() {
        UICustomPage page = new UICustomPage(form);
        page.getHeader().setPageTitle(form.getName());
        new UISheetHelp(page.getToolBar()).addLine(Lang.as("此页面的查询条件与显示栏位由页面设计器配置"));
        Element layout = layout();
        if (layout != null) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(),
                    form.getClass().getSimpleName())) {
                UIFormHorizontal search = page.createSearch(buff);
                for (Element item : layout.elements("search"))
                    new StringField(search, item.attributeValue("title"), item.attributeValue("field"));
                new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
                search.readAll();
                ServiceSign svr = new ServiceSign(layout.attributeValue("service")).callLocal(form, search.current());
                if (svr.isFail())
                    return page.setMessage(svr.message());
                DataGrid grid = page.createGrid(page.getContent(), svr.dataOut());
                for (Element item : layout.elements("column")) {
                    int width = Integer.parseInt(item.attributeValue("width", "4"));
                    if ("number".equals(item.attributeValue("type")))
                        new DoubleField(grid, item.attributeValue("title"), item.attributeValue("field"), width);
                    else
                        new StringField(grid, item.attributeValue("title"), item.attributeValue("field"), width);
                }
            }
        }
        if (page.getContent().getComponents().isEmpty())
            page.setMessage(Lang.as("此页面尚未配置"));
        return page;
    }

    /** The saved layout of the form, or null. */
    private Element layout() {
        Class<?> clazz = form.getClass();
        try (InputStream in = clazz.getResourceAsStream(clazz.getSimpleName() + "_execute.xml")) {
            if (in == null)
                return null;
            Document doc = new SAXReader().read(in);
            return doc.getRootElement();
        } catch (IOException | DocumentException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
