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

    // the other roles, answered by their internal code: a root is its four digits (ACC_1300_ROOT: 1300), a
    // sub-account the root followed by its own digits (ACC_4100_1000: 41001000)

    default String ACC_1121_ROOT() {
        return "1121";
    }

    default String ACC_1200_1000() {
        return "12001000";
    }

    default String ACC_1200_ROOT() {
        return "1200";
    }

    default String ACC_1300_ROOT() {
        return "1300";
    }

    default String ACC_1301_ROOT() {
        return "1301";
    }

    default String ACC_1400_ROOT() {
        return "1400";
    }

    default String ACC_1403_ROOT() {
        return "1403";
    }

    default String ACC_2100_ROOT() {
        return "2100";
    }

    default String ACC_2221_01_ROOT() {
        return "222101";
    }

    default String ACC_2221_02_ROOT() {
        return "222102";
    }

    default String ACC_3100_1010() {
        return "31001010";
    }

    default String ACC_3100_1020() {
        return "31001020";
    }

    default String ACC_3100_1030() {
        return "31001030";
    }

    default String ACC_3100_1040() {
        return "31001040";
    }

    default String ACC_3100_ROOT() {
        return "3100";
    }

    default String ACC_4100_1000() {
        return "41001000";
    }

    default String ACC_4100_1010() {
        return "41001010";
    }

    default String ACC_4100_1020() {
        return "41001020";
    }

    default String ACC_4100_ROOT() {
        return "4100";
    }

    default String ACC_5100_1010() {
        return "51001010";
    }

    default String ACC_5100_1020() {
        return "51001020";
    }

    default String ACC_5100_1030() {
        return "51001030";
    }

    default String ACC_5100_ROOT() {
        return "5100";
    }

    default String ACC_5200_1010() {
        return "52001010";
    }

    default String ACC_5200_1020() {
        return "52001020";
    }

    default String ACC_5200_ROOT() {
        return "5200";
    }

    default String ACC_5300_ROOT() {
        return "5300";
    }
}
