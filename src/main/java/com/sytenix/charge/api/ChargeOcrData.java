/*
 * Turns a stored image into recognized text. getOcrInfo resolves the image code to a URL,
 * downloads it and reads it into bytes with toByte. It then base64-encodes them and calls the
 * general-text OCR service in-process, returning only the text it reports. toByte shrinks images
 * whose base64 form would exceed 2 MB and closes the stream it is given.
 */
package com.sytenix.charge.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.coobird.thumbnailator.Thumbnails;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.api.huawei.config.HuaweiApiConfig;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.sign.FinanceServices;

@Component
public class ChargeOcrData {

    /**
     * Read chunk size for copying the image stream; it does not limit the total image size.
     */
    private final static int BUFFER_SIZE = 4096;

    // 压缩比例
    private static float compute(long dataSize) {
        // base64后的大小与2MB之比
        return (float) (dataSize / 0.75F / 2 / 1024 / 1024);
    }

    public static String getOcrInfo(IHandle handle, String code) throws DataValidateException, WorkingException {
        // An empty code, a code with no URL and a URL that yields no stream each stop with a
        // DataValidateException before any bytes are read.
        DataValidateException.stopRun(Lang.as("\u56fe\u7247code\u4e0d\u80fd\u4e3a\u7a7a"), Utils.isEmpty(code));

        MyOss myOss = new MyOss(handle);
        Optional<String> url = myOss.getUrl(code, null);
        DataValidateException.stopRun(Lang.as("\u56fe\u7247\u4e0d\u5b58\u5728\uff01"), url.isEmpty());
        String path = url.get();
        Optional<InputStream> readStream = MongoOSS.getWebfile(path);
        DataValidateException.stopRun(Lang.as("\u56fe\u7247\u4e0d\u5b58\u5728\uff01"), readStream.isEmpty());
        InputStream inputStream = readStream.get();

        byte[] byteArray = null;
        try {
            byteArray = toByte(inputStream);
        } catch (IOException e) {
            // Read, compress or close failures surface as a WorkingException carrying the
            // underlying message.
            throw new WorkingException(Lang.as("\u8f93\u5165\u6d41\u8f6c\u4e8c\u8fdb\u5236\u5931\u8d25, \u5931\u8d25\u539f\u56e0: %s"), e.getMessage());
        }
        String base64 = java.util.Base64.getEncoder().encodeToString(byteArray);
        // Requests base64 mode with verify_ set; a failed call is rethrown with the service's own
        // message.
        ServiceSign svr = FinanceServices.SvrHuaweiGeneralText.execute.callLocal(handle,
                DataRow.of("ocr_type_", HuaweiApiConfig.HuaweiOCRType.Base64, "verify_", true, "data_", base64));
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        // 只返回识别信息
        return svr.dataOut().head().getString("ocrJson");
    }

    public static byte[] toByte(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buff = new byte[BUFFER_SIZE];
            int rc = 0;
            while ((rc = inputStream.read(buff)) != -1) {
                outputStream.write(buff, 0, rc);
            }
            byte[] data = outputStream.toByteArray();
            // base64后大于2MB需要进行图片压缩
            double scale = compute(data.length);
            // Dividing by 0.75 estimates the base64 size, and dividing by 2 MB gives the ratio.
            // For example, 3 MB of raw bytes becomes about 4 MB encoded and a scale of 2, so
            // quality is set to 0.5. At or below 1.0 the bytes are returned exactly as read.
            if (scale > 1.0) {
                outputStream = new ByteArrayOutputStream();
                // scale(1) keeps the pixel dimensions; only the output quality is lowered, by the
                // factor 1/scale.
                Thumbnails.of(new ByteArrayInputStream(data)).scale(1).outputQuality(1 / scale).toOutputStream(outputStream);
                return outputStream.toByteArray();
            }
            // 不需要压缩，直接返回原二进制字节
            return data;
        } finally {
            // The stream is closed whether reading or compressing succeeded; a close failure
            // thrown here replaces any exception already in flight.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    throw new IOException(String.format(Lang.as("\u8f93\u5165\u6d41\u5173\u95ed\u5f02\u5e38: %s"), e.getMessage()));
                }
            }
        }
    }
}
