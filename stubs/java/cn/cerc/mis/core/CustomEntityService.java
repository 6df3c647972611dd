package cn.cerc.mis.core;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityMeta;

/**
 * A service with typed input: its sign is {@code "<bean>.execute"}; headIn and the body rows of dataIn become
 * entities of the first two type arguments, the head is checked by {@link #validateHeadIn}, then
 * {@link #process} gives dataOut.
 */
public abstract class CustomEntityService<HI extends CustomEntity, BI extends CustomEntity, HO extends CustomEntity, BO extends CustomEntity>
        implements IService {

    public DataSet execute(IHandle handle, DataSet dataIn) throws DataException {
        EntityMeta headMeta = EntityMeta.get(getHeadInClass());
        HI headIn = headMeta.asEntity(dataIn.head());
        validateHeadIn(headIn);
        EntityMeta bodyMeta = EntityMeta.get(getBodyInClass());
        List<BI> bodyIn = new ArrayList<>();
        for (DataRow row : dataIn.records())
            bodyIn.add(bodyMeta.asEntity(row));
        return process(handle, headIn, bodyIn);
    }

    protected abstract DataSet process(IHandle handle, HI headIn, List<BI> bodyIn) throws DataException;

    protected void validateHeadIn(HI headIn) throws DataValidateException {

    }

    @SuppressWarnings("unchecked")
    private <C> Class<C> typeArgument(int index) {
        Class<?> clazz = getClass();
        while (clazz != null && clazz.getSuperclass() != CustomEntityService.class)
            clazz = clazz.getSuperclass();
        if (clazz != null) {
            Type type = clazz.getGenericSuperclass();
            if (type instanceof ParameterizedType pt) {
                Type arg = pt.getActualTypeArguments()[index];
                if (arg instanceof Class<?> c)
                    return (Class<C>) c;
                if (arg instanceof ParameterizedType p && p.getRawType() instanceof Class<?> c)
                    return (Class<C>) c;
            }
        }
        return (Class<C>) CustomEntity.class;
    }

    public Class<HI> getHeadInClass() {
        return typeArgument(0);
    }

    public Class<BI> getBodyInClass() {
        return typeArgument(1);
    }

    public Class<HO> getHeadOutClass() {
        return typeArgument(2);
    }

    public Class<BO> getBodyOutClass() {
        return typeArgument(3);
    }

}
