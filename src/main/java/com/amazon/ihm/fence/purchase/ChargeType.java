/*
 * Non-instantiable holder of seven String constants, each spelled the same as its field name;
 * compare them with equals, not ==.
 */
package com.amazon.ihm.fence.purchase;

public final class ChargeType {
    private ChargeType() {}

    public static final String PRINCIPAL = "PRINCIPAL";
    public static final String PRINCIPALIMPUTATION = "PRINCIPALIMPUTATION";
    public static final String DISCOUNT = "DISCOUNT";
    public static final String DISCOUNTIMPUTATION = "DISCOUNTIMPUTATION";
    public static final String REGULATORYFEE = "REGULATORYFEE";
    public static final String TAX = "TAX";
    public static final String TAXDISCOUNT = "TAXDISCOUNT";
}
