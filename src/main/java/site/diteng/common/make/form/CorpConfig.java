package site.diteng.common.make.form;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * Settings of the corp that shape documents and reports (corp options, off unless set).
 */
public class CorpConfig {

    /** Show product images in lists and reports. */
    public static boolean showPartImage(IHandle handle) {
        return OptionStore.isTrue(OptionStore.getCorp(handle, "ShowPartImage", "0"));
    }

    /** Check that document dates lie in the open accounting period. */
    public static boolean validityDate(IHandle handle) {
        return OptionStore.isTrue(OptionStore.getCorp(handle, "ValidityDate", "0"));
    }
}
