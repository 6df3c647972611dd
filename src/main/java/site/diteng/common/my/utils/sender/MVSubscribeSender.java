package site.diteng.common.my.utils.sender;

/**
 * In-app message to a user who subscribed to the changes of a document.
 */
public class MVSubscribeSender extends MVDefaultSender {

    public MVSubscribeSender(String userCode, String subject, String content) {
        super(userCode, subject, content);
    }

    @Override
    public MVSubscribeSender append(String text) {
        super.append(text);
        return this;
    }
}
