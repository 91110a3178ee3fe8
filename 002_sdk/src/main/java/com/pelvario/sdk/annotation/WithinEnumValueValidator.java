/*
 * Checks that a value equals one of the results of calling a named public no-argument method on
 * each constant of the enum class given in the WithinEnumValue annotation. initialize computes
 * those results once and caches them in the values list. isValid then only looks the value up in
 * that list, so it relies on initialize having run first.
 */
package com.pelvario.sdk.annotation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义式验证器：参数前的使用的自定义式验证器
 */
public class WithinEnumValueValidator implements ConstraintValidator<WithinEnumValue, Object> {
    private static final Logger log = LoggerFactory.getLogger(WithinEnumValueValidator.class);

    /**
     * Stays empty when the annotation names a class that is not an enum, so isValid then rejects
     * every non-null value.
     */
    private final List<Object> values = new ArrayList<>();

    @Override
    public void initialize(WithinEnumValue constraintAnnotation) {
        Class<?> enumClazz = constraintAnnotation.value();
        Object[] enumConstants = enumClazz.getEnumConstants();

        // 不是枚举类直接跳过
        if (enumConstants == null) {
            return;
        }

        Method declaredMethod = null;

        try {
            // getMethod finds only public methods, here ones with no parameters, so a private or
            // parameterised accessor ends in the ValidationException below.
            declaredMethod = enumClazz.getMethod(constraintAnnotation.method());
            declaredMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            log.warn("获取枚举类【{}】的方法【{}】异常", enumClazz, constraintAnnotation.method(), e);
            throw new ValidationException("枚举类" + enumClazz.getName() + "中不存在" + constraintAnnotation.method() + "方法。", e);
        }

        try {
            for (Object enumConstant : enumConstants) {
                // 得到枚举类的在MethodName方法的值
                values.add(declaredMethod.invoke(enumConstant));
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            log.warn("获取枚举类【{}】的枚举值异常", enumClazz, e);
            throw new ValidationException("获取枚举类" + enumClazz.getName() + "中枚举值失败。", e);
        }
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        // contains compares with equals, so the value's type must match the method's return type:
        // if the method returns Integer 1, a Long 1L is rejected. Null always passes, which leaves
        // null checks to other constraints.
        return null == value || values.contains(value);
    }
}
