package cn.cerc.mis.core;

public class SystemBuffer {

    public enum User {
        ExportKey
    }

}
