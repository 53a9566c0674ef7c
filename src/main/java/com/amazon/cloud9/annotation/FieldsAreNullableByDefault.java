package com.amazon.cloud9.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * If this annotation is applied to a package, ALL
 * field and constructor parameters in the package
 * are considered nullable, unless explicitly
 * annotated differently.
 *
 * If this annotation is applied to a class, ALL
 * field and constructor parameters in that class
 * are considered nullable,  unless explicitly
 * annotated differently.
 *
 * If this annotation is applied to a field or
 * method (e.g. a field or method parameter),
 * that parameter or field is considered nullable,
 * unless explicitly annotated differently.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldsAreNullableByDefault {
}
