/*
 * Empty marker interface with no methods; implementing it only tags a type.
 */
package com.amazon.identity.auth.device;

public interface DeviceServiceMarker
{
}
