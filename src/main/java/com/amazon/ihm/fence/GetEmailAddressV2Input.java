package com.amazon.ihm.fence;

/**
 * An empty request type that holds no fields or state; the service answers for the signed-in
 * customer.
 */
public class GetEmailAddressV2Input
{
}
