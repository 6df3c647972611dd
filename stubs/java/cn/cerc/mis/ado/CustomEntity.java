package cn.cerc.mis.ado;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityImpl;
import cn.cerc.db.core.IHandle;

/**
 * Base of the entities: one instance field a column (see {@link EntityMeta}). The hooks run before a row is
 * inserted or updated through {@link EntityOne} or {@link EntityMany}.
 */
public class CustomEntity implements EntityImpl {
    private transient EntityHomeImpl entityHome;

    /** A new row records who made it and when (AppUser_, AppDate_), where the entity has them and leaves them empty. */
    public void onInsertPost(IHandle handle) {
        EntityMeta meta = EntityMeta.get(getClass());
        if (meta.getValue(this, "AppUser_") == null)
            meta.setValue(this, "AppUser_", handle.getUserCode());
        if (meta.getValue(this, "AppDate_") == null)
            meta.setValue(this, "AppDate_", new Datetime());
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
