/*
 * Opens one accounting document by number for the current company. open() checks the document
 * type, loads the head row from AC_TranH and the lines from AC_TranB, and keeps both queries for
 * callers through head() and getBody(). open() has to run first, because both getters return null
 * until it does.
 */
package site.diteng.common.ord.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.admin.other.TBType;

/**
 * 一张凭证（单头与单身）：会计凭证 AC 存于 AC_TranH / AC_TranB，按单号打开后可直接修改保存
 */
public class CustomCredential {
    private final IHandle handle;
    private final TBType tb;
    private String tbNo;
    private MysqlQuery head;
    private MysqlQuery body;

    public CustomCredential(IHandle handle, TBType tb) {
        this.handle = handle;
        this.tb = tb;
    }

    /**
     * 打开单据；mustExist 为 true 时找不到单头即报错
     */
    public void open(String tbNo, boolean mustExist) throws DataValidateException {
        // Only TBType.AC is accepted. Any other type throws before any query runs, so tbNo, head
        // and body keep their earlier values.
        if (tb != TBType.AC)
            throw new DataValidateException(String.format(Lang.as("不支持的单别：%s"), tb.name()));
        this.tbNo = tbNo;
        head = new MysqlQuery(handle);
        head.add("select * from %s", "AC_TranH");
        SqlWhere where = head.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo);
        where.build();
        head.open();
        // With mustExist false, a missing head is not an error: head is left at eof and the body
        // query still runs for the same number.
        if (mustExist && head.eof())
            throw new DataValidateException(String.format(Lang.as("单据编号 %s 不存在"), tbNo));
        body = new MysqlQuery(handle);
        body.add("select * from %s", "AC_TranB");
        SqlWhere bodyWhere = body.addWhere();
        bodyWhere.eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo);
        bodyWhere.build();
        // Lines come back sorted by It_, so callers walking body see them in that order.
        body.add("order by It_");
        body.open();
    }

    public String getTbNo() {
        return tbNo;
    }

    public MysqlQuery head() {
        return head;
    }

    public MysqlQuery getBody() {
        return body;
    }
}
