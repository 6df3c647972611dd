package site.diteng.common.accounting.queue.transfer;

/**
 * How a business document goes to the books: the voucher source (bean named by the class's simple
 * name) and the template group chosen for it.
 */
public class TransferAccData {
    private String sourceClass;
    private String tempGroup = "";

    public TransferAccData() {
    }

    public void setSourceClass(Class<?> clazz) {
        this.sourceClass = clazz.getSimpleName();
    }

    /**
     * The bean name of the voucher source.
     */
    public String getSourceClass() {
        return sourceClass;
    }

    public String getTempGroup() {
        return tempGroup;
    }

    public void setTempGroup(String tempGroup) {
        this.tempGroup = tempGroup == null ? "" : tempGroup;
    }
}
