package com.sytenix.accounting.services;

import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.stock.entity.ReceiveDispatchEntity;

/**
 * The corp's receive/dispatch kinds (table t_receive_dispatch) as code_ and name_, which the voucher
 * templates of the stock documents add to their template groups.
 */
@Component
@Scope("prototype")
public class SvrReceiveDispatch extends CustomService {

    public boolean search() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_ as code_,Name_ as name_ from %s", ReceiveDispatchEntity.TABLE);
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo());
        where.build();
        query.add("order by Code_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }
}
