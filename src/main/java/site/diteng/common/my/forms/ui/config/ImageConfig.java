package site.diteng.common.my.forms.ui.config;

import org.springframework.stereotype.Component;

/**
 * Addresses of the icons the pages show (files under images/).
 */
@Component
public class ImageConfig {

    private static String image(String name) {
        return "images/" + name;
    }

    public String Icon_TemplateConfig() {
        return image("template_config.png");
    }

    public String DuiGou() {
        return image("duigou.png");
    }

    public String SEARCH_ICON() {
        return image("search.png");
    }

    public String signStatus_audited() {
        return image("sign_audited.png");
    }

    public String signStatus_pending() {
        return image("sign_pending.png");
    }

    public String signStatus_pending2() {
        return image("sign_pending2.png");
    }

    public String ADMIN() {
        return image("admin.png");
    }

    public String CANCLE_STATUS() {
        return image("cancel_status.png");
    }

    public String FrmQRDedecode_upload() {
        return image("qr_upload.png");
    }

    public String PRINT() {
        return image("print.png");
    }

    public String QRCode() {
        return image("qrcode.png");
    }

    public String REFRESH() {
        return image("refresh.png");
    }

    public String twoArrowDown() {
        return image("two_arrow_down.png");
    }
}
