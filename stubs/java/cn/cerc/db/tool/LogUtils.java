package cn.cerc.db.tool;

/** Where a log call comes from. */
public class LogUtils {

    /** The calling class, method and line: "Class.method:line". */
    public static String line() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StackTraceElement caller = stack.length > 2 ? stack[2] : stack[stack.length - 1];
        return String.format("%s.%s:%d", caller.getClassName(), caller.getMethodName(), caller.getLineNumber());
    }
}
