package site.diteng.common.accounting.services.book.data;

/**
 * 一笔科目发生额（总账）：科目、借贷方向、金额、凭证类别
 */
public class AccData extends AccAmountData {
}
