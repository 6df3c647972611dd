package site.diteng.common.accounting.services;

import cn.cerc.db.core.Lang;

/**
 * 科目余额查询的共用提示（服务本身为 com.sytenix.accounting.services.TAppAccType2）
 */
public final class TAppAccType2 {
    /** 尚有未过账凭证时，科目余额类报表的提醒 */
    public static final String toAcc_Warning = Lang.as("提醒：尚有未生效的会计凭证，总账金额可能不完整！");

    private TAppAccType2() {
    }
}
