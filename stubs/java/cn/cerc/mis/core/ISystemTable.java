package cn.cerc.mis.core;

public interface ISystemTable {

    /** The platform's own corp number. */
    String getManageBook();

}
