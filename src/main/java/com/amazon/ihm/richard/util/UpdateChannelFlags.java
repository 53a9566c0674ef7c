package com.amazon.ihm.richard.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be used on method parameters or methods that are expected to be an int which is an update
 * channel flag defined by this class. Use the <code>|</code> operator to combine channel flags together. Below is the
 * list of supported channel flags:
 * <ul>
 * <li>{@link #DEV}</li>
 * <li>{@link #CANARY}</li>
 * <li>{@link #STABLE}</li>
 * </ul>
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.PARAMETER, ElementType.METHOD})
public @interface UpdateChannelFlags {
    // Each flag is a separate bit, so any combination is unique; for example, DEV | STABLE is 5.
    // SOURCE retention means the annotation is checked only at compile time.
    int DEV = 1;

    int CANARY = 2;

    int STABLE = 4;
}
