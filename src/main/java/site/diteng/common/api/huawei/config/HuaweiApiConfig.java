package site.diteng.common.api.huawei.config;

import cn.cerc.db.core.ServerConfig;

/**
 * Settings of the Huawei cloud OCR: access key (huawei.ak), secret key (huawei.sk) and the region of
 * each named region (huawei.region.&lt;name&gt;; the endpoint of a region is pointed elsewhere
 * through the SDK's own region override).
 */
public class HuaweiApiConfig {
    public static final String AK = ServerConfig.getProperty("huawei.ak", "");
    public static final String SK = ServerConfig.getProperty("huawei.sk", "");

    /** What the OCR is given: the picture itself (base64) or its address. */
    public enum HuaweiOCRType {
        Base64,
        URL;
    }

    public enum HuaweiRegion {
        上海一("cn-east-3");

        private final String region;

        HuaweiRegion(String region) {
            this.region = region;
        }

        public String getRegion() {
            return ServerConfig.getProperty("huawei.region." + name(), region);
        }
    }
}
