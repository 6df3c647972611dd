package site.diteng.common.my.forms.ui.page;

import java.util.function.Consumer;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.core.UIComponent;

/**
 * A page of the product: content with its script and style files and script code.
 */
public interface UIPage extends IPage {

    UIComponent getContent();

    void addCssFile(String file);

    void addScriptFile(String file);

    void addScriptCode(Consumer<HtmlWriter> code);
}
