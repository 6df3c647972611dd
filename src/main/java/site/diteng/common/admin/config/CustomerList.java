/*
 * Customer-only features are marker plugin interfaces, and the list of corps using WeiPai is read
 * from configuration.
 */
package site.diteng.common.admin.config;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.plugins.Plugin;

/**
 * 客户专属功能：以插件接口表示，为某帐套安装了实现它的组件时即启用（PluginFactory.enabled）
 */
public class CustomerList {

    /** 江山客户的专属功能 */
    public interface Customer_JiangShan extends Plugin {
    }

    /** 贴牌客户 214021 的专属功能 */
    public interface OEM_214021 extends Plugin {
    }

    /**
     * @return 使用微派功能的帐套（设置 customer.weiPai，以逗号分隔）
     */
    public static List<String> CustomerWeiPaiList() {
        List<String> items = new ArrayList<>();
        // An unset property yields an empty list; blank pieces, such as from a trailing comma, are
        // skipped and the rest are trimmed.
        for (String item : ServerConfig.getProperty("customer.weiPai", "").split(",")) {
            if (!item.isBlank())
                items.add(item.trim());
        }
        return items;
    }

}
