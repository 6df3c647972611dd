package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fields of headIn that must hold a value before the service method runs. {@code name} is the label shown
 * to the user; {@code message} is the error text, where %s receives the label.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
@Repeatable(DataValidates.class)
public @interface DataValidate {
    String[] value();

    String name() default "";

    String message() default "";
}
