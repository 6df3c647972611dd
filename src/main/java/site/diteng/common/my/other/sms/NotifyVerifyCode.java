/*
 * Builds the verification-code SMS text and sends it through SmsSender, keeping a failure message
 * that callers read after send.
 */
package site.diteng.common.my.other.sms;

import cn.cerc.db.core.Lang;

/**
 * SMS carrying a verification code.
 */
public class NotifyVerifyCode {
    private final String verifyCode;
    private String message = "";

    public NotifyVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public String getTemplateText() {
        return String.format(Lang.as("您的验证码为 %s，请勿告诉他人。"), verifyCode);
    }

    public boolean send(String corpNo, String mobile) {
        boolean result = SmsSender.send(corpNo, mobile, this.getClass().getSimpleName(), getTemplateText());
        // Cleared on success so that a failure from an earlier send is not reported again.
        message = result ? "" : Lang.as("手机号码或短信内容为空");
        return result;
    }

    /** Why the last send failed. */
    public String getMessage() {
        return message;
    }
}
