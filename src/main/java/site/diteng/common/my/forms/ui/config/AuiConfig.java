package site.diteng.common.my.forms.ui.config;

import org.springframework.stereotype.Component;

/**
 * Names of the client applications drawn by UIVersionReact (scripts js/aui/&lt;name&gt;.js).
 */
@Component
public class AuiConfig {
    public final String TFrmAccBookModify = "TFrmAccBookModify";
    public final String FrmSubsidiaryLedger = "FrmSubsidiaryLedger";
}
