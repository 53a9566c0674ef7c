/*
 * Single-method contract that yields a value of type T each time get is called.
 */
package com.amazon.ihm.richard.util;

public interface Supplier<T> {
    T get();
}
