/*
 * Holds the CRM service signs as constants whose key is the nested class name, a dot and the field
 * name, for example "TAppCusInfo.GetCusARAmount". Editing a literal changes the name the sign
 * carries, while renaming a field does not.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class CrmServices {
    public static class SvrCreditLimitApply {
        public static final ServiceSign updateStatus = new ServiceSign("SvrCreditLimitApply.updateStatus");
    }

    /**
     * updateStatus exists here and on SvrCreditLimitApply, but the class prefix keeps the keys
     * apart: "SvrTranKS.updateStatus" against "SvrCreditLimitApply.updateStatus".
     */
    public static class SvrTranKS {
        public static final ServiceSign download = new ServiceSign("SvrTranKS.download");
        public static final ServiceSign modifyHandleStatus = new ServiceSign("SvrTranKS.modifyHandleStatus");
        public static final ServiceSign search = new ServiceSign("SvrTranKS.search");
        public static final ServiceSign updateStatus = new ServiceSign("SvrTranKS.updateStatus");
    }

    public static class TAppCusInfo {
        public static final ServiceSign Download = new ServiceSign("TAppCusInfo.Download");
        public static final ServiceSign DownloadSingle = new ServiceSign("TAppCusInfo.DownloadSingle");
        public static final ServiceSign GetCusARAmount = new ServiceSign("TAppCusInfo.GetCusARAmount");
        public static final ServiceSign getHistory = new ServiceSign("TAppCusInfo.getHistory");
    }

    public static class TAppVipCard {
        public static final ServiceSign Download = new ServiceSign("TAppVipCard.Download");
        public static final ServiceSign Search = new ServiceSign("TAppVipCard.Search");
    }
}
