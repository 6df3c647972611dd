/*
 * Queue message holding a document number `apNo` and a `TBStatusEnum` status. Its `validate()`
 * fails on an empty `apNo` before deferring to the parent check.
 */
package com.sytenix.ap.queue.data;

import cn.cerc.db.core.Utils;
import cn.cerc.mis.queue.CustomMessageData;

import site.diteng.common.admin.entity.TBStatusEnum;

public class APWriteBXData extends CustomMessageData {
    private String apNo;
    private TBStatusEnum status;

    public APWriteBXData() {
    }

    /**
     * The `erNo` argument is stored as `apNo`; `setApNo` does the same.
     */
    public APWriteBXData(String erNo, TBStatusEnum status) {
        this.apNo = erNo;
        this.status = status;
    }

    @Override
    public boolean validate() {
        // 单号为空则无效
        if (Utils.isEmpty(apNo)) {
            return false;
        }
        // A null `status` is not checked here, so it passes this override.
        return super.validate();
    }

    public TBStatusEnum getStatus() {
        return status;
    }

    public void setStatus(TBStatusEnum status) {
        this.status = status;
    }

    public String getApNo() {
        return apNo;
    }

    public void setApNo(String erNo) {
        this.apNo = erNo;
    }


}
