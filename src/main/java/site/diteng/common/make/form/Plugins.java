package site.diteng.common.make.form;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;

/**
 * Lets plugins of the corp add to a form's toolbar: links, exports, prints and totals, for the form's
 * function (e.g. "execute").
 */
public class Plugins {

    /** A plugin adding links to the toolbar of a form's function. */
    public interface AttachMenu extends Plugin {
        void attachMenu(IForm form, UISheetUrl section, String funcCode);
    }

    /** A plugin adding export links for a function's search result. */
    public interface AttachExport extends Plugin {
        void attachExport(IForm form, UISheetExportUrl section, ServiceSign svr, String funcCode);
    }

    /** A plugin adding print links for a function's search result. */
    public interface AttachPrint extends Plugin {
        void attachPrint(IForm form, UISheetUrl section, ServiceSign svr, String funcCode);
    }

    /** A plugin adding totals of a function's data. */
    public interface AttachDataTotal extends Plugin {
        void attachDataTotal(IForm form, UISheetLine section, DataSet dataSet, String funcCode);
    }

    public static void attachMenu(IForm form, UISheetUrl section, String funcCode) {
        PluginFactory.getPlugins(form, AttachMenu.class).forEach(item -> item.attachMenu(form, section, funcCode));
    }

    public static void attachExport(IForm form, UISheetExportUrl section, ServiceSign svr, String funcCode) {
        PluginFactory.getPlugins(form, AttachExport.class)
                .forEach(item -> item.attachExport(form, section, svr, funcCode));
    }

    public static void attachPrint(IForm form, UISheetUrl section, ServiceSign svr, String funcCode) {
        PluginFactory.getPlugins(form, AttachPrint.class)
                .forEach(item -> item.attachPrint(form, section, svr, funcCode));
    }

    public static void attachDataTotal(IForm form, UISheetLine section, DataSet dataSet, String funcCode) {
        PluginFactory.getPlugins(form, AttachDataTotal.class)
                .forEach(item -> item.attachDataTotal(form, section, dataSet, funcCode));
    }
}
