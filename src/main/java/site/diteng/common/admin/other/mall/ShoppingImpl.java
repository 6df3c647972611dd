/*
 * Keeps one s_shopping record per corporation, user and document type, holding the document number
 * the user is editing and its item count. write creates or updates the record, and delete removes
 * it. Both find the record through open, which filters on the handle's corporation and user.
 */
package site.diteng.common.admin.other.mall;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.other.ITBConfig;

/**
 * 用户正在编辑（可加入品项）的单据登记：每个用户每个单别一笔，记录单号与品项数
 */
@Component
@Scope("prototype")
public class ShoppingImpl extends Handle {
    public static final String TABLE = "s_shopping";

    /**
     * 登记（或更新）当前用户此单别正在编辑的单据
     */
    public void write(ITBConfig tb, String tbNo, Integer num) {
        // Creates or updates the record. A new record gets its key fields; an existing one keeps
        // them, and only TBNo_, Num_ and UpdateDate_ change. A null num is stored as 0.
        MysqlQuery query = open(tb);
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", getCorpNo());
            query.setValue("UserCode_", getUserCode());
            query.setValue("TB_", tb.name());
        } else {
            query.edit();
        }
        query.setValue("TBNo_", tbNo);
        query.setValue("Num_", num == null ? 0 : num);
        query.setValue("UpdateDate_", new Datetime());
        query.post();
    }

    /**
     * 单据不再编辑时取消登记
     */
    public void delete(ITBConfig tb, String tbNo) {
        MysqlQuery query = open(tb);
        // Deletes only when the stored number matches, so a record already pointing at another
        // document stays.
        if (!query.eof() && query.getString("TBNo_").equals(tbNo))
            query.delete();
    }

    private MysqlQuery open(ITBConfig tb) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", TABLE);
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("UserCode_", getUserCode()).eq("TB_", tb.name()).build();
        query.open();
        return query;
    }

}
