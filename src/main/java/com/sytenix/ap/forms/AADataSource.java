/*
 * Spring bean that gives the data-source link: an owner-bound URL with a localized caption,
 * targeting FrmTranCPBill.selectCP.
 */
package com.sytenix.ap.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.stereotype.Component;

@Component
public class AADataSource implements ApDataSource {

    @Override
    public UIUrl getForm(UIComponent owner) {
        return new UIUrl(owner).setText(Lang.as("料品进货与退回")).setSite("FrmTranCPBill.selectCP");
    }

}
