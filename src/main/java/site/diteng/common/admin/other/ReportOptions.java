/*
 * Reads report settings for the account set and user of the handle given at construction; each
 * getter looks its value up again on every call.
 */
package site.diteng.common.admin.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 报表（打印）用到的帐套与用户设置
 */
public class ReportOptions {
    private final IHandle handle;

    public ReportOptions(IHandle handle) {
        this.handle = handle;
    }

    /**
     * @return 报表抬头的公司名称（帐套全称）
     */
    public String getCorpName() {
        return SpringBean.get(OurInfoList.class).getName(handle.getCorpNo());
    }

    /**
     * @return 客户对帐单的页尾说明（帐套参数 ReportCheckARFoot），未设置时为空
     */
    public String GetReportCheckARFoot() {
        return OptionStore.getCorp(handle, "ReportCheckARFoot", "");
    }

    /**
     * @return 当前用户看进价的权限（用户参数 ShowInUP，存序号），未设置时可读写
     */
    public UserPriceControlEnum getShowInUP() {
        // The stored option is the enum's ordinal: "2" yields values()[2], while a value that
        // converts to the -1 fallback, or to a number past the last member, gives upReadWrite.
        int value = OptionStore.toInt(OptionStore.getUser(handle, "ShowInUP", ""), -1);
        UserPriceControlEnum[] items = UserPriceControlEnum.values();
        return value >= 0 && value < items.length ? items[value] : UserPriceControlEnum.upReadWrite;
    }

}
