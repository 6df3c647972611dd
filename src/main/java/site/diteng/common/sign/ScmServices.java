/*
 * Holds the four ServiceSign constants of TAppSupInfo, with each string made of the class name, a
 * dot and the field name, and upper case names listed first.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class ScmServices {
    public static class TAppSupInfo {
        public static final ServiceSign Append = new ServiceSign("TAppSupInfo.Append");
        public static final ServiceSign Download = new ServiceSign("TAppSupInfo.Download");
        public static final ServiceSign Search = new ServiceSign("TAppSupInfo.Search");
        public static final ServiceSign getSupAPAmount = new ServiceSign("TAppSupInfo.getSupAPAmount");
    }
}
