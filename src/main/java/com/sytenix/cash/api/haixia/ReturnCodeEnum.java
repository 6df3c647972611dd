/*
 * Maps return codes from the bank to named constants with an optional remark. getEnum looks a code
 * up by exact string match over the constants in declaration order. An empty, null or unknown code
 * falls back to 交易已拒绝或系统错误, the constant for code 9999.
 */
package com.sytenix.cash.api.haixia;

import cn.cerc.db.core.Utils;

public enum ReturnCodeEnum {
    交易成功("000000", ""),
    /**
     * Two success codes exist, with six and with five zeros, and they are separate constants
     * because getEnum matches exactly.
     */
    交易成功1("00000", ""),
    开始日期不能大于结束日期("05001", ""),
    结束日期不能大于当前日期("05002", ""),
    只能查询两年内的历史交易明细("05003", ""),
    查询日期范围不能超过六个月("05004", ""),
    银行已受理("EB0001", "网上银行及核心落地处理时，返回该状态。"),

    待查询的交易的ERP交易流水号为空("B2E001", ""),
    该账号没有操作银企直连权限("B2E0017", ""),
    会话超时("B2E0018", "会话超时需要重新登录"),
    每次只能查询一个账户("B2E0019", ""),
    只能查询单日历史交易明细("B2E0020", ""),
    只能查询以往历史交易明细("B2E0021", ""),
    值不能为空("B2E0022", ""),
    无记录("B2E0023", ""),
    备注不得超过8个字("B2E0024", ""),
    录入的总笔数与代发表中总笔数不一致("B2E0025", ""),
    录入的总金额与代发表中总金额不一致("B2E0026", ""),
    余额不足("B2E0027", ""),
    不能为空("B2E0028", ""),
    转入方账号不能等于转出方账号("B2E0029", ""),
    请输入有效金额("B2E0030", ""),
    笔数错误("B2E0031", ""),
    账号限额有变更请重新登录安全代理("B2E0032", ""),
    账号不是您设置的定向转账账户("B2E0033", ""),
    收款人账户名不正确("B2E0034", ""),
    与主机通讯失败("B2E0035", ""),
    查询日期不能大于当前日期("B2E0036", ""),
    系统异常("B2E0037", ""),
    交易金额超过账户的单笔交易限额("B2E0038", ""),
    系统响应超时("B2E0039", ""),
    系统暂时无法受理您的请求("B2E0040", ""),
    账号权限不正确("B2E0041", ""),
    付款账户余额不足("B2E0042", ""),
    请输入有效金额1("B2E0043", ""),
    /**
     * Besides matching "9999", this constant is the fallback that getEnum returns for every code
     * it cannot match.
     */
    交易已拒绝或系统错误("9999", "具体看返回的响应信息或交易结果信息");

    private String code;
    private String remark;

    ReturnCodeEnum(String code, String remark) {
        this.code = code;
        this.remark = remark;
    }

    public String getCode() {
        return code;
    }

    /**
     * The setters change the shared enum constant for the whole program, and getEnum then matches
     * the new code.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public static ReturnCodeEnum getEnum(String code) {
        if (Utils.isEmpty(code))
            return ReturnCodeEnum.交易已拒绝或系统错误;
        for (ReturnCodeEnum item : values()) {
            // The comparison is exact and case-sensitive, so "b2e0027" or a code with surrounding
            // spaces finds no match.
            if (item.getCode().equals(code))
                return item;
        }
        return ReturnCodeEnum.交易已拒绝或系统错误;
    }
}
