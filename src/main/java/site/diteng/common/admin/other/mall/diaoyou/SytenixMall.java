/*
 * Builds mall API URLs from the mall.url setting plus one path per endpoint.
 */
package site.diteng.common.admin.other.mall.diaoyou;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import site.diteng.common.admin.other.exception.WorkingException;

/**
 * 商城接口地址：根地址取自设置 mall.url（默认为本程序下的 /mall）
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

    /**
     * @throws WorkingException 设置 mall.url 为空时
     */
    public static String getDiaoyouApiUrl(CMallUrlEnum item) throws WorkingException {
        String site = ServerConfig.getProperty("mall.url",
                "http://127.0.0.1:" + ServerConfig.getProperty("http.port", "8080") + "/mall").trim();
        if (site.isEmpty())
            throw new WorkingException(Lang.as("商城接口地址未设置（mall.url）"));
        if (site.endsWith("/"))
            site = site.substring(0, site.length() - 1);
        return site + item.getPath();
    }

}
