package com.amazon.ihm.fence.purchase;

import com.amazon.ihm.snoo.LineItemEditEligibility;
import com.amazon.ihm.snoo.LineItemRefund;
import com.amazon.ihm.snoo.ReversalComponentDetails;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds instances of type {@link LineItem LineItem}.
 * Initialize attributes and then invoke the {@link #build()} method to create an
 * immutable instance.
 * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
 * but instead used immediately to create instances.</em>
 */
@SuppressFBWarnings
public final class LineItemBuilder {

    /**
     * One bit per required attribute: product, quantity, orderId, lineItemId and
     * lineItemEditEligibility. initBits starts as 0x1f, which is 0x1 | 0x2 | 0x4 | 0x8 | 0x10, so
     * all five are unset. Each setter clears its own bit, and build fails while any bit remains.
     */
    private static final long INIT_BIT_PRODUCT = 0x1L;
    private static final long INIT_BIT_QUANTITY = 0x2L;
    private static final long INIT_BIT_ORDER_ID = 0x4L;
    private static final long INIT_BIT_LINE_ITEM_ID = 0x8L;
    private static final long INIT_BIT_LINE_ITEM_EDIT_ELIGIBILITY = 0x10L;
    private long initBits = 0x1f;

    private Product product;
    /**
     * A primitive, so only its bit shows whether it was set. Any int is accepted, including 0 and
     * negative values.
     */
    private int quantity;
    private String orderId;
    /**
     * These three lists start as empty builders, so a list that is never touched builds as an
     * empty list, not null.
     */
    private ImmutableList.Builder<Charge> charges = ImmutableList.builder();
    /**
     * These three start null and stay null until something is added. An untouched one reaches
     * LineItem as null rather than empty, and LineItem keeps that null.
     */
    private ImmutableList.Builder<Charge> chargesPerUnit = null;
    private ImmutableList.Builder<PaymentInstrument> paymentInstruments = ImmutableList.builder();
    private ImmutableList.Builder<Promotion> promotions = ImmutableList.builder();
    private String lineItemId;
    private LineItemEditEligibility lineItemEditEligibility;
    private ImmutableList.Builder<LineItemRefund> lineItemRefunds = null;
    private ImmutableMap.Builder<String, ReversalComponentDetails> summedRefundComponents = null;
    private Currency strikethroughPrice;
    private String feeDisplayString;

    /**
     * Set the product
     * @param p Product object for this line item
     * @return {@code this} builder for use in a chained invocation
     * @throws java.lang.NullPointerException if the product is null
     */
    public final LineItemBuilder product(Product p) {
        // Null is rejected before the bit is cleared, so a clear bit always means a non-null
        // value. The same holds for orderId, lineItemId and lineItemEditEligibility.
        this.product = Preconditions.checkNotNull(p, "product");
        initBits &= ~INIT_BIT_PRODUCT;
        return this;
    }

    /**
     * Initializes the value for the {@link LineItem#getQuantity() quantity} attribute.
     * @param qty The value for quantity 
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder quantity(int qty) {
        // No range check is applied to the quantity.
        this.quantity = qty;
        initBits &= ~INIT_BIT_QUANTITY;
        return this;
    }

    /**
     * Initializes the value for the {@link LineItem#getOrderId() orderId} attribute.
     * @param orderId The value for orderId 
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder orderId(String orderId) {
        this.orderId = Preconditions.checkNotNull(orderId, "orderId");
        initBits &= ~INIT_BIT_ORDER_ID;
        return this;
    }

    /**
     * Adds one element to {@link LineItem#getCharges() charges} list.
     * @param element A charges element
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder addCharges(Charge element) {
        // ImmutableList.Builder rejects null elements with NullPointerException at the time they
        // are added. This applies to every add and addAll in this class.
        this.charges.add(element);
        return this;
    }

    /**
     * Adds elements to {@link LineItem#getCharges() charges} list.
     * @param elements An array of charges elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder addCharges(Charge... elements) {
        this.charges.add(elements);
        return this;
    }


    /**
     * Sets or replaces all elements for {@link LineItem#getCharges() charges} list.
     * @param elements An iterable of charges elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder charges(Iterable<? extends Charge> elements) {
        // A fresh builder replaces the old one, so earlier adds are dropped. A null iterable then
        // throws NullPointerException in addAll.
        this.charges = ImmutableList.builder();
        return addAllCharges(elements);
    }

    /**
     * Adds elements to {@link LineItem#getCharges() charges} list.
     * @param elements An iterable of charges elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder addAllCharges(Iterable<? extends Charge> elements) {
        this.charges.addAll(elements);
        return this;
    }

    /**
     * Adds one element to {@link LineItem#getChargesPerUnit() chargesPerUnit} list.
     * @param element A chargesPerUnit element
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder addChargesPerUnit(Charge element) {
        // Created on first use, so an empty list is kept distinct from "never given".
        if (this.chargesPerUnit == null) {
            this.chargesPerUnit = ImmutableList.builder();
        }
        this.chargesPerUnit.add(element);
        return this;
    }

    /**
     * Adds elements to {@link LineItem#getChargesPerUnit() chargesPerUnit} list.
     * @param elements An array of chargesPerUnit elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder addChargesPerUnit(Charge... elements) {
        if (this.chargesPerUnit == null) {
            this.chargesPerUnit = ImmutableList.builder();
        }
        this.chargesPerUnit.add(elements);
        return this;
    }


    /**
     * Sets or replaces all elements for {@link LineItem#getChargesPerUnit() chargesPerUnit} list.
     * @param elements An iterable of chargesPerUnit elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder chargesPerUnit(Iterable<? extends Charge> elements) {
        // Null returns the list to its unset state, and build then passes null. An empty iterable
        // instead yields an empty list.
        if (elements == null) {
            chargesPerUnit = null;
            return this;
        }
        this.chargesPerUnit = ImmutableList.builder();
        return addAllChargesPerUnit(elements);
    }

    /**
     * Adds elements to {@link LineItem#getChargesPerUnit() chargesPerUnit} list.
     * @param elements An iterable of chargesPerUnit elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder addAllChargesPerUnit(Iterable<? extends Charge> elements) {
        // Unlike chargesPerUnit(null), a null iterable here is rejected rather than treated as
        // unset.
        Preconditions.checkNotNull(elements, "chargesPerUnit element");
        if (this.chargesPerUnit == null) {
            this.chargesPerUnit = ImmutableList.builder();
        }
        this.chargesPerUnit.addAll(elements);
        return this;
    }

    /**
     * Adds one element to {@link LineItem#getPaymentInstruments() paymentInstruments} list.
     * @param element A paymentInstruments element
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder addPaymentInstruments(PaymentInstrument element) {
        this.paymentInstruments.add(element);
        return this;
    }

    /**
     * Adds elements to {@link LineItem#getPaymentInstruments() paymentInstruments} list.
     * @param elements An array of paymentInstruments elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder addPaymentInstruments(PaymentInstrument... elements) {
        this.paymentInstruments.add(elements);
        return this;
    }


    /**
     * Sets or replaces all elements for {@link LineItem#getPaymentInstruments() paymentInstruments} list.
     * @param elements An iterable of paymentInstruments elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder paymentInstruments(Iterable<? extends PaymentInstrument> elements) {
        // A fresh builder replaces the old one, so earlier adds are dropped.
        this.paymentInstruments = ImmutableList.builder();
        return addAllPaymentInstruments(elements);
    }

    /**
     * Adds elements to {@link LineItem#getPaymentInstruments() paymentInstruments} list.
     * @param elements An iterable of paymentInstruments elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder addAllPaymentInstruments(Iterable<? extends PaymentInstrument> elements) {
        this.paymentInstruments.addAll(elements);
        return this;
    }

    /**
     * Adds one element to {@link LineItem#getPromotions() promotions} list.
     * @param element A promotions element
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder addPromotions(Promotion element) {
        this.promotions.add(element);
        return this;
    }

    /**
     * Adds elements to {@link LineItem#getPromotions() promotions} list.
     * @param elements An array of promotions elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder addPromotions(Promotion... elements) {
        this.promotions.add(elements);
        return this;
    }


    /**
     * Sets or replaces all elements for {@link LineItem#getPromotions() promotions} list.
     * @param elements An iterable of promotions elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder promotions(Iterable<? extends Promotion> elements) {
        // A fresh builder replaces the old one, so earlier adds are dropped.
        this.promotions = ImmutableList.builder();
        return addAllPromotions(elements);
    }

    /**
     * Adds elements to {@link LineItem#getPromotions() promotions} list.
     * @param elements An iterable of promotions elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder addAllPromotions(Iterable<? extends Promotion> elements) {
        this.promotions.addAll(elements);
        return this;
    }

    /**
     * Initializes the value for the {@link LineItem#getLineItemId() lineItemId} attribute.
     * @param lineItemId The value for lineItemId 
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder lineItemId(String lineItemId) {
        this.lineItemId = Preconditions.checkNotNull(lineItemId, "lineItemId");
        initBits &= ~INIT_BIT_LINE_ITEM_ID;
        return this;
    }

    /**
     * Initializes the value for the {@link LineItem#getLineItemEditEligibility() lineItemEditEligibility} attribute.
     * @param lineItemEditEligibility The value for lineItemEditEligibility 
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder lineItemEditEligibility(LineItemEditEligibility lineItemEditEligibility) {
        this.lineItemEditEligibility = Preconditions.checkNotNull(lineItemEditEligibility, "lineItemEditEligibility");
        initBits &= ~INIT_BIT_LINE_ITEM_EDIT_ELIGIBILITY;
        return this;
    }

    /**
     * Adds one element to {@link LineItem#getLineItemRefunds() lineItemRefunds} list.
     * @param element A lineItemRefunds element
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder addLineItemRefunds(LineItemRefund element) {
        if (this.lineItemRefunds == null) {
            this.lineItemRefunds = ImmutableList.builder();
        }
        this.lineItemRefunds.add(element);
        return this;
    }

    /**
     * Adds elements to {@link LineItem#getLineItemRefunds() lineItemRefunds} list.
     * @param elements An array of lineItemRefunds elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder addLineItemRefunds(LineItemRefund... elements) {
        if (this.lineItemRefunds == null) {
            this.lineItemRefunds = ImmutableList.builder();
        }
        this.lineItemRefunds.add(elements);
        return this;
    }


    /**
     * Sets or replaces all elements for {@link LineItem#getLineItemRefunds() lineItemRefunds} list.
     * @param elements An iterable of lineItemRefunds elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder lineItemRefunds(Iterable<? extends LineItemRefund> elements) {
        // Null returns the list to its unset state, and build then passes null. An empty iterable
        // instead yields an empty list.
        if (elements == null) {
            lineItemRefunds = null;
            return this;
        }
        this.lineItemRefunds = ImmutableList.builder();
        return addAllLineItemRefunds(elements);
    }

    /**
     * Adds elements to {@link LineItem#getLineItemRefunds() lineItemRefunds} list.
     * @param elements An iterable of lineItemRefunds elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder addAllLineItemRefunds(Iterable<? extends LineItemRefund> elements) {
        // Unlike lineItemRefunds(null), a null iterable here is rejected.
        Preconditions.checkNotNull(elements, "lineItemRefunds element");
        if (this.lineItemRefunds == null) {
            this.lineItemRefunds = ImmutableList.builder();
        }
        this.lineItemRefunds.addAll(elements);
        return this;
    }

    /**
     * Put one entry to the {@link LineItem#getSummedRefundComponents() summedRefundComponents} map.
     * @param key The key in the summedRefundComponents map
     * @param value The associated value in the summedRefundComponents map
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder putSummedRefundComponents(String key, ReversalComponentDetails value) {
        // ImmutableMap.Builder rejects null keys and values. A key put twice is not overwritten;
        // build throws IllegalArgumentException instead.
        if(this.summedRefundComponents == null) {
            this.summedRefundComponents = ImmutableMap.builder();
        }
        this.summedRefundComponents.put(key, value);
        return this;
    }

    /**
     * Put one entry to the {@link LineItem#getSummedRefundComponents() summedRefundComponents} map. Nulls are not permitted
     * @param entry The key and value entry
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder putSummedRefundComponents(Map.Entry<String, ? extends ReversalComponentDetails> entry) {
        if(this.summedRefundComponents == null) {
            this.summedRefundComponents = ImmutableMap.builder();
        }
        this.summedRefundComponents.put(entry);
        return this;
    }

    /**
     * Sets or replaces all mappings from the specified map as entries for the {@link LineItem#getSummedRefundComponents() summedRefundComponents} map. Nulls are not permitted
     * @param entries The entries that will be added to the summedRefundComponents map
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder summedRefundComponents(Map<String, ? extends ReversalComponentDetails> entries) {
        // Null returns the map to its unset state. Otherwise a fresh builder drops every earlier
        // entry before the new ones are added.
        if (entries == null) {
            summedRefundComponents = null;
            return this;
        }
        this.summedRefundComponents = ImmutableMap.builder();
        return putAllSummedRefundComponents(entries);
    }

    /**
     * Put all mappings from the specified map as entries to {@link LineItem#getSummedRefundComponents() summedRefundComponents} map. Nulls are not permitted
     * @param entries The entries that will be added to the summedRefundComponents map
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder putAllSummedRefundComponents(Map<String, ? extends ReversalComponentDetails> entries) {
        if(this.summedRefundComponents == null) {
            this.summedRefundComponents = ImmutableMap.builder();
        }
        // A null map throws NullPointerException here.
        this.summedRefundComponents.putAll(entries);
        return this;
    }

    /**
     * Initializes the value for the {@link LineItem#getStrikethroughPrice() strikethroughPrice} attribute.
     * @param strikethroughPrice The value for strikethroughPrice 
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder strikethroughPrice(Currency strikethroughPrice) {
        // Optional and unchecked, so it may stay null.
        this.strikethroughPrice = strikethroughPrice;
        return this;
    }

    /**
     * Initializes the value for the {@link LineItem#getFeeDisplayString() feeDisplayString} attribute.
     * @param feeDisplayString The value for feeDisplayString (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    public final LineItemBuilder feeDisplayString(String feeDisplayString) {
        this.feeDisplayString = feeDisplayString;
        return this;
    }

    /**
     * Builds a new {@link LineItem LineItem}.
     * @return An immutable instance of LineItem
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public LineItem build() {
        checkRequiredAttributes();
        // Required attributes are checked first. The collection builders are not reset afterwards,
        // so a second build after further adds also contains the earlier elements. A duplicate
        // refund-component key fails here with IllegalArgumentException.
        return new LineItem(product, quantity, orderId, charges.build(), chargesPerUnit == null ? null : chargesPerUnit.build(), paymentInstruments.build(), promotions.build(), lineItemId, lineItemEditEligibility, lineItemRefunds == null ? null : lineItemRefunds.build(), summedRefundComponents == null ? null : summedRefundComponents.build(), strikethroughPrice, feeDisplayString);
    }

    private boolean productIsSet() {
        return (initBits & INIT_BIT_PRODUCT) == 0;
    }

    private boolean quantityIsSet() {
        return (initBits & INIT_BIT_QUANTITY) == 0;
    }

    private boolean orderIdIsSet() {
        return (initBits & INIT_BIT_ORDER_ID) == 0;
    }

    private boolean lineItemIdIsSet() {
        return (initBits & INIT_BIT_LINE_ITEM_ID) == 0;
    }

    private boolean lineItemEditEligibilityIsSet() {
        return (initBits & INIT_BIT_LINE_ITEM_EDIT_ELIGIBILITY) == 0;
    }

    private void checkRequiredAttributes() {
        if (initBits != 0) {
            throw new IllegalStateException(formatRequiredAttributesMessage());
        }
    }

    /**
     * Names each attribute whose bit is still set, in declaration order. For example, a builder
     * given everything but quantity and lineItemId reports "[quantity, lineItemId]".
     */
    private String formatRequiredAttributesMessage() {
        List<String> attributes = new ArrayList<String>();
        if (!productIsSet()) attributes.add("product");
        if (!quantityIsSet()) attributes.add("quantity");
        if (!orderIdIsSet()) attributes.add("orderId");
        if (!lineItemIdIsSet()) attributes.add("lineItemId");
        if (!lineItemEditEligibilityIsSet()) attributes.add("lineItemEditEligibility");
        return "Cannot build LineItem, some of required attributes are not set " + attributes;
    }
}
