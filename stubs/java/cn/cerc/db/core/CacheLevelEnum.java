package cn.cerc.db.core;

public enum CacheLevelEnum {
    Disabled, Redis;
}
