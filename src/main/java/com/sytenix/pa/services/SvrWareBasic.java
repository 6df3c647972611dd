/*
 * Lists a company's asset master records from ware_basic, joined to ware_class for the category
 * name, optionally filtered by one search text matched against both name and spec.
 */
package com.sytenix.pa.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Description("资产基本档")
@Component
@Scope("prototype")
public class SvrWareBasic extends CustomService {

    public boolean search() {
        DataRow headIn = this.dataIn().head();
        BuildQuery query = new BuildQuery(this);
        query.byField("wb.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            query.byLink(new String[]{"wb.WareName_", "wb.WareSpec_"}, headIn.getString("SearchText_"));
        }

        // Total_ adds the Stock_ and UseNum_ columns of each row, so a row with 3 in stock and 2
        // in use returns 5.
        query.add("select wb.*,wb.Stock_+wb.UseNum_ as Total_,wc.ClassName_ from %s wb", new Object[]{"ware_basic"});
        query.add("inner join %s wc on wb.CorpNo_=wc.CorpNo_ and wb.ClassCode_=wc.ClassCode_", new Object[]{"ware_class"});
        DataSet dataOut = query.open();
        this.dataOut().appendDataSet(dataOut);
        return true;
    }
}
