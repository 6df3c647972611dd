package site.diteng.common.my.utils.sender;

/**
 * In-app message about a sign-off; its text may be built from formats.
 */
public class MVWorkflowSender extends MVDefaultSender {

    public MVWorkflowSender(String userCode, String subject, String content) {
        super(userCode, subject, content);
    }

    @Override
    public MVWorkflowSender append(String text) {
        super.append(text);
        return this;
    }

    public MVWorkflowSender append(String format, Object... args) {
        super.append(String.format(format, args));
        return this;
    }
}
