/*
 * Bean Validation constraint for fields and parameters, checked by WithinEnumValueValidator. The
 * value must match what the named method returns for one of the given enum's constants. By default
 * that method is ordinal, so an enum with three constants accepts 0 to 2.
 */
package com.pelvario.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * 取值须在枚举类各常量的method方法结果之内，默认为常量的序号
 */
@Documented
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = WithinEnumValueValidator.class)
public @interface WithinEnumValue {
    Class<?> value();

    String method() default "ordinal";

    String message() default "参数值不在枚举范围内";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
