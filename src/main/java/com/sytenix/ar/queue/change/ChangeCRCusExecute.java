/*
 * Drives a customer change of a receivable statement from start to finish. createChange builds the
 * three ChangeCRCus steps, and execute runs them, writes a versioned record of the run and then
 * calls every IChangeCRCusExecute plugin. createChange must be called before execute, since
 * execute only walks the changes list, and record reads the statement and payable steps by
 * positions 0 and 2. The handle and change data are shared by all steps, and results gathers one
 * ChangeResult per step in run order.
 */
package com.sytenix.ar.queue.change;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;

import com.sytenix.ar.entity.QFConversionDetailEntity;
import com.sytenix.ar.queue.change.impl.IChangeCRCusExecute;
import com.sytenix.ar.queue.data.ChangeResult;
import com.sytenix.ar.queue.data.OldChangeNew;
import com.sytenix.ar.queue.data.QueueChangeCRCusData;

/**
 * Runs a customer change of a receivable statement: the statement first, then the receipts of its
 * lines, then the payable statements, then the plugins that change the source documents. Each step
 * ends with a result; a failed step does not stop the next ones.
 */
public class ChangeCRCusExecute {
    private static final Logger log = LoggerFactory.getLogger(ChangeCRCusExecute.class);
    private final IHandle handle;
    private final QueueChangeCRCusData entity;
    /**
     * Filled by createChange in the order statement, receipt, payable statement; record depends on
     * indexes 0 and 2 keeping that order.
     */
    private final List<ChangeCRCus> changes = new ArrayList<>();
    /**
     * One entry per step, added by execute in step order and written by record as detail rows.
     */
    private final List<ChangeResult> results = new ArrayList<>();

    public ChangeCRCusExecute(IHandle handle, QueueChangeCRCusData entity) {
        this.handle = handle;
        this.entity = entity;
    }

    public void createChange() {
        // Built through create, so Spring fields are wired whenever a context exists.
        ChangeCRCus cr = create(ChangeCRCusCR.class);
        ChangeCRCus ar = create(ChangeCRCusAR.class);
        // The receipt step gets the statement step as its parent, so it can reach the statement
        // step's state through getSupChangeCRCus.
        ar.setSupChangeCRCus(cr);
        ChangeCRCus cp = create(ChangeCRCusCP.class);
        changes.add(cr);
        changes.add(ar);
        changes.add(cp);
    }

    public void execute() {
        for (ChangeCRCus change : changes) {
            ChangeResult result = new ChangeResult();
            result.setExecuteType(change.getType());
            // Each step is caught on its own: a failure is logged and marked 执行失败, and its message
            // becomes the remark.
            try {
                change.change(handle, entity);
                result.setStateEnum(QFConversionDetailEntity.StateEnum.执行成功);
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
                result.setStateEnum(QFConversionDetailEntity.StateEnum.执行失败);
                result.setRemark(e.getMessage());
            }
            results.add(result);
        }
        // record runs even when every step failed, so each attempt gets its own version.
        record();
        ApplicationContext context = SpringBean.context();
        // Outside a Spring context no plugins are looked up, and the change ends after recording.
        if (context == null)
            return;
        // Plugins run after record, so their outcome never reaches t_qf_conversion_detail, and a
        // failing plugin is only logged.
        for (IChangeCRCusExecute plugin : context.getBeansOfType(IChangeCRCusExecute.class).values()) {
            try {
                plugin.changeSrc(handle, entity);
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
            }
        }
    }

