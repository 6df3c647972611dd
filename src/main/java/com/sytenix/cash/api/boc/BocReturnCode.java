package com.sytenix.cash.api.boc;

/**
 * Return codes (status/rspcod) of the boc bank interface; the name is the code, B001 means done.
 */
public enum BocReturnCode {
    B001("交易成功"),
    B002("签到失败"),
    B003("账户余额不足"),
    B004("会话令牌无效或已过期"),
    B005("交易流水号重复"),
    B006("交易数据不正确"),
    B999("系统错误");

    private final String message;

    BocReturnCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
