/*
 * Shared JSON shape of a postal address, extended by BaseAddress and BillingAddress, which add the
 * immutable implementation and Jackson bindings.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;

public interface Address {

    /**
     * The id is the only Guava Optional attribute; every other accessor returns a plain String.
     */
    @JsonProperty("addressId")
    Optional<String> getId();
    @JsonProperty("addressLine1")
    String getAddressLine1();
    @JsonProperty("addressLine2")
    String getAddressLine2();
    @JsonProperty("addressLine3")
    String getAddressLine3();
    @JsonProperty("city")
    String getCity();
    @JsonProperty("stateOrRegion")
    String getStateOrRegion();
    @JsonProperty("postalCode")
    String getPostalCode();
    @JsonProperty("country")
    String getCountry();
    @JsonProperty("countryCode")
    String getCountryCode();
}
