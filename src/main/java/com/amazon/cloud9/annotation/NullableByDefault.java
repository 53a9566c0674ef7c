package com.amazon.cloud9.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * If this annotation is applied to a package,
 * all of the elements contained in the package
 * hierarchy should be considered nullable,
 * unless explicitly declared differently (e.g.
 * a @nonnull-annotated anonymous inner class
 * contained in a @nullableByDefault class)
 * <p/>
 * If this annotation is applied to a class, constructor
 * or method, the class or method should be considered
 * nullable (return values, parameters),
 * unless explicitly declared in other way
 * (e.g. on a method parameter within @nonnull-annotated
 * class)
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface NullableByDefault {
}
