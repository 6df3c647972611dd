package cn.cerc.mis.ado;

import cn.cerc.db.core.EntityImpl;
import cn.cerc.db.core.IHandle;

/**
 * Base of the entities: one instance field a column (see {@link EntityMeta}). The hooks run before a row is
 * inserted or updated through {@link EntityOne} or {@link EntityMany}.
 */
public class CustomEntity implements EntityImpl {
    private transient EntityHomeImpl entityHome;

    public void onInsertPost(IHandle handle) {

    }

    public void onUpdatePost(IHandle handle) {

    }

    public EntityHomeImpl getEntityHome() {
        return entityHome;
    }

    public void setEntityHome(EntityHomeImpl entityHome) {
        this.entityHome = entityHome;
    }

    /** Saves this entity through its holder (inserting or updating its row). */
    public void post() {
        if (entityHome == null)
            throw new IllegalStateException("entity home is not set");
        entityHome.post(this);
    }

    /** Position (from 1) of this entity in its holder. */
    public int findRecNo() {
        if (entityHome == null)
            throw new IllegalStateException("entity home is not set");
        return entityHome.findRecNo(this);
    }

}
