package cn.cerc.mis.core;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.ServerConfig;

/**
 * The platform's tables and books, from the settings ({@code system.manageBook}).
 */
@Component
public class SystemTable implements ISystemTable {

    @Override
    public String getManageBook() {
        return ServerConfig.getProperty("system.manageBook", "000000");
    }

}
