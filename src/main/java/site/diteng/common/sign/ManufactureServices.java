/*
 * Holds static final ServiceSign constants for four service classes, three of which name an
 * update_status method, so only the nested class tells those apart. Each string is the nested
 * class name, a dot, then the field name.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class ManufactureServices {
    public static class SvrTranAM {
        public static final ServiceSign update_status = new ServiceSign("SvrTranAM.update_status");
    }

    public static class SvrTranEO {
        public static final ServiceSign update_status = new ServiceSign("SvrTranEO.update_status");
    }

    /**
     * Fields sort upper case before lower case, so getDetailOut and update_status come after the
     * Ord and OD names, and each string repeats its field letter for letter.
     */
    public static class TAppODToTB {
        public static final ServiceSign AppendOrdCost = new ServiceSign("TAppODToTB.AppendOrdCost");
        public static final ServiceSign DownloadOrdCost = new ServiceSign("TAppODToTB.DownloadOrdCost");
        public static final ServiceSign ModifyOrdCost = new ServiceSign("TAppODToTB.ModifyOrdCost");
        public static final ServiceSign SearchODToCost = new ServiceSign("TAppODToTB.SearchODToCost");
        public static final ServiceSign SearchOrdCost = new ServiceSign("TAppODToTB.SearchOrdCost");
        public static final ServiceSign getDetailOut = new ServiceSign("TAppODToTB.getDetailOut");
        public static final ServiceSign update_status = new ServiceSign("TAppODToTB.update_status");
    }

    public static class TAppTranBA {
        public static final ServiceSign update_status = new ServiceSign("TAppTranBA.update_status");
    }
}
