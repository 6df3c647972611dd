/*
 * Queue message consumed by `QueuePFToAP`, holding the payment application number `tbNo`.
 * `setTbNo` returns this for chaining, and `validate()` fails for an empty `tbNo` without
 * consulting the parent check.
 */
package com.sytenix.ap.queue.data;

import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.queue.CustomMessageData;

@LastModified(name = "王五", date = "2024-04-29", main = "张三")
public class PFToApData extends CustomMessageData {
    private String tbNo;

    public String getTbNo() {
        return tbNo;
    }

    public PFToApData setTbNo(String tbNo) {
        this.tbNo = tbNo;
        return this;
    }

    @Override
    public boolean validate() {
        return Utils.isNotEmpty(tbNo)
                && super.validate();
    }

}
