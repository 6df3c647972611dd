/*
 * Plain holder for the outcome of one step: an execute type, a resulting state and a free-text
 * remark. There are no defaults or checks, so any field left unset reads back as null.
 */
package com.sytenix.ar.queue.data;

import cn.cerc.db.core.LastModified;

import com.sytenix.ar.entity.QFConversionDetailEntity;

@LastModified(main = "张三", name = "张三", date = "2024-04-17")
public class ChangeResult {

    private QFConversionDetailEntity.ExecuteType executeType;

    private QFConversionDetailEntity.StateEnum stateEnum;

    /**
     * Any string, including null or empty, is stored exactly as given.
     */
    private String remark;

    public QFConversionDetailEntity.StateEnum getStateEnum() {
        return stateEnum;
    }

    public void setStateEnum(QFConversionDetailEntity.StateEnum stateEnum) {
        this.stateEnum = stateEnum;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public QFConversionDetailEntity.ExecuteType getExecuteType() {
        return executeType;
    }

    public void setExecuteType(QFConversionDetailEntity.ExecuteType executeType) {
        this.executeType = executeType;
    }
}
