/*
 * Returns image addresses under images/, one method per icon, all built by the private image
 * helper. The class is a Spring component, so callers use these methods through an instance.
 */
package site.diteng.common.my.forms.ui.config;

import org.springframework.stereotype.Component;

/**
 * Addresses of the icons the pages show (files under images/).
 */
@Component
public class ImageConfig {

    /**
     * The path has no leading slash, so the browser resolves it against the current page's
     * address.
     */
    private static String image(String name) {
        return "images/" + name;
    }

    public String Icon_TemplateConfig() {
        return image("template_config.svg");
    }

    public String DuiGou() {
        return image("duigou.svg");
    }

    public String SEARCH_ICON() {
        return image("search.svg");
    }

    public String signStatus_audited() {
        return image("sign_audited.svg");
    }

    public String signStatus_pending() {
        return image("sign_pending.svg");
    }

    public String signStatus_pending2() {
        return image("sign_pending2.svg");
    }

    public String ADMIN() {
        return image("admin.svg");
    }

    public String CANCLE_STATUS() {
        return image("cancel_status.svg");
    }

    public String FrmQRDedecode_upload() {
        return image("qr_upload.svg");
    }

    public String Public_Success() {
        return image("success.svg");
    }

    public String PRINT() {
        return image("print.svg");
    }

    public String QRCode() {
        return image("qrcode.svg");
    }

    public String REFRESH() {
        return image("refresh.svg");
    }

    public String twoArrowDown() {
        return image("two_arrow_down.svg");
    }
}
