/*
 * Names the admin services through ServiceSign constants, each built once from a key made of its
 * nested class name, a dot and its field name, so SvrAdvertDevice.getPlayList carries
 * "SvrAdvertDevice.getPlayList". A caller uses a sign as ScmTools uses its own: callLocal(handle,
 * DataRow of parameters), then isFail or elseThrow().head(). The nested classes hold no state
 * beyond these constants.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class AdminServices {
    /**
     * Three calls come in header/body pairs (append/appendBody, download/downloadBody,
     * modify/modifyBody), and the Body suffix is part of the key, so "SvrAdvertContent.download"
     * and "SvrAdvertContent.downloadBody" are separate calls.
     */
    public static class SvrAdvertContent {
        public static final ServiceSign append = new ServiceSign("SvrAdvertContent.append");
        public static final ServiceSign appendBody = new ServiceSign("SvrAdvertContent.appendBody");
        public static final ServiceSign download = new ServiceSign("SvrAdvertContent.download");
        public static final ServiceSign downloadBody = new ServiceSign("SvrAdvertContent.downloadBody");
        public static final ServiceSign getAdvertContentBody = new ServiceSign("SvrAdvertContent.getAdvertContentBody");
        public static final ServiceSign getAdvertContentBodyAll = new ServiceSign("SvrAdvertContent.getAdvertContentBodyAll");
        public static final ServiceSign modify = new ServiceSign("SvrAdvertContent.modify");
        public static final ServiceSign modifyBody = new ServiceSign("SvrAdvertContent.modifyBody");
        public static final ServiceSign registerDevice = new ServiceSign("SvrAdvertContent.registerDevice");
        public static final ServiceSign search = new ServiceSign("SvrAdvertContent.search");
        public static final ServiceSign searchByUncond = new ServiceSign("SvrAdvertContent.searchByUncond");
        public static final ServiceSign updateDeviceNo = new ServiceSign("SvrAdvertContent.updateDeviceNo");
    }

    public static class SvrAdvertDevice {
        public static final ServiceSign append = new ServiceSign("SvrAdvertDevice.append");
        public static final ServiceSign download = new ServiceSign("SvrAdvertDevice.download");
        public static final ServiceSign getPlayList = new ServiceSign("SvrAdvertDevice.getPlayList");
        public static final ServiceSign modify = new ServiceSign("SvrAdvertDevice.modify");
        public static final ServiceSign search = new ServiceSign("SvrAdvertDevice.search");
    }

    /**
     * GetAllowDraftPrint and Search start with capitals and so sort before workflowEnabled; each
     * key keeps its field's exact case, so copy the spelling rather than normalising it.
     */
    public static class TAppTBOptions {
        public static final ServiceSign GetAllowDraftPrint = new ServiceSign("TAppTBOptions.GetAllowDraftPrint");
        public static final ServiceSign Search = new ServiceSign("TAppTBOptions.Search");
        public static final ServiceSign workflowEnabled = new ServiceSign("TAppTBOptions.workflowEnabled");
    }
}
