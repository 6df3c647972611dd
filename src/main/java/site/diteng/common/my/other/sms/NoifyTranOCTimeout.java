package site.diteng.common.my.other.sms;

import cn.cerc.db.core.Lang;

/**
 * SMS to the salesman of a customer whose drop-ship online order passed its agreed ship date.
 */
public class NoifyTranOCTimeout {
    private final String cusName;
    private final String tbNo;

    public NoifyTranOCTimeout(String cusName, String tbNo) {
        this.cusName = cusName;
        this.tbNo = tbNo;
    }

    public String getTemplateText() {
        return String.format(Lang.as("您的客户 %s 的代发网单 %s 已超过约定发货时间仍未发货，请及时跟进。"), cusName, tbNo);
    }

    public boolean send(String corpNo, String mobile) {
        return SmsSender.send(corpNo, mobile, this.getClass().getSimpleName(), getTemplateText());
    }
}
