/*
 * Turns Huawei cloud SDK exceptions into one-line messages for the user. Each method passes a
 * template through Lang.as, then fills in the error code and message. The OCR variant also puts
 * the HTTP status first.
 */
package site.diteng.common.api.huawei.utils;

import com.huaweicloud.sdk.core.exception.ClientRequestException;
import com.huaweicloud.sdk.core.exception.ServiceResponseException;

import cn.cerc.db.core.Lang;

/**
 * Messages for the user from the errors of the Huawei cloud SDK.
 */
public class HuaweiUtils {

    public static String handleApiException(ClientRequestException e) {
        return String.format(Lang.as("华为云接口调用失败（%s）：%s"), e.getErrorCode(), e.getErrorMsg());
    }

    public static String handleOcrException(ServiceResponseException e) {
        return String.format(Lang.as("华为OCR识别失败（%s %s）：%s"), e.getHttpStatusCode(), e.getErrorCode(),
                e.getErrorMsg());
    }
}
