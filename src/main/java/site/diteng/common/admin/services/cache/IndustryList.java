/*
 * Maps a few fixed industry codes to display names, passed through Lang.as for the language in
 * use.
 */
package site.diteng.common.admin.services.cache;

import java.util.Map;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;

/**
 * 行业（版本）代码与名称
 */
@Component
public class IndustryList {
    private static final Map<String, String> items = Map.of(
            "csm", "贸易业普及版",
            "obm", "制造业标准版",
            "fpl", "物流运输版");

    /**
     * @return 行业名称，未知的代码原样返回
     */
    public String getName(String industry) {
        if (industry == null)
            return "";
        String name = items.get(industry);
        // An unknown code comes back unchanged, and null gives an empty string, so the caller
        // always gets text to show.
        return name == null ? industry : Lang.as(name);
    }

}
