/*
 * Serves read-only queries over the customer change records written by ChangeCRCusExecute. search
 * lists change heads, download returns one change with its moved documents, and downloadDetail
 * returns how each step of one change ran. Each query is limited to the caller's corporation and
 * returns its rows through dataOut, positioned at the first row.
 */
package com.sytenix.ar.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.ar.entity.QFConversionDetailEntity;

/**
 * The customer changes of a receivable statement (t_qf_conversion, one row a change version), the
 * business documents each moved (t_qf_conversion_body) and how each step ran (t_qf_conversion_detail).
 */
@Component
@Scope("prototype")
public class SvrQFConversion extends CustomService {
    private static final String HEAD = "t_qf_conversion";
    private static final String BODY = "t_qf_conversion_body";

    /** The changes of tb_no_ (or matching search_text_), newest first, with the customer and user names. */
    public boolean search() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        // Left joins keep a change row even when its customer or user is not found, leaving that
        // name null.
        query.add("select h.*,c.ShortName_ as cus_name_,t.ShortName_ as target_cus_name_,"
                + "u.Name_ as create_name_,v.Name_ as update_name_ from %s h", HEAD);
        query.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.cus_code_", "cusinfo");
        query.add("left join %s t on t.CorpNo_=h.CorpNo_ and t.Code_=h.target_cus_code_", "cusinfo");
        query.add("left join %s u on u.CorpNo_=h.CorpNo_ and u.Code_=h.create_user_", "sys_user");
        query.add("left join %s v on v.CorpNo_=h.CorpNo_ and v.Code_=h.update_user_", "sys_user");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", getCorpNo());
        // When neither tb_no_ nor search_text_ is given, every change in the corporation is
        // listed.
        if (headIn.hasValue("tb_no_"))
            where.eq("h.tb_no_", headIn.getString("tb_no_"));
        if (headIn.hasValue("search_text_")) {
            String text = headIn.getString("search_text_");
            where.AND().like("h.target_no_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.reason_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("c.ShortName_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("t.ShortName_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // Sorted by statement, with the newest version first, so each statement's latest change
        // leads its group.
        query.add("order by h.tb_no_,h.change_version_ desc");
        query.openReadonly();
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }

    /** One change of tb_no_ and change_version_: the change in the head, the documents it moved as lines. */
    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("tb_no_");
        String version = headIn.getString("change_version_");
        // Both the statement number and the version are required, because together they pick a
        // single change.
        DataValidateException.stopRun(Lang.as("应收对账单号不允许为空！"), Utils.isEmpty(tbNo));
        DataValidateException.stopRun(Lang.as("应收对账单，变更版本不允许为空！"), Utils.isEmpty(version));
        MysqlQuery head = new MysqlQuery(this);
        head.add("select h.*,c.ShortName_ as cus_name_,t.ShortName_ as target_cus_name_ from %s h", HEAD);
        head.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.cus_code_", "cusinfo");
        head.add("left join %s t on t.CorpNo_=h.CorpNo_ and t.Code_=h.target_cus_code_", "cusinfo");
        head.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.tb_no_", tbNo).eq("h.change_version_", version).build();
        head.openReadonly();
        // An unknown version stops the call with a message naming the statement and the version.
        DataValidateException.stopRun(String.format(Lang.as("找不到应收对账单 %s 的变更版本 %s"), tbNo, version),
                head.eof());
        // The change goes into the head, and its moved documents are appended as lines below it.
        dataOut().head().copyValues(head.current());

        MysqlQuery body = new MysqlQuery(this);
        body.add("select * from %s", BODY);
        body.addWhere().eq("CorpNo_", getCorpNo()).eq("tb_no_", tbNo).eq("change_version_", version).build();
        // it_ follows the order of the source documents when the change was recorded.
        body.add("order by it_");
        body.openReadonly();
        dataOut().appendDataSet(body);
        dataOut().first();
        return true;
    }

    /** How each step of one change ran. */
    public boolean downloadDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("tb_no_");
        DataValidateException.stopRun(Lang.as("应收对账单号不允许为空！"), Utils.isEmpty(tbNo));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", QFConversionDetailEntity.TABLE);
        query.addWhere()
                .eq("CorpNo_", getCorpNo())
                .eq("tb_no_", tbNo)
                .eq("change_version_", headIn.getString("change_version_"))
                .build();
        query.add("order by UID_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }
}
