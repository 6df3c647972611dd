package cn.cerc.mis.ado;

public enum UsedEnum {
    未使用,
    使用中;
}
