/*
 * String constants naming cart edit contexts. The private constructor keeps this holder from being
 * instantiated.
 */
package com.amazon.ihm.snoo;

/*
 * Constants for cart edit context
 */
public final class CartEditContext {
    public static final String CILO = "CILO";
    public static final String YOUR_CART = "YOUR_CART";
    public static final String COMPLETED = "COMPLETED";

    private CartEditContext() {
    }
}