    /**
     * Keeps the change as the next version of the statement's customer changes: the change (t_qf_conversion),
     * the documents it moved with their old and new statements (t_qf_conversion_body) and how each step ran
     * (t_qf_conversion_detail).
     */
    private void record() {
        String corpNo = handle.getCorpNo();
        String crNo = entity.getCrNo();
        MysqlQuery last = new MysqlQuery(handle);
        last.add("select max(change_version_) as version_ from %s", "t_qf_conversion");
        last.addWhere().eq("CorpNo_", corpNo).eq("tb_no_", crNo).build();
        last.openReadonly();
        // The new version is one past the highest stored for this statement, e.g. a stored 3 gives
        // 4.
        int version = last.getInt("version_") + 1;
        // Both maps are keyed by source document number: crMap holds the statement moves, and
        // cpMap the old and new payable statements.
        Map<String, OldChangeNew> crMap = changes.get(0).getOldChangeNew();
        Map<String, OldChangeNew> cpMap = changes.get(2).getOldChangeNew();

        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", "t_qf_conversion");
        // Opened on the new version's key, so the query is used only to append the head row.
        head.addWhere().eq("CorpNo_", corpNo).eq("tb_no_", crNo).eq("change_version_", version).build();
        head.open();
        head.append();
        head.setValue("CorpNo_", corpNo);
        head.setValue("tb_no_", crNo);
        head.setValue("change_version_", version);
        // Uses the requested change date, else the current time.
        head.setValue("tb_date_", entity.getChangeDate() != null ? entity.getChangeDate() : new Datetime());
        // Takes the first new statement number in insertion order from the statement step, or
        // empty when that step recorded none.
        head.setValue("target_no_", crMap.values().stream().map(OldChangeNew::getNewValue).filter(v -> v != null)
                .findFirst().orElse(""));
        head.setValue("cus_code_", entity.getCusCode());
        head.setValue("target_cus_code_", entity.getTargetCusCode());
        head.setValue("reason_", entity.getReason());
        head.setValue("create_user_", handle.getUserCode());
        head.setValue("create_time_", new Datetime());
        head.setValue("update_user_", handle.getUserCode());
        head.setValue("update_time_", new Datetime());
        head.post();

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", "t_qf_conversion_body");
        body.addWhere().eq("CorpNo_", corpNo).eq("tb_no_", crNo).eq("change_version_", version).build();
        body.open();
        // it_ numbers the rows from 1 in the order of the request's source documents.
        int it = 0;
        for (QueueChangeCRCusData.TcNoEntity item : entity.getTcNos()) {
            // A source document that the payable step did not record gets empty old and new
            // payable numbers.
            OldChangeNew cp = cpMap.get(item.getTcNo());
            body.append();
            body.setValue("CorpNo_", corpNo);
            body.setValue("tb_no_", crNo);
            body.setValue("change_version_", version);
            body.setValue("it_", ++it);
            // Stores the enum constant's name, or empty when the type is absent.
            body.setValue("src_tb_", item.getTb() == null ? "" : item.getTb().name());
            body.setValue("src_no_", item.getTcNo());
            body.setValue("src_cp_no_", cp == null ? "" : cp.getOldValue());
            body.setValue("tgt_cp_no_", cp == null ? "" : cp.getNewValue());
            body.post();
        }

        MysqlQuery detail = new MysqlQuery(handle);
        detail.add("select * from %s", QFConversionDetailEntity.TABLE);
        detail.addWhere().eq("CorpNo_", corpNo).eq("tb_no_", crNo).eq("change_version_", version).build();
        detail.open();
        for (ChangeResult result : results) {
            detail.append();
            detail.setValue("CorpNo_", corpNo);
            detail.setValue("tb_no_", crNo);
            detail.setValue("change_version_", version);
            // Step type and state are stored as enum ordinals, so reordering those enum constants
            // would change the meaning of rows already stored.
            detail.setValue("execute_type_", result.getExecuteType().ordinal());
            detail.setValue("state_", result.getStateEnum().ordinal());
            detail.setValue("date_", new Datetime());
            detail.setValue("remark_", result.getRemark());
            detail.post();
        }
    }

    public List<ChangeResult> getResults() {
        return results;
    }

    /**
     * Uses Spring's createBean when a context is present, so each call gives a new instance with
     * injection applied; otherwise it uses the no-arg constructor, and reflective failures are
     * rethrown as IllegalStateException.
     */
    private <T extends ChangeCRCus> T create(Class<T> clazz) {
        ApplicationContext context = SpringBean.context();
        if (context != null)
            return context.getAutowireCapableBeanFactory().createBean(clazz);
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
