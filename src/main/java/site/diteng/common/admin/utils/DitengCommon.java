/*
 * Static helpers: two company option checks read through OptionStore, a one-time sign-off notice
 * on a page, and a lookup of the member companies of a group.
 */
package site.diteng.common.admin.utils;

import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.services.CompanyGroupInfo;
import site.diteng.common.admin.services.options.OptionStore;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * 公共判断与页面辅助
 */
public class DitengCommon {

    /**
     * @return 帐套是否为设备运营帐套（帐套参数 QFDeviceOperator），未设置时为否
     */
    public static boolean isQFDeviceOperator(IHandle handle) {
        return OptionStore.isTrue(OptionStore.getCorp(handle, "QFDeviceOperator", "0"));
    }

    /**
     * @return 帐套是否为服务中心（帐套参数 ServiceCenter），未设置时为否
     */
    public static boolean isServiceCenter(IHandle handle) {
        return OptionStore.isTrue(OptionStore.getCorp(handle, "ServiceCenter", "0"));
    }

    /**
     * 签核完成后回到单据页面时（缓存中 work_flow_ 为 true）提示签核结果，并清除标记
     *
     * @return 加上提示的页面；没有签核结果要提示时为 null
     */
    public static UICustomPage workFlowAltert(UICustomPage page, MemoryBuffer buff) {
        // When the flag is missing or false the method returns null, so callers must check for
        // null before using the page.
        if (!buff.getBoolean("work_flow_"))
            return null;
        // The flag is cleared before the message is set, so the notice shows only once. The next
        // visit returns null until the flag is set again.
        buff.setValue("work_flow_", false);
        page.setMessage(Lang.as("签核完成"));
        return page;
    }

    /**
     * @return 集团 corpNo 的成员帐套：帐套代码 → 简称
     */
    public static Map<String, String> getCorpMap(IHandle handle, String corpNo) {
        return CompanyGroupInfo.members(handle, corpNo);
    }

}
