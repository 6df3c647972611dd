/*
 * Runs Huawei Cloud general text recognition on one image, given either as base64 data or as a URL
 * selected by ocr_type_. execute builds an OCR client for a fixed region and sends a request with
 * quick mode and direction detection off. It returns a one-row DataSet whose head field ocrJson
 * holds every recognized words block joined with semicolons. Client and API failures become
 * DataQueryException, using the Huawei helper for SDK exceptions.
 */
package com.sytenix.charge.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.Permission;

import com.huaweicloud.sdk.core.auth.BasicCredentials;
import com.huaweicloud.sdk.core.exception.ClientRequestException;
import com.huaweicloud.sdk.core.exception.ServiceResponseException;
import com.huaweicloud.sdk.core.region.Region;
import com.huaweicloud.sdk.ocr.v1.OcrClient;
import com.huaweicloud.sdk.ocr.v1.model.GeneralTextRequestBody;
import com.huaweicloud.sdk.ocr.v1.model.GeneralTextResult;
import com.huaweicloud.sdk.ocr.v1.model.GeneralTextWordsBlockList;
import com.huaweicloud.sdk.ocr.v1.model.RecognizeGeneralTextRequest;
import com.huaweicloud.sdk.ocr.v1.model.RecognizeGeneralTextResponse;
import com.huaweicloud.sdk.ocr.v1.region.OcrRegion;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.diteng.common.api.huawei.config.HuaweiApiConfig;
import site.diteng.common.api.huawei.utils.HuaweiUtils;

@Component
@Permission("guest")
public class SvrHuaweiGeneralText implements IService {
    private static final Logger log = LoggerFactory.getLogger(SvrHuaweiGeneralText.class);

    /**
     * Both data_ and ocr_type_ must be present; each name fills the %s of its message.
     */
    @DataValidates({
            @DataValidate(value = "data_", name = "\u56fe\u7247base64/url", message = "%s \u4e0d\u80fd\u4e3a\u7a7a"),
            @DataValidate(value = "ocr_type_", name = "\u8bc6\u522b\u7c7b\u578b", message = "%s \u4e0d\u80fd\u4e3a\u7a7a")
    })
    public DataSet execute(IHandle handle, DataRow headIn) throws DataQueryException {
        HuaweiApiConfig.HuaweiOCRType type = headIn.getEnum("ocr_type_", HuaweiApiConfig.HuaweiOCRType.class);
        String data = headIn.getString("data_");

        // 初始化认证信息与客户端
        OcrClient client = null;
        try {
            // setting ocr.endpoint: the region's endpoint (and IAM's) overridden, e.g. by the local stand-in
            String endpoint = ServerConfig.getProperty("ocr.endpoint", "");
            Region region = OcrRegion.valueOf(HuaweiApiConfig.HuaweiRegion.上海一.getRegion());
            client = OcrClient.newBuilder()
                    .withCredential(new BasicCredentials().withAk(HuaweiApiConfig.AK).withSk(HuaweiApiConfig.SK)
                            .withIamEndpoint(endpoint.isEmpty() ? null : endpoint))
                    .withRegion(endpoint.isEmpty() ? region : new Region(region.getId(), endpoint)).build();
        } catch (ClientRequestException e) {
            // SDK request errors are translated by the Huawei helper; any other setup failure is
            // logged and rethrown with its message.
            throw new DataQueryException(HuaweiUtils.handleApiException(e));
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new DataQueryException(e.getMessage());
        }

        // 设置请求与请求体
        RecognizeGeneralTextRequest request = new RecognizeGeneralTextRequest();
        GeneralTextRequestBody body = new GeneralTextRequestBody();
        body.withQuickMode(false);
        body.withDetectDirection(false);
        // Base64 data goes in the image field and URL data in the url field; any other type value
        // leaves both unset.
        if (HuaweiApiConfig.HuaweiOCRType.Base64.equals(type)) {
            body.withImage(data);
        } else if (HuaweiApiConfig.HuaweiOCRType.URL.equals(type)) {
            body.withUrl(data);
        }

        RecognizeGeneralTextResponse resp = null;
        try {
            resp = client.recognizeGeneralText(request.withBody(body));
            // This exception is thrown inside the try, so the generic catch below logs it and
            // rethrows a new DataQueryException with the same message.
            if (resp.getHttpStatusCode() != 200) {
                throw new DataQueryException(Lang.as("\u534e\u4e3aOCR-\u901a\u7528\u6587\u5b57\u8bc6\u522b\u5931\u8d25"));
            }

            DataSet dataOut = new DataSet().append();
            GeneralTextResult result = resp.getResult();
            List<GeneralTextWordsBlockList> wordsBlockList = result.getWordsBlockList();
            // Words from each block are joined in response order with ";". For example, blocks
            // "Total" and "12.50" give "Total;12.50"; the value is plain text, not JSON.
            String ocrJson = wordsBlockList.stream().map(m -> m.getWords()).collect(Collectors.joining(";"));
            dataOut.head().setValue("ocrJson", ocrJson);
            return dataOut.setOk();
        } catch (ServiceResponseException e) {
            // Errors reported by the OCR service itself are mapped to a message by the Huawei
            // helper.
            throw new DataQueryException(HuaweiUtils.handleOcrException(e));
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new DataQueryException(e.getMessage());
        }
    }

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrHuaweiGeneralText.class);
    }

}
