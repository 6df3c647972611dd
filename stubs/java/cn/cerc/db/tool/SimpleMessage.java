/*
 * Builds StateMessage results through ok and fail shortcuts.
 */
package cn.cerc.db.tool;

import cn.cerc.db.core.StateMessage;

public class SimpleMessage extends StateMessage {

    public SimpleMessage(boolean result, String message) {
        super(result, message);
    }

    public static SimpleMessage ok() {
        return new SimpleMessage(true, null);
    }

    public static SimpleMessage ok(String message) {
        return new SimpleMessage(true, message);
    }

    public static SimpleMessage fail(String message) {
        return new SimpleMessage(false, message);
    }
}
