package com.amazon.ihm.fence;

/**
 * An empty request type that holds no fields or state.
 */
public class GetCustomerServicePhoneSupportAvailabilityV2Input
{
}
