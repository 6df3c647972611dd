package cn.cerc.db.core;

public enum SqlServerType {
    Mysql, Mssql;
}
