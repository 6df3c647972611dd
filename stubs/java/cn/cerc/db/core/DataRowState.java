package cn.cerc.db.core;

/** The state of a record in a record set: unchanged, appended, edited. */
public enum DataRowState {
    None, Insert, Update, Delete;
}
