package site.diteng.common.accounting.config;

/**
 * The accounts a corp's books use for the fixed roles the documents post to: each role is named by its
 * internal code (ACC_1100_ROOT: fixed assets, ACC_1606_ROOT: disposal of fixed assets) and answered with the
 * account code of the corp's chart. accDr and accCr give the side of a voucher line (DrCr_: false debit,
 * true credit).
 */
public interface AccBaseImpl {
    boolean accDr = false;
    boolean accCr = true;

    /** 固定资产 */
    String ACC_1100_ROOT();

    /** 固定资产清理 */
    String ACC_1606_ROOT();

    /** 应付账款 */
    String ACC_2100_ROOT();
}
