package site.diteng.common.admin.other.mall.diaoyou;

import cn.cerc.db.core.ServerConfig;

/**
 * 商城接口地址：根地址取自设置 mall.url
 */
public class SytenixMall {

    public enum CMallUrlEnum {
        /** 变更会员积分 */
        ChangeIntegral("/integral/change"),
        /** 查询会员资料 */
        DiaoyouUserInfo("/user/info");

        private final String path;

        CMallUrlEnum(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    public static String getDiaoyouApiUrl(CMallUrlEnum item) {
        String site = ServerConfig.getProperty("mall.url", "http://127.0.0.1:8080/mall");
        if (site.endsWith("/"))
            site = site.substring(0, site.length() - 1);
        return site + item.getPath();
    }

}
