/*
 * Holds static final ServiceSign constants for eight trade service classes, sorted by
 * case-sensitive name, and each string is made of the nested class name, a dot and the field name.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class TradeServices {
    public static class SvrCoupon {
        public static final ServiceSign couponUseDetail = new ServiceSign("SvrCoupon.couponUseDetail");
        public static final ServiceSign searchCusCoupon = new ServiceSign("SvrCoupon.searchCusCoupon");
    }

    /**
     * Every string here starts with SvrMyWorkFlow, so adding a signature means a new field plus a
     * string with that same prefix and the field's exact name.
     */
    public static class SvrMyWorkFlow {
        public static final ServiceSign check = new ServiceSign("SvrMyWorkFlow.check");
        public static final ServiceSign download = new ServiceSign("SvrMyWorkFlow.download");
        public static final ServiceSign existWorkFlow = new ServiceSign("SvrMyWorkFlow.existWorkFlow");
        public static final ServiceSign getAuditRecord = new ServiceSign("SvrMyWorkFlow.getAuditRecord");
        public static final ServiceSign getSendList = new ServiceSign("SvrMyWorkFlow.getSendList");
    }

    public static class SvrProductionWorkOrder {
        /**
         * Uses updateStatus, while TAppTranAG, TAppTranDA and TAppTranOD use update_status and
         * TAppTranBC uses updateStatus1, and these three spellings are distinct names.
         */
        public static final ServiceSign updateStatus = new ServiceSign("SvrProductionWorkOrder.updateStatus");
    }

    public static class SvrYearReport {
        public static final ServiceSign searchFinance = new ServiceSign("SvrYearReport.searchFinance");
    }

    public static class TAppTranAG {
        public static final ServiceSign searchAGAndCR = new ServiceSign("TAppTranAG.searchAGAndCR");
        public static final ServiceSign update_status = new ServiceSign("TAppTranAG.update_status");
    }

    public static class TAppTranBC {
        /**
         * Search2 sorts first because upper case S comes before every lower case letter, and its
         * digit plays no part in that.
         */
        public static final ServiceSign Search2 = new ServiceSign("TAppTranBC.Search2");
        public static final ServiceSign download = new ServiceSign("TAppTranBC.download");
        public static final ServiceSign searchBCAndCR = new ServiceSign("TAppTranBC.searchBCAndCR");
        public static final ServiceSign updateStatus1 = new ServiceSign("TAppTranBC.updateStatus1");
    }

    public static class TAppTranDA {
        public static final ServiceSign update_status = new ServiceSign("TAppTranDA.update_status");
    }

    public static class TAppTranOD {
        public static final ServiceSign update_status = new ServiceSign("TAppTranOD.update_status");
    }
}
