/*
 * Reads product settings from ServerConfig: the product name wrapped in ProductInfo, the edition
 * chosen by industry code, and the external root address.
 */
package site.diteng.common.admin.config;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.ServerConfig;
import site.diteng.common.admin.other.Original;

/**
 * 程序的产品设置：产品名称（product.name）、对外地址（app.external）与版本来源
 */
@Component
public class MyConfig {

    public static class ProductInfo {
        private final String name;

        ProductInfo(String name) {
            this.name = name;
        }

        /**
         * @return 打印在 PDF 报表上的系统名称
         */
        public String pdfSysName() {
            return name;
        }
    }

    /**
     * Each call builds a new ProductInfo, holding ERP when product.name is unset.
     */
    public static ProductInfo product() {
        return new ProductInfo(ServerConfig.getProperty("product.name", "ERP"));
    }

    /**
     * @return 行业（版本）代码对应的产品来源：fpl 为物流运输版，其余为标准版
     */
    public static Original getOriginal(String industry) {
        // The match ignores case, so FPL and fpl both give FPL; null or any other code gives OBM.
        return "fpl".equalsIgnoreCase(industry) ? Original.FPL : Original.OBM;
    }

    /**
     * @return 外部访问本程序的根地址（用于二维码等链接），不以 / 结尾
     */
    public String external() {
        String site = ServerConfig.getProperty("app.external",
                "http://127.0.0.1:" + ServerConfig.getProperty("http.port", "8080"));
        // Only one trailing slash is removed: a/ becomes a, but a// becomes a/.
        return site.endsWith("/") ? site.substring(0, site.length() - 1) : site;
    }

}
