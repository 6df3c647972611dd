/*
 * Holds static final ServiceSign constants for six service classes, and each string is the nested
 * class name, a dot and the field name. Method names such as Append, Download and update_status
 * recur across classes, so a caller reaches one through its nested class, as in TAppDept.Append.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class PdmServices {
    public static class SvrECNChange {
        public static final ServiceSign update_status = new ServiceSign("SvrECNChange.update_status");
    }

    /**
     * TAppBOM sorts before TAppBankInfo because the order is case-sensitive and upper case O comes
     * before lower case a.
     */
    public static class TAppBOM {
        public static final ServiceSign DownloadBOMH_B = new ServiceSign("TAppBOM.DownloadBOMH_B");
        public static final ServiceSign update_status = new ServiceSign("TAppBOM.update_status");
    }

    /**
     * Upper case names come first and lower case ones after, each group in alphabetical order, and
     * a new constant keeps that order and the class.field form of its string.
     */
    public static class TAppBankInfo {
        public static final ServiceSign Append = new ServiceSign("TAppBankInfo.Append");
        public static final ServiceSign Delete = new ServiceSign("TAppBankInfo.Delete");
        public static final ServiceSign Download = new ServiceSign("TAppBankInfo.Download");
        public static final ServiceSign Modify = new ServiceSign("TAppBankInfo.Modify");
        public static final ServiceSign getDefBank = new ServiceSign("TAppBankInfo.getDefBank");
        public static final ServiceSign maxIndex = new ServiceSign("TAppBankInfo.maxIndex");
        public static final ServiceSign updateUsed = new ServiceSign("TAppBankInfo.updateUsed");
    }

    public static class TAppDept {
        public static final ServiceSign Append = new ServiceSign("TAppDept.Append");
        public static final ServiceSign Download = new ServiceSign("TAppDept.Download");
        public static final ServiceSign Search = new ServiceSign("TAppDept.Search");
        public static final ServiceSign downloadSingle = new ServiceSign("TAppDept.downloadSingle");
    }

    public static class TAppObjType {
        public static final ServiceSign Append = new ServiceSign("TAppObjType.Append");
    }

    public static class TAppTaskBOM {
        public static final ServiceSign repairPartInfoBomLevel = new ServiceSign("TAppTaskBOM.repairPartInfoBomLevel");
    }
}
