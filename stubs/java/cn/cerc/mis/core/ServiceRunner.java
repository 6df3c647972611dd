package cn.cerc.mis.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.client.ServiceExecuteException;
import redis.clients.jedis.Jedis;

/**
 * Runs a service by its id {@code "<bean>.<method>"}: the bean of that name, its public method of that
 * name, taking {@code (IHandle, DataRow headIn)}, {@code (IHandle, DataSet dataIn)} or nothing (a
 * {@link CustomService}, which works on its own dataIn/dataOut under the caller's session). The
 * {@code @DataValidate} fields are checked on headIn first; a thrown exception becomes a failed dataOut
 * carrying its message. The dataOut answers ok when its state is above 0.
 */
public final class ServiceRunner {
    private static final Logger log = LoggerFactory.getLogger(ServiceRunner.class);

    private ServiceRunner() {
    }

    public static DataSet run(IHandle handle, String id, DataSet dataIn) {
        try {
            return execute(handle, id, dataIn);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            return failure(id, cause);
        } catch (Throwable e) {
            return failure(id, e);
        }
    }

    private static DataSet failure(String id, Throwable e) {
        if (e instanceof DataException || e instanceof ServiceExecuteException)
            log.info("service {} failed: {}", id, e.getMessage());
        else
            log.warn("service {} failed: {}", id, e.getMessage(), e);
        String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        return fail(message);
    }

    private static DataSet fail(String message) {
        DataSet dataOut = new DataSet();
        dataOut.setMessage(message);
        dataOut.setState(0);
        return dataOut;
    }

    private static DataSet execute(IHandle handle, String id, DataSet dataIn) throws Exception {
        int site = id == null ? -1 : id.indexOf('.');
        if (site <= 0)
            return fail(String.format(Lang.as("服务代码错误：%s"), id));
        String beanName = id.substring(0, site);
        String methodName = id.substring(site + 1);
        ApplicationContext context = SpringBean.context();
        if (context == null || !context.containsBean(beanName))
            return fail(String.format(Lang.as("找不到服务：%s"), id));
        Object bean = context.getBean(beanName);
        // a custom service keeps the call's data in itself: a singleton one is not shared between calls
        if (bean instanceof CustomService && context.isSingleton(beanName))
            bean = context.getAutowireCapableBeanFactory().createBean(bean.getClass());
        Method method = findMethod(bean.getClass(), methodName, bean instanceof CustomService);
        if (method == null)
            return fail(String.format(Lang.as("找不到服务：%s"), id));

        String message = validate(bean.getClass(), method, dataIn.head());
        if (message != null)
            return fail(message);

        ServiceCache cache = method.getAnnotation(ServiceCache.class);
        if (cache == null)
            cache = bean.getClass().getAnnotation(ServiceCache.class);
        String cacheKey = null;
        if (cache != null) {
            cacheKey = cacheKey(handle, id, dataIn);
            String json = readCache(cacheKey);
            if (json != null) {
                DataSet cached = new DataSet().setJson(json);
                if (cached.state() <= 0)
                    cached.setState(1);
                return cached;
            }
        }

        DataSet dataOut = invoke(handle, bean, method, dataIn);
        if (cacheKey != null && dataOut.state() > 0)
            writeCache(cacheKey, cache.expire(), dataOut.json());
        // the caller reads the answer from its first record, as after a transfer, wherever the service left it
        dataOut.first();
        return dataOut;
    }

    private static DataSet invoke(IHandle handle, Object bean, Method method, DataSet dataIn) throws Exception {
        Class<?>[] types = method.getParameterTypes();
        Object result;
        if (types.length == 0) {
            CustomService service = (CustomService) bean;
            service.setSession(handle.getSession());
            service.setDataIn(dataIn);
            service.setDataOut(new DataSet());
            service.setMessage("");
            result = method.invoke(bean);
            DataSet dataOut = service.dataOut();
            if (Boolean.FALSE.equals(result)) {
                if (service.message() != null && !service.message().isEmpty())
                    dataOut.setMessage(service.message());
                dataOut.setState(0);
            } else {
                if (service.message() != null && !service.message().isEmpty())
                    dataOut.setMessage(service.message());
                if (dataOut.state() <= 0)
                    dataOut.setState(1);
            }
            return dataOut;
        }
        Object arg = types[1] == DataSet.class ? dataIn : dataIn.head();
        if (bean instanceof IHandle owner)
            owner.setSession(handle.getSession());
        if (bean instanceof CustomService service) {
            // a method of this form may still read the service's own dataIn() and write its dataOut()
            service.setDataIn(dataIn);
            service.setDataOut(new DataSet());
            service.setMessage("");
        }
        result = method.invoke(bean, handle, arg);
        if (result instanceof DataSet dataOut)
            return dataOut;
        DataSet dataOut = new DataSet();
        if (Boolean.FALSE.equals(result))
            dataOut.setState(0);
        else
            dataOut.setState(1);
        return dataOut;
    }

    private static Method findMethod(Class<?> clazz, String name, boolean custom) {
        Method found = null;
        for (Method method : clazz.getMethods()) {
            if (!method.getName().equals(name))
                continue;
            Class<?>[] types = method.getParameterTypes();
            if (types.length == 2 && IHandle.class.isAssignableFrom(types[0])
                    && (types[1] == DataRow.class || types[1] == DataSet.class)) {
                if (found == null || found.isBridge())
                    found = method;
            } else if (types.length == 0 && custom && found == null) {
                found = method;
            }
        }
        return found;
    }

    /** The message of the first {@code @DataValidate} field that headIn lacks, or null. */
    public static String validate(Class<?> clazz, Method method, DataRow headIn) {
        List<DataValidate> items = new ArrayList<>();
        for (DataValidate item : clazz.getAnnotationsByType(DataValidate.class))
            items.add(item);
        for (DataValidate item : method.getAnnotationsByType(DataValidate.class))
            items.add(item);
        for (DataValidate item : items) {
            for (String field : item.value()) {
                if (headIn.exists(field) && headIn.getValue(field) != null && !"".equals(headIn.getString(field)))
                    continue;
                String name = item.name().isEmpty() ? field : Lang.as(item.name());
                if (item.message().isEmpty())
                    return String.format(Lang.as("%s 不允许为空！"), name);
                String message = Lang.as(item.message());
                return message.contains("%s") ? String.format(message, name) : message;
            }
        }
        return null;
    }

    private static String cacheKey(IHandle handle, String id, DataSet dataIn) {
        String text = dataIn.json();
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            text = HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            text = Integer.toHexString(text.hashCode());
        }
        return String.format("service:%s:%s:%s:%s", id, handle.getCorpNo(), handle.getUserCode(), text);
    }

    private static String readCache(String key) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            return jedis.get(key);
        } catch (Exception e) {
            log.warn("service cache read failed: {}", e.getMessage());
            return null;
        }
    }

    private static void writeCache(String key, long expire, String json) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.setex(key, expire, json);
        } catch (Exception e) {
            log.warn("service cache write failed: {}", e.getMessage());
        }
    }

}
