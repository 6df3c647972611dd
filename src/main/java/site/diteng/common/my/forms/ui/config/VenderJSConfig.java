package site.diteng.common.my.forms.ui.config;

/**
 * Third-party scripts the pages load.
 */
public class VenderJSConfig {

    public static String getEchartsOnline() {
        return "js/echarts/echarts-all.js";
    }
}
