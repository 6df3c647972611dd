/*
 * Queue message payload that names one document by arNo and carries a take-effect flag; it counts
 * as valid only when arNo is non-empty and the inherited check also passes.
 */
package com.sytenix.ar.queue.data;

import cn.cerc.db.core.Utils;
import cn.cerc.mis.queue.CustomMessageData;

public class ARWriteCusWalletData extends CustomMessageData {
    private String arNo;
    private boolean isTakeEffect;

    public ARWriteCusWalletData() {
    }

    public ARWriteCusWalletData(String arNo, boolean isTakeEffect) {
        this.arNo = arNo;
        this.isTakeEffect = isTakeEffect;
    }

    @Override
    public boolean validate() {
        // An empty arNo fails at once, so the parent's validation is never reached for such a
        // message.
        if (Utils.isEmpty(arNo))
            return false;

        return super.validate();
    }

    public String getArNo() {
        return arNo;
    }

    public void setArNo(String arNo) {
        this.arNo = arNo;
    }

    public boolean isTakeEffect() {
        return isTakeEffect;
    }

    public void setTakeEffect(boolean takeEffect) {
        isTakeEffect = takeEffect;
    }
}
