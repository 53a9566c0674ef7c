/*
 * Types implementing this return a copy of themselves as their own type.
 */
package com.amazon.identity.auth.device;

public interface Copyable<T extends Copyable<T>> extends Cloneable {
   T copy();
}
