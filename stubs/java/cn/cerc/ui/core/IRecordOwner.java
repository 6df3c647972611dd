package cn.cerc.ui.core;

import cn.cerc.db.core.DataRow;

/**
 * A container whose fields edit one record (a form): the fields inside it take their values from
 * {@link #current()} and render as editors.
 */
public interface IRecordOwner {

    DataRow current();
}
