package site.diteng.common.accounting.config;

import cn.cerc.db.core.IHandle;

/**
 * Gives the base chart of accounts (the fixed account codes the postings use) of a corp.
 */
public class AccBaseFactory {

    public static AccBaseImpl get(IHandle handle) {
        return new AccBaseImpl();
    }
}
