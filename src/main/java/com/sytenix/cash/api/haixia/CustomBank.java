/*
 * Sends a built request to the bank host and turns the reply into a ResponseData. doPost builds
 * the URL from the host, the command code and the URL-encoded password, and posts the request XML
 * as the body. It decodes the answer, then records the request and reply on a separate thread
 * through the finance log service. Each command class in this package extends it and calls doPost
 * once per operation.
 */
package com.sytenix.cash.api.haixia;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.DataRow;

import com.sytenix.cash.entity.BankApiLogsEntity;

import org.dom4j.DocumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.admin.task.ProducerHandle;
import site.diteng.common.sign.FinanceServices;

public class CustomBank {
    private static final Logger log = LoggerFactory.getLogger(CustomBank.class);

    public ResponseData doPost(String preHost, RequestData request) {
        log.warn("银行请求报文:{}", request);
        Curl curl = new Curl();
        StringBuffer url = new StringBuffer();
        url.append(preHost.endsWith("/") ? preHost : preHost + "/");
        url.append(request.getCommand().getCode()).append(".do?");
        // prePassword must not be null, because URLEncoder.encode throws on null, so callers pass
        // an empty string when there is none.
        url.append(String.format("userPassword=%s&SIGDATA=1",
                URLEncoder.encode(request.getPrePassword(), StandardCharsets.UTF_8)));
        ResponseData resp = new ResponseData();
        try {
            // toString renders fresh XML, so the body sent here and the text logged later carry
            // different timestamps.
            String response = curl.doPost(url.toString(), request.toString());
            log.warn("银行响应报文:{}", response);
            resp.decode(response);

            // 异步记录接口调用日志
            new Thread(() -> {
                try (ProducerHandle handle = new ProducerHandle();) {
                    DataRow headIn = new DataRow();
                    headIn.setValue("platform_", BankApiLogsEntity.BankPlatform.海峡银行.ordinal());
                    headIn.setValue("biz_no_", request.getBizNo());
                    headIn.setValue("query_biz_no_", request.getQueryBizNo());
                    headIn.setValue("request_", request.toString());
                    headIn.setValue("response_", response);
                    headIn.setValue("command_", request.getCommand().name());
                    headIn.setValue("status_", resp.getResultCode());
                    headIn.setValue("status_desc_", ReturnCodeEnum.getEnum(resp.getResultCode()).name());
                    headIn.setValue("remark_", request.get("Remark"));
                    FinanceServices.SvrBankApiLogs.append.callLocal(handle, headIn);
                }
            }).start();
        } catch (DocumentException e) {
            // An unparsable reply yields a ResponseData with only this message set and no code,
            // and no log entry is written.
            resp.setResultMessage(e.getMessage());
            log.error(e.getMessage(), e);
        }
        return resp;
    }
}
