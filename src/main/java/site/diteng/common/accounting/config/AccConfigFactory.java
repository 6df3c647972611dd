package site.diteng.common.accounting.config;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

import java.util.List;

/**
 * 帐套的会计科目设置：科目类别（AccType2.Type_ 存其序号，5 为损益类）
 */
public class AccConfigFactory {
    private static final AccConfigFactory standard = new AccConfigFactory();

    public static AccConfigFactory get(IHandle handle) {
        return standard;
    }

    public List<String> getTypes() {
        // 2 is equity, as the opening balance check (SvrAcGeneralInit: 1 and 2 against the assets) and the legacy
        // opening page (资产类, 负债类, 权益类) number them
        return List.of(Lang.as("资产类"), Lang.as("负债类"), Lang.as("所有者权益类"), Lang.as("共同类"),
                Lang.as("成本类"), Lang.as("损益类"));
    }
}
