package cn.cerc.mis.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The permission keys that open a form or a service method. {@link #GUEST} needs no user, {@link #USERS}
 * (and a bare annotation) needs a signed-in user; any other key must be granted to the user (one of the
 * listed keys is enough). A super user passes every check.
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {

    String GUEST = "guest";

    String USERS = "users";

    String[] value() default { USERS };

}
