/*
 * Collects one asset log entry through chained setters and inserts it into ware_info_logs, and
 * reads back the latest effective entry for an asset. The setters only store values, so save must
 * come after them. getLastLog ignores those fields and takes its filters as arguments.
 */
package com.sytenix.pa.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

public class SvrWareInfoLogs extends Handle {
    private String corpNo;
    private String assetNo;
    private String deptCode;
    private String userCode;
    private int action;
    private Datetime actionTime;
    private String tb;
    private String tbNo;
    private int it;
    private String remark;
    private String incMethod;

    public SvrWareInfoLogs(IHandle handle) {
        super(handle);
    }

    public SvrWareInfoLogs setCorpNo(String corpNo) {
        this.corpNo = corpNo;
        return this;
    }

    public SvrWareInfoLogs setAssetNo(String assetNo) {
        this.assetNo = assetNo;
        return this;
    }

    public SvrWareInfoLogs setDeptCode(String deptCode) {
        this.deptCode = deptCode;
        return this;
    }

    public SvrWareInfoLogs setUserCode(String userCode) {
        this.userCode = userCode;
        return this;
    }

    public SvrWareInfoLogs setAction(int action) {
        this.action = action;
        return this;
    }

    public SvrWareInfoLogs setActionTime(Datetime actionTime) {
        this.actionTime = actionTime;
        return this;
    }

    public SvrWareInfoLogs setTb(String tb) {
        this.tb = tb;
        return this;
    }

    public SvrWareInfoLogs setTbNo(String tbNo) {
        this.tbNo = tbNo;
        return this;
    }

    public SvrWareInfoLogs setIt(int it) {
        this.it = it;
        return this;
    }

    /**
     * Formats at once, e.g. ("%s to %s", "D1", "D2") stores "D1 to D2"; a format needing more args
     * than given throws from String.format.
     */
    public SvrWareInfoLogs setRemark(String format, Object... args) {
        this.remark = String.format(format, args);
        return this;
    }

    public SvrWareInfoLogs setIncMethod(String incMethod) {
        this.incMethod = incMethod;
        return this;
    }

    // 记录日志
    public void save() throws DataValidateException {
        // Corp, department, user and actionTime must be set, and actionTime must be non-null since
        // its string form is tested. The other fields are written unchecked.
        DataValidateException.stopRun(Lang.as("帐套代码 不允许为空"), Utils.isEmpty(corpNo));
        DataValidateException.stopRun(Lang.as("部门代码 不允许为空"), Utils.isEmpty(deptCode));
        DataValidateException.stopRun(Lang.as("用户代码 不允许为空"), Utils.isEmpty(userCode));
        DataValidateException.stopRun(Lang.as("操作时间 不允许为空"), Utils.isEmpty(actionTime.toString()));
        // A missing document kind is stored as an empty string instead of null.
        if (tb == null) {
            tb = "";
        }

        var cdsLog = new MysqlQuery(this);
        cdsLog.add("select * from %s", "ware_info_logs");
        // A maximum of 0 opens no existing rows; the query only serves to append and post one new
        // row.
        cdsLog.setMaximum(0);
        cdsLog.open();
        cdsLog.append();
        cdsLog.setValue("CorpNo_", corpNo); // 帐套代码
        cdsLog.setValue("DeptCode_", deptCode); // 部门代码
        cdsLog.setValue("UserCode_", userCode); // 用户代码
        cdsLog.setValue("AssetNo_", assetNo); // 资产编号
        cdsLog.setValue("Action_", action); // 操作类型
        cdsLog.setValue("ActionTime_", actionTime.toString()); // 操作时间
        cdsLog.setValue("TB_", tb); // 单据种类
        cdsLog.setValue("TBNo_", tbNo); // 单据编号
        cdsLog.setValue("It_", it); // 项次
        cdsLog.setValue("Remark_", remark); // 备注
        cdsLog.setValue("IncMethod_", incMethod); // 累计折旧方式
        cdsLog.post();
    }

    // 取得最后的一笔操作记录
    public DataRow getLastLog(String corpNo, String assetNo, String fromTB) throws DataValidateException {
        // Returns the newest entry by UID_ for the corp and asset whose Action_ equals the 生效
        // ordinal and whose TB_ differs from fromTB, and throws DataValidateException when none is
        // found.
        var cdsLog = new MysqlQuery(this);
        cdsLog.add("select * from %s", "ware_info_logs");
        cdsLog.addWhere()
                .eq("CorpNo_", corpNo)
                .eq("AssetNo_", assetNo)
                .neq("TB_", fromTB)
                .eq("Action_", ActionType.生效.ordinal())
                .build();
        cdsLog.add("order by UID_ desc");
        cdsLog.setMaximum(1);
        cdsLog.open();
        DataValidateException.stopRun(String.format(Lang.as("%s 操作记录异常，没有找到历史操作记录"), assetNo), cdsLog.eof());
        return cdsLog.current();
    }

    /**
     * getLastLog compares Action_ with these ordinals (撤销 0, 生效 1, 作废 2), so reordering the
     * constants changes which rows it finds.
     */
    enum ActionType {
        撤销, 生效, 作废
    }
}
