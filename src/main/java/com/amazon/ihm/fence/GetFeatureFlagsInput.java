package com.amazon.ihm.fence;

/**
 * An empty request type that holds no fields or state; the service answers with every feature
 * flag that applies to the signed-in customer.
 */
public class GetFeatureFlagsInput
{
}
