package site.diteng.common.ar.queue.data;

import cn.cerc.db.core.Utils;
import cn.cerc.mis.queue.CustomMessageData;

/**
 * The month (yyyyMM) whose customer receivable statements are to be built for a corp; autoTask tells a
 * scheduled run from one a user asked for.
 */
public class CusARBillData extends CustomMessageData {
    private String corpNo;
    private String ym;
    private boolean autoTask = true;

    public CusARBillData() {
    }

    public CusARBillData(String corpNo, String ym) {
        this.corpNo = corpNo;
        this.ym = ym;
    }

    @Override
    public boolean validate() {
        return !Utils.isEmpty(corpNo) && !Utils.isEmpty(ym);
    }

    public String getCorpNo() {
        return corpNo;
    }

    public String getYm() {
        return ym;
    }

    public boolean isAutoTask() {
        return autoTask;
    }

    public void setAutoTask(boolean autoTask) {
        this.autoTask = autoTask;
    }
}
