package cn.cerc.mis.core;

public enum ServiceCacheLevel {
    user
}
