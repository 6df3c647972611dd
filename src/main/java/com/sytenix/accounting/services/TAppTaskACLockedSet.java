/*
 * Ensures the ledger lock table ACLockedSet has a row for the current company and year-month. When
 * the row is missing it inserts one with every lock and warning flag false; an existing row is
 * left unchanged.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class TAppTaskACLockedSet extends CustomService {

    public boolean autoAppendYMRecord() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ", "ACLockedSet");
        // The year-month goes into the SQL without quotes, so it is compared as a number.
        ds.add("where CorpNo_='%s' and YM_=%s ", getCorpNo(), new Datetime().getYearMonth());
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("YM_", new Datetime().getYearMonth());
            ds.setValue("Locked_", false);
            ds.setValue("AcLocked_", false);
            ds.setValue("GaccLocked_", false);
            ds.setValue("CostWarning_", false);
            // Both the updating and the applying user are set to the company number followed by
            // "01".
            ds.setValue("UpdateUser_", getCorpNo() + "01");
            ds.setValue("UpdateDate_", new Datetime());
            ds.setValue("AppUser_", getCorpNo() + "01");
            ds.setValue("AppDate_", new Datetime());
            ds.post();
        }
        return true;
    }
}
