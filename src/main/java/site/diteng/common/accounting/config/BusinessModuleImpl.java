package site.diteng.common.accounting.config;

import site.diteng.common.accounting.entity.BusinessModule;

/**
 * The business modules a corp can switch on for its books (listed in ac_business by their code).
 */
public class BusinessModuleImpl {
    public static final BusinessModule AR = new BusinessModule("AR", "应收管理", 1);
    public static final BusinessModule AP = new BusinessModule("AP", "应付管理", 2);
    public static final BusinessModule CASH = new BusinessModule("CASH", "资金管理", 3);
    public static final BusinessModule CHARGE = new BusinessModule("CHARGE", "费用管理", 4);
    public static final BusinessModule PA = new BusinessModule("PA", "固定资产", 5);
}
