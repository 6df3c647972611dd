package com.sytenix.ar.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

import org.springframework.stereotype.Component;

/** The sales and their returns, the data an AR statement imports by default (FrmTranCRBill.selectCR). */
@Component
public class ARSalesDataSource implements ARDataSourceImpl {

    @Override
    public UrlRecord getForm(UIComponent owner) {
        UrlRecord url = new UrlRecord("FrmTranCRBill.selectCR", Lang.as("料品销售与退回"));
        url.setOwner(owner);
        return url;
    }

}
