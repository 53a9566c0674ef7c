/*
 * String constants naming reversal component types. The private constructor blocks instantiation,
 * and values must be compared as strings with equals.
 */
package com.amazon.ihm.snoo;

public final class ReversalComponentType {
    public static final String PRINCIPAL = "PRINCIPAL";
    public static final String GIFTWRAP = "GIFTWRAP";
    public static final String EXPORTCHARGE = "EXPORTCHARGE";
    public static final String PAYMENTMETHODFEE = "PAYMENTMETHODFEE";
    public static final String SHIPPING = "SHIPPING";

    private ReversalComponentType(){
    }
}
