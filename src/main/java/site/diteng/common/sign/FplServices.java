/*
 * Gathers ServiceSign constants into nested classes, one for each service class, and each is built
 * once as a static final when its nested class is first used. Every string is the nested class
 * name, a dot, then the field name. Both the nested classes and the fields within each one sit in
 * case-sensitive alphabetical order.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class FplServices {
    public static class SvrCPArrangeCar {
        public static final ServiceSign getTCDetailAP = new ServiceSign("SvrCPArrangeCar.getTCDetailAP");
        public static final ServiceSign importTB = new ServiceSign("SvrCPArrangeCar.importTB");
        public static final ServiceSign showTCDetailAP = new ServiceSign("SvrCPArrangeCar.showTCDetailAP");
    }

    public static class SvrCRArrangeCar {
        public static final ServiceSign getTCDetailAR = new ServiceSign("SvrCRArrangeCar.getTCDetailAR");
        public static final ServiceSign searchCRSource = new ServiceSign("SvrCRArrangeCar.searchCRSource");
        public static final ServiceSign showTCDetailAR = new ServiceSign("SvrCRArrangeCar.showTCDetailAR");
    }

    /**
     * The string keeps the spelling SvrDriverDetalis to match the class name, so changing one
     * without the other would make the two disagree.
     */
    public static class SvrDriverDetalis {
        public static final ServiceSign getDriverInfosByCode = new ServiceSign("SvrDriverDetalis.getDriverInfosByCode");
    }

    public static class SvrFinancialSummaryReport {
        public static final ServiceSign recalculate = new ServiceSign("SvrFinancialSummaryReport.recalculate");
        public static final ServiceSign search = new ServiceSign("SvrFinancialSummaryReport.search");
        public static final ServiceSign searchDeptDetail = new ServiceSign("SvrFinancialSummaryReport.searchDeptDetail");
    }

    public static class SvrTranAdvance {
        public static final ServiceSign advanceRollback = new ServiceSign("SvrTranAdvance.advanceRollback");
        public static final ServiceSign verifyCR = new ServiceSign("SvrTranAdvance.verifyCR");
    }
}
