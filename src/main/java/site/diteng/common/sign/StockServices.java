/*
 * Holds static final ServiceSign constants for nine stock service classes, with nested classes and
 * fields alike in case-sensitive alphabetical order. Each string is the nested class name, a dot
 * and the field name.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class StockServices {
    public static class SvrTranAO {
        public static final ServiceSign update_status = new ServiceSign("SvrTranAO.update_status");
    }

    public static class SvrTranBO {
        public static final ServiceSign update_status = new ServiceSign("SvrTranBO.update_status");
    }

    /**
     * The status method here is updateStatus, not update_status as in SvrTranAO and SvrTranBO, so
     * code that handles several of these classes cannot share one field name.
     */
    public static class SvrTranRN {
        public static final ServiceSign updateStatus = new ServiceSign("SvrTranRN.updateStatus");
    }

    public static class TAppInOutBalanceAnalysis {
        public static final ServiceSign Search = new ServiceSign("TAppInOutBalanceAnalysis.Search");
        public static final ServiceSign SearchOther = new ServiceSign("TAppInOutBalanceAnalysis.SearchOther");
    }

    public static class TAppPartStock {
        /**
         * Search_StockTotal_2_detail sits between _2 and _3 because names compare character by
         * character, and the longer name that shares the _2 prefix sorts after it.
         */
        public static final ServiceSign Search_StockTotal_1 = new ServiceSign("TAppPartStock.Search_StockTotal_1");
        public static final ServiceSign Search_StockTotal_2 = new ServiceSign("TAppPartStock.Search_StockTotal_2");
        public static final ServiceSign Search_StockTotal_2_detail = new ServiceSign("TAppPartStock.Search_StockTotal_2_detail");
        public static final ServiceSign Search_StockTotal_3 = new ServiceSign("TAppPartStock.Search_StockTotal_3");
        public static final ServiceSign download = new ServiceSign("TAppPartStock.download");
    }

    public static class TAppStockCW {
        public static final ServiceSign GetPartCWList = new ServiceSign("TAppStockCW.GetPartCWList");
    }

    public static class TAppTranAB {
        public static final ServiceSign update_status = new ServiceSign("TAppTranAB.update_status");
    }

    public static class TAppTranAE {
        /**
         * The trailing 1 is part of the name in both the field and the string.
         */
        public static final ServiceSign updateStatus1 = new ServiceSign("TAppTranAE.updateStatus1");
    }

    public static class TAppTranAH {
        public static final ServiceSign update_status = new ServiceSign("TAppTranAH.update_status");
    }
}
