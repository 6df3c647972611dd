package cn.cerc.ui.ssr.core;

/** Horizontal alignment (capitalised names). */
public enum AlignEnum {
    Left,
    Center,
    Right;
}
