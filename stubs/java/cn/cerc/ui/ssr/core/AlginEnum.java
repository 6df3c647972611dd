package cn.cerc.ui.ssr.core;

/** Horizontal alignment of a block's content. */
public enum AlginEnum {
    left,
    center,
    right;
}
