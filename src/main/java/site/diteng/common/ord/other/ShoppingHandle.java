package site.diteng.common.ord.other;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of adding picked items to a document: messages for the user, whether it worked, the
 * document's line count, and the page to go back to.
 */
public class ShoppingHandle {
    private final List<String> messages = new ArrayList<>();
    private boolean result;
    private Integer num;
    private String redirectPage;

    public ShoppingHandle addMessage(String message) {
        if (message != null && !message.isEmpty())
            messages.add(message);
        return this;
    }

    public List<String> getMessages() {
        return messages;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public Integer getNum() {
        return num;
    }

    public void setNum(Integer num) {
        this.num = num;
    }

    public String getRedirectPage() {
        return redirectPage;
    }

    public void setRedirectPage(String redirectPage) {
        this.redirectPage = redirectPage;
    }
}
