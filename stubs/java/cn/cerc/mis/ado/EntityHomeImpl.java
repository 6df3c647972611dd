package cn.cerc.mis.ado;

/**
 * The holder an entity was read through ({@link EntityOne} or {@link EntityMany}); it saves the entity and
 * knows its position.
 */
public interface EntityHomeImpl {

    void post(CustomEntity entity);

    int findRecNo(CustomEntity entity);

}
