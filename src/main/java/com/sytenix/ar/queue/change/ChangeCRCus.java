package com.sytenix.ar.queue.change;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;

import com.sytenix.ar.entity.QFConversionDetailEntity;
import com.sytenix.ar.queue.data.OldChangeNew;
import com.sytenix.ar.queue.data.QueueChangeCRCusData;

/**
 * One kind of document (statement, receipt, payable statement) moved to the target customer of a
 * customer change. Each document either changes whole or is split, and the moves are recorded per
 * source document number.
 */
public abstract class ChangeCRCus {
    private final Map<String, OldChangeNew> oldChangeNew = new LinkedHashMap<>();
    private ChangeCRCus supChangeCRCus;

    /** The document numbers to change. */
    public abstract List<String> groupTBNo(IHandle handle, QueueChangeCRCusData entity);

    /** Moves the selected lines of tbNo to a new document of the target customer. */
    public abstract void splitTBNo(IHandle handle, String tbNo, QueueChangeCRCusData entity) throws Exception;

    /** Gives the whole document tbNo to the target customer. */
    public abstract void wholeOrderChange(IHandle handle, String tbNo, QueueChangeCRCusData entity);

    public abstract QFConversionDetailEntity.ExecuteType getType();

    /** True when every line of tbNo is selected, so the document changes whole. */
    public abstract boolean changeAll(IHandle handle, String tbNo, QueueChangeCRCusData entity);

    /** Runs after all documents are changed, when one of them was split. */
    public void callback(IHandle handle) throws Exception {
    }

    public void change(IHandle handle, QueueChangeCRCusData entity) throws Exception {
        boolean split = false;
        for (String tbNo : groupTBNo(handle, entity)) {
            // a statement line without a receipt (payment) names none
            if (Utils.isEmpty(tbNo))
                continue;
            if (changeAll(handle, tbNo, entity)) {
                wholeOrderChange(handle, tbNo, entity);
                for (QueueChangeCRCusData.TcNoEntity item : entity.getTcNos()) {
                    // only the source documents whose lines are on tbNo keep its number
                    QueueChangeCRCusData one = new QueueChangeCRCusData();
                    one.setCrNo(entity.getCrNo());
                    one.setTcNos(List.of(item));
                    if (!groupTBNo(handle, one).contains(tbNo))
                        continue;
                    OldChangeNew value = oldChangeNew.computeIfAbsent(item.getTcNo(), key -> new OldChangeNew());
                    if (value.getOldValue() == null)
                        value.setOldValue(tbNo);
                    if (value.getNewValue() == null)
                        value.setNewValue(tbNo);
                }
            } else {
                splitTBNo(handle, tbNo, entity);
                split = true;
            }
        }
        if (split)
            callback(handle);
    }

    public Map<String, OldChangeNew> getOldChangeNew() {
        return oldChangeNew;
    }

    public ChangeCRCus getSupChangeCRCus() {
        return supChangeCRCus;
    }

    public void setSupChangeCRCus(ChangeCRCus supChangeCRCus) {
        this.supChangeCRCus = supChangeCRCus;
    }

    protected void putOldValue(String srcNo, String oldValue) {
        oldChangeNew.computeIfAbsent(srcNo, key -> new OldChangeNew()).setOldValue(oldValue);
    }

    protected void putNewValue(String srcNo, String newValue, int newIt) {
        OldChangeNew value = oldChangeNew.computeIfAbsent(srcNo, key -> new OldChangeNew());
        value.setNewValue(newValue);
        value.setNewIt(newIt);
    }

    protected void putArApValue(String srcNo, String arApValue) {
        oldChangeNew.computeIfAbsent(srcNo, key -> new OldChangeNew()).setArApValue(arApValue);
    }
}
