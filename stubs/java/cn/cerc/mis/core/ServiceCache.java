package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Results of a service kept in Redis for {@code expire} seconds, per user and input.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface ServiceCache {
    long expire() default 600;

    ServiceCacheLevel level() default ServiceCacheLevel.user;
}
