/*
 * Reads and seeds the per-account settings of each document type in s_tb_options: whether sign-off
 * is on and whether a not-yet-effective document may be printed. Every reader goes through open,
 * which limits rows to the current account and, when given, one type. A missing row reads as
 * sign-off off and printing allowed, the same values register writes when it seeds a row. Search
 * lists every TBType but NULL; the other two answer for one type in the head of their result.
 */
package site.diteng.common.admin.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.TBType;

/**
 * 单别设置：每个帐套每个单别是否启用签核、未生效时是否允许打印。未设置的单别取默认值（不签核、允许打印）。
 */
@Component
public class TAppTBOptions implements IService {
    public static final String TABLE = "s_tb_options";

    /**
     * 全部单别及其设置：TB_、Name_、WorkFlowEnabled_、AllowDraftPrint_
     */
    public DataSet Search(IHandle handle, DataRow headIn) {
        // With null the query loads all of the account's rows at once, and each type is then found
        // with locate instead of one query per type.
        MysqlQuery query = open(handle, null);
        DataSet dataOut = new DataSet();
        for (TBType tb : TBType.values()) {
            if (tb == TBType.NULL)
                continue;
            dataOut.append();
            dataOut.setValue("TB_", tb.name());
            dataOut.setValue("Name_", tb.title());
            boolean found = query.locate("TB_", tb.name());
            // A type without a row gives false here, through found being false.
            dataOut.setValue("WorkFlowEnabled_", found && query.getBoolean("WorkFlowEnabled_"));
            // A type without a row gives true here, because !found short-cuts the read.
            dataOut.setValue("AllowDraftPrint_", !found || query.getBoolean("AllowDraftPrint_"));
        }
        return dataOut.setOk();
    }

    /**
     * 单别（headIn.tb）是否启用签核，结果在 head 的 WorkFlowEnabled_
     */
    public DataSet workflowEnabled(IHandle handle, DataRow headIn) throws DataValidateException {
        // The type comes from tb when that has a value, otherwise from TB_; an empty result stops
        // the call with a DataValidateException.
        String tb = headIn.hasValue("tb") ? headIn.getString("tb") : headIn.getString("TB_");
        DataValidateException.stopRun(Lang.as("单别不允许为空！"), Utils.isEmpty(tb));
        MysqlQuery query = open(handle, tb);
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TB_", tb);
        // No row (eof) gives false without reading the empty query.
        dataOut.head().setValue("WorkFlowEnabled_", !query.eof() && query.getBoolean("WorkFlowEnabled_"));
        return dataOut.setOk();
    }

    /**
     * 单别（headIn.TB_）未生效时是否允许打印，结果在 head 的 AllowDraftPrint_
     */
    public DataSet GetAllowDraftPrint(IHandle handle, DataRow headIn) {
        String tb = headIn.getString("TB_");
        DataSet dataOut = new DataSet();
        // Unlike workflowEnabled, an empty type is reported in the result with state 0 instead of
        // being thrown.
        if (Utils.isEmpty(tb)) {
            dataOut.setMessage(Lang.as("单别不允许为空！"));
            return dataOut.setState(0);
        }
        MysqlQuery query = open(handle, tb);
        dataOut.head().setValue("TB_", tb);
        // No row gives true, matching the default of Search.
        dataOut.head().setValue("AllowDraftPrint_", query.eof() || query.getBoolean("AllowDraftPrint_"));
        return dataOut.setOk();
    }

    /**
     * 单别设置表中没有此单别时新增一笔默认设置
     */
    public static void register(IHandle handle, TBType tb) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", TABLE);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", tb.name()).build();
        query.open();
        // An existing row is left as it is, so calling register again never resets what the
        // account has set.
        if (!query.eof())
            return;
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("TB_", tb.name());
        query.setValue("WorkFlowEnabled_", false);
        query.setValue("AllowDraftPrint_", true);
        query.post();
    }

    private MysqlQuery open(IHandle handle, String tb) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TB_,WorkFlowEnabled_,AllowDraftPrint_ from %s", TABLE);
        var where = query.addWhere().eq("CorpNo_", handle.getCorpNo());
        // With tb null no type filter is added, so the query holds every type of the account.
        if (tb != null)
            where.eq("TB_", tb);
        where.build();
        query.openReadonly();
        return query;
    }

}
