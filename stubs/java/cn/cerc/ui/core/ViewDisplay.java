package cn.cerc.ui.core;

/** How a column of a configurable layout is shown: user's choice, hidden by default, always shown. */
public enum ViewDisplay {
    选择显示,
    默认隐藏,
    强制显示;
}
