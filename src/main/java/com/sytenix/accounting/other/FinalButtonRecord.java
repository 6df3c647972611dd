/*
 * Holds a document's status code and flow user and turns them into a display label through
 * getName. The enabled flag is stored on its own and starts out false.
 */
package com.sytenix.accounting.other;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.DataValidateException;

public class FinalButtonRecord {
    // 单据状态（-1, 0, 1）
    // 1：生效
    // 0：撤消
    // -1：作废
    private int value;
    // 是否可编辑
    private boolean enabled;
    private String flowUser;
    
    /**
     * Unlike setValue, the constructor skips the -1..1 range check. Only through it can getName
     * fall back to the plain number.
     */
    public FinalButtonRecord(int value, String flowUser) {
        super();
        this.value = value;
        this.flowUser = flowUser;
    }
    
    public int getValue() {
        return value;
    }
    
    public void setValue(int value) throws DataValidateException {
        if (value < -1 || value > 1)
            throw new DataValidateException(Lang.as("非法的单据状态值！"));

        this.value = value;
    }
    
    public String getName() {
        String name = "" + value;
        switch (value) {
        case -1:
            name = Lang.as("作废单据");
            break;
        case 0:
            name = Lang.as("撤消单据");
            break;
        case 1:
            // With status 1 the flow user picks the label: null or empty gives the effective
            // label, "(wait)" the sent-for-signing label, and anything else the approved label.
            if (this.flowUser == null || "".equals(this.flowUser))
                name = Lang.as("生效单据");
            else if ("(wait)".equals(this.flowUser))
                name = Lang.as("送签单据");
            else
                name = Lang.as("核准单据");
            break;
        }
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
