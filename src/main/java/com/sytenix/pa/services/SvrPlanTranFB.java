/*
 * Serves two requests over the FB documents, with headers in ware_fbh and lines in ware_fbb.
 * search joins header, line and ware_basic rows under the caller's filters, copies them into the
 * response, then fills department, user and class names from batch entity lookups. update_finish
 * walks the incoming rows inside one transaction, reloads each line, checks the ware.tran.inout
 * passport and moves the line's Finish_ state to 0 or 2. Each change is followed by a WarePlanLogs
 * entry tagged with the FB type.
 */
package com.sytenix.pa.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.pa.entity.WareClassEntity;
import com.sytenix.pa.entity.WareFinish;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.person.entity.PhrEntity;

@Description("\u8d44\u4ea7\u8bf7\u8d2d\u8fdb\u5ea6")
@Component
@Scope("prototype")
public class SvrPlanTranFB extends CustomService {

    /**
     * Company, header Status_ 1 and the FB type are always applied. Other filters depend on head
     * fields being present, and the free-text search covers only header and line remarks, document
     * number and user code.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Status_", 1);
        // TBDate_To is read only when TBDate_From is present.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        f.byField("TB_", TBType.FB.name());
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("Finish_"))
            f.byField("b.Finish_", headIn.getInt("Finish_"));
        if (headIn.hasValue("DeptCode_"))
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[] {
                    "h.Remark_", "h.TBNo_", "h.UserCode_", "b.Remark_" }, headIn.getString("SearchText_"));
        // SupName_ is taken from the header itself, so no supplier lookup is needed; Stock_ comes
        // from the ware_basic row that matches the line's WareCode_.
        f.add("select b.*,s.Stock_,h.TBDate_,h.UserCode_,h.DeptCode_,h.SupName_ from %s h", "ware_fbh");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ware_fbb");
        // Because this is an inner join, a line whose WareCode_ has no ware_basic row for the
        // company is not returned.
        f.add("inner join %s s on s.CorpNo_=b.CorpNo_ and s.WareCode_=b.WareCode_", "ware_basic");
        f.setOrderText("order by h.TBDate_,h.TBNo_");
        f.open();
        // The loop below edits the response dataset that received the rows.
        DataSet dataOut = this.dataOut().appendDataSet(f.dataSet());

        var findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        var phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        // The batches are built once and reused for every row of the loop.
        var wareBatch = EntityQuery.findBatch(this, WareClassEntity.class);

        while (dataOut.fetch()) {
            var deptName = findBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
            dataOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("UserCode_")));
            // WareName_ is resolved from the line's ClassCode_ (part of b.*), not from a join, so
            // it is not available to the SearchText_ filter.
            dataOut.setValue("WareName_", wareBatch.getOrDefault(WareClassEntity::getClassName_, dataOut.getString("ClassCode_")));
        }
        return true;
    }

    /**
     * 请购结案
     *  * 1、传入请购单号、单据行号、请购结案操作(0/2)、结案备注，更新数据，并记录操作日志
     *      * 2、如果是取消结案，同样更新备注并记录操作日志
     *
     * @return 成功/失败
     */
    public boolean update_finish() throws DataValidateException, WorkingException {
        // Each input row names a line by TBNo_ and It_, with Value as the requested state and
        // FinishRemark_ as the note.
        var dataIn = dataIn();
        // 需要操作权限：采购
        PassportRecord ps = new PassportRecord(this, "ware.tran.inout");

        // One transaction covers every row; commit is reached only if no row returns fail() or
        // throws.
        try (var tx = new Transaction(this)) {
            while (dataIn.fetch()) {
                var tbNo = dataIn.getString("TBNo_");
                var it = dataIn.getInt("It_");
                var finish = dataIn.getInt("Value");
                var finishRemark = dataIn.getString("FinishRemark_");
                // 检查单据是否存在且是否允许
                MysqlQuery cdsTranB = new MysqlQuery(this);
                // The Final_ = 1 condition makes a non-final line look the same as a missing one
                // to the eof check.
                cdsTranB.add("select * from %s", "ware_fbb");
                cdsTranB.addWhere()
                        .eq("CorpNo_", this.getCorpNo())
                        .eq("Final_", 1)
                        .eq("TBNo_", tbNo)
                        .eq("It_", it)
                        .build();
                cdsTranB.open();
                var errorMsg = String.format(Lang.as("\u8ba2\u5355 %s-%s \u4e0d\u5b58\u5728"), tbNo, it);
                // The call stops with a validation exception when the query found no row.
                DataValidateException.stopRun(errorMsg, cdsTranB.eof());

                // 只有审核过的才允许结案
                if (!cdsTranB.getBoolean("Final_")) {
                    return fail(Lang.as("\u8349\u7a3f\u6216\u4f5c\u5e9f\u72b6\u6001\u7684\u5355\u636e\u4e0d\u5141\u8bb8\u7ed3\u6848"));
                }

                // 状态未变化则跳过
                if (cdsTranB.getInt("Finish_") == finish) {
                    continue;
                }

                switch (finish) {
                    case 0 -> {
                        // 取消结案需要检查操作权限
                        if (!ps.isCancel()) {
                            return fail(Lang.as("\u60a8\u6ca1\u6709\u8bf7\u8d2d\u5355\u53cd\u7ed3\u6848\u7684\u6743\u9650"));
                        }

                        cdsTranB.edit();
                        cdsTranB.setValue("FinishRemark_", finishRemark);
                        // The stored value is the enum constant's ordinal.
                        cdsTranB.setValue("Finish_", WareFinish.未完成.ordinal());
                        cdsTranB.post();

                        // The log entry reads WareCode_ from the line after it has been posted.
                        new WarePlanLogs(this)
                                .setCorpNo(this.getCorpNo())
                                .setTb(TBType.FB.name())
                                .setTbNo(tbNo)
                                .setIt(it)
                                .setWareCode(cdsTranB.getString("WareCode_"))
                                .setUpdateUser(this.getUserCode())
                                .setContent(Lang.as("\u53d6\u6d88\u8bf7\u8d2d\u5355\u7ed3\u6848"))
                                .save();
                    }
                    case 2 -> {
                        // 如果是结案需要检查操作权限
                        if (!ps.isFinish()) {
                            return fail(Lang.as("\u60a8\u6ca1\u6709\u8bf7\u8d2d\u5355\u7ed3\u6848\u7684\u6743\u9650"));
                        }

                        cdsTranB.edit();
                        cdsTranB.setValue("FinishRemark_", finishRemark);
                        cdsTranB.setValue("Finish_", WareFinish.已结案.ordinal());
                        cdsTranB.post();

                        new WarePlanLogs(this)
                                .setCorpNo(this.getCorpNo())
                                .setTb(TBType.FB.name())
                                .setTbNo(tbNo)
                                .setIt(it)
                                .setWareCode(cdsTranB.getString("WareCode_"))
                                .setUpdateUser(this.getUserCode())
                                .setContent(Lang.as("\u8bf7\u8d2d\u5355\u5df2\u7ed3\u6848"))
                                .save();
                    }
                    // A target other than 0 or 2 throws, and the transaction is left uncommitted.
                    default -> throw new WorkingException(Lang.as("\u975e\u6cd5\u7684\u72b6\u6001\u53d8\u66f4!"));
                }
            }
            tx.commit();
        }
        return true;
    }
}
