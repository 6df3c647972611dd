package site.diteng.common.accounting.config;

/**
 * The base account codes: a root account is its four digits (e.g. 1300), a sub-account the root followed by
 * its own digits (e.g. 4100_1000 is 41001000).
 */
public class AccBaseImpl {

    public String ACC_1100_ROOT() {
        return "1100";
    }

    public String ACC_1121_ROOT() {
        return "1121";
    }

    public String ACC_1200_1000() {
        return "12001000";
    }

    public String ACC_1200_ROOT() {
        return "1200";
    }

    public String ACC_1300_ROOT() {
        return "1300";
    }

    public String ACC_1301_ROOT() {
        return "1301";
    }

    public String ACC_1400_ROOT() {
        return "1400";
    }

    public String ACC_1403_ROOT() {
        return "1403";
    }

    public String ACC_1606_ROOT() {
        return "1606";
    }

    public String ACC_2100_ROOT() {
        return "2100";
    }

    public String ACC_2221_01_ROOT() {
        return "222101";
    }

    public String ACC_2221_02_ROOT() {
        return "222102";
    }

    public String ACC_3100_1010() {
        return "31001010";
    }

    public String ACC_3100_1020() {
        return "31001020";
    }

    public String ACC_3100_1030() {
        return "31001030";
    }

    public String ACC_3100_1040() {
        return "31001040";
    }

    public String ACC_3100_ROOT() {
        return "3100";
    }

    public String ACC_4100_1000() {
        return "41001000";
    }

    public String ACC_4100_1010() {
        return "41001010";
    }

    public String ACC_4100_1020() {
        return "41001020";
    }

    public String ACC_4100_ROOT() {
        return "4100";
    }

    public String ACC_5100_1010() {
        return "51001010";
    }

    public String ACC_5100_1020() {
        return "51001020";
    }

    public String ACC_5100_1030() {
        return "51001030";
    }

    public String ACC_5100_ROOT() {
        return "5100";
    }

    public String ACC_5200_1010() {
        return "52001010";
    }

    public String ACC_5200_1020() {
        return "52001020";
    }

    public String ACC_5200_ROOT() {
        return "5200";
    }

    public String ACC_5300_ROOT() {
        return "5300";
    }
}
