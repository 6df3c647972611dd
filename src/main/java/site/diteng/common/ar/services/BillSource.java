package site.diteng.common.ar.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.EnableDetailCreateCRCP;
import site.diteng.common.ar.entity.BillStatusEnum;
import site.diteng.common.ar.entity.ToBillTypeEnum;

/**
 * A kind of source document that goes into AP or AR statements (bean {@code billSource<TB>}): it lists the
 * documents not yet in a statement and writes the statement number and status back to them.
 */
public interface BillSource {

    enum BillType {
        AP, AR
    }

    BillType billType();

    /** The source document with the statement columns (Amount_, AddAmount_, ReduceAmount_, Subject_...). */
    DataSet getOneSource(IHandle handle, String srcNo);

    /** Appends the query of the documents (one row a document) that may go into a statement. */
    default void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate,
            String currency, ToBillTypeEnum toBill) {
    }

    /** Appends the query of the document lines that may go into a statement. */
    default void buildSqlDetail(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate,
            FastDate billDate, String currency, ToBillTypeEnum toBill) {
        buildSql(handle, cdsTmp, objCode, fromDate, billDate, currency, toBill);
    }

    void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status);

    default void writeBillNoDetail(IHandle handle, String billNo, String srcNo, int srcIt, TBStatusEnum status) {
        writeBillNo(handle, billNo, srcNo, status);
    }

    default void writeBillStatus(IHandle handle, TBType tbType, BillStatusEnum status, String tbNo, Integer it) {
    }

    default void changeTBStatus(IHandle handle, List<String> tbNoList, ToBillTypeEnum toBill, BillType billType) {
    }

    /** The open documents of a supplier for an AP statement, by line when the corp builds statements by line. */
    default DataSet apSource(IHandle handle, String objCode, FastDate fromDate, FastDate billDate, String currency,
            ToBillTypeEnum toBill) {
        if (billType() != BillType.AP)
            return null;
        return openSource(handle, objCode, fromDate, billDate, currency, toBill);
    }

    /** The open documents of a customer for an AR statement, by line when the corp builds statements by line. */
    default DataSet arSource(IHandle handle, String objCode, FastDate fromDate, FastDate billDate, String currency,
            ToBillTypeEnum toBill) {
        if (billType() != BillType.AR)
            return null;
        return openSource(handle, objCode, fromDate, billDate, currency, toBill);
    }

    default DataSet arSource(IHandle handle, String objCode, String currency, ToBillTypeEnum toBill) {
        return arSource(handle, objCode, null, new FastDate(), currency, toBill);
    }

    private DataSet openSource(IHandle handle, String objCode, FastDate fromDate, FastDate billDate,
            String currency, ToBillTypeEnum toBill) {
        MysqlQuery query = new MysqlQuery(handle);
        if (billDate == null)
            billDate = new FastDate();
        if (EnableDetailCreateCRCP.isOn(handle))
            buildSqlDetail(handle, query, objCode, fromDate, billDate, currency, toBill);
        else
            buildSql(handle, query, objCode, fromDate, billDate, currency, toBill);
        if (Utils.isEmpty(query.sql().text()))
            return null;
        query.setMaximum(-1);
        query.openReadonly();
        return query.disableStorage();
    }

    /** Refuses a selected row that is no document. */
    default void verifyData(IHandle handle, DataRow row) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("您没有选择对账数据，请选择！"), Utils.isEmpty(row.getString("TBNo_")));
    }

    /** The queue group that transfers the document to its voucher. */
    default String getProject(IHandle handle, String tbNo, TBType tb) {
        return String.format("%s%s(%s)", Lang.as("单据抛转"), tbNo, handle.getCorpNo());
    }

}
