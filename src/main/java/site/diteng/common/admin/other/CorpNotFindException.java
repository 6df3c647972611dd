/*
 * Extends RuntimeException and only passes its message on, so callers need no throws clause.
 */
package site.diteng.common.admin.other;

/**
 * 找不到帐套：构造参数为帐套代码或说明。
 * 不受检：有页面方法未声明它却以 orElseThrow 抛出（如付款单明细页）。
 */
public class CorpNotFindException extends RuntimeException {

    public CorpNotFindException(String message) {
        super(message);
    }

}
