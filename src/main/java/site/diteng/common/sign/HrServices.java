/*
 * Holds the two ServiceSign constants of SvrStaffMan, and each string is the class name, a dot and
 * the field name.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class HrServices {
    public static class SvrStaffMan {
        public static final ServiceSign download = new ServiceSign("SvrStaffMan.download");
        public static final ServiceSign search = new ServiceSign("SvrStaffMan.search");
    }
}
