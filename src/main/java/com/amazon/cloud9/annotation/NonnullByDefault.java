package com.amazon.cloud9.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * If this annotation is applied to a package,
 * all of the elements contained in the package
 * and nested hierarchy should be considered non-nullable,
 * unless explicitly declared differently (e.g.
 * a @nullable-annotated anonymous inner class
 * contained in a @nonnullByDefault class)
 * <p/>
 * If this annotation is applied to a class, constructor
 * or method, the class or method should be considered
 * non-nullable (return values, parameters),
 * unless explicitly declared in other way
 * (e.g. on a method parameter within @nullable-annotated
 * class)
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface NonnullByDefault {

}
