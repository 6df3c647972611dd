package site.diteng.common.accounting.config;

import cn.cerc.db.core.IHandle;

/**
 * The accounts of the corp's books by role (see {@link AccBaseImpl}), as the chart of the enterprise
 * accounting standard numbers them.
 */
public class AccBaseFactory {

    public static AccBaseImpl get(IHandle handle) {
        return new AccBaseImpl() {
            @Override
            public String ACC_1100_ROOT() {
                return "1601";
            }

            @Override
            public String ACC_1606_ROOT() {
                return "1606";
            }
        };
    }
}
