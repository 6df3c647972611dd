package cn.cerc.ui.page;

/** What an export or print link needs: the service that makes the data and the key of the data. */
public class ExportFile {
    private final String service;
    private final String key;

    public ExportFile(String service, String key) {
        this.service = service;
        this.key = key;
    }

    public String getService() {
        return service;
    }

    public String getKey() {
        return key;
    }
}
