package site.diteng.common.my.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.trade.other.ICostCalSource;
import site.diteng.common.trade.queue.QueueCostPrice;
import site.diteng.common.trade.queue.data.CostPriceData;

/**
 * Base of the services that set the status of a document of another module (after its sign-off):
 * the head row of the document in its table gets the new status (TBNo_ / Status_ in dataIn, or
 * tb_no_ / status_ for the tables named in lower case). A document type with a moving-cost
 * calculator is queued for the moving cost when the corp costs by moving average (unless
 * NotSendQueue_).
 */
public abstract class TranStatusService extends CustomService {

    /**
     * Sets the status of the document in the table; the head row ends in dataOut.
     */
    protected boolean updateStatus(String table, boolean lowerCase) {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString(lowerCase ? "tb_no_" : "TBNo_");
        if (Utils.isEmpty(tbNo))
            return fail(Lang.as("单号不允许为空"));
        String statusField = lowerCase ? "status_" : "Status_";
        int status = headIn.exists(statusField) ? headIn.getInt(statusField) : 1;
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", table);
        SqlWhere where = query.addWhere();
        where.eq(lowerCase ? "corp_no_" : "CorpNo_", getCorpNo()).eq(lowerCase ? "tb_no_" : "TBNo_", tbNo);
        where.build();
        query.open();
        if (query.eof())
            return fail(String.format(Lang.as("单据 %s 不存在"), tbNo));
        int oldStatus = query.getInt(statusField);
        query.edit();
        query.setValue(statusField, status);
        String updateUser = lowerCase ? "update_user_" : "UpdateUser_";
        String updateDate = lowerCase ? "update_time_" : "UpdateDate_";
        if (query.fields().exists(updateUser))
            query.setValue(updateUser, getUserCode());
        if (query.fields().exists(updateDate))
            query.setValue(updateDate, new Datetime());
        query.post();
        dataOut().head().copyValues(query.current());
        if (!headIn.getBoolean("NotSendQueue_") && oldStatus != status && (status == 1 || oldStatus == 1))
            queueCost(tbNo, status);
        return true;
    }

    private void queueCost(String tbNo, int status) {
        if (ICostCalSource.getBean(Utils.copy(tbNo, 1, 2)) == null)
            return;
        if (CostCalMethod.getMethod(this) != CostCalMethod.CostCalMethodEnum.移动加权平均)
            return;
        SpringBean.get(QueueCostPrice.class).appendToLocal(this, new CostPriceData(tbNo, status));
    }
}
