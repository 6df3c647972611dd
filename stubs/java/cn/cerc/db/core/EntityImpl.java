package cn.cerc.db.core;

/** Marker of entity classes. */
public interface EntityImpl {
}
