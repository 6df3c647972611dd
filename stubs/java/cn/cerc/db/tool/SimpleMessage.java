package cn.cerc.db.tool;

import cn.cerc.db.core.StateMessage;

public class SimpleMessage {

    public static StateMessage ok() {
        return new StateMessage(true, null);
    }

    public static StateMessage ok(String message) {
        return new StateMessage(true, message);
    }

    public static StateMessage fail(String message) {
        return new StateMessage(false, message);
    }
}
