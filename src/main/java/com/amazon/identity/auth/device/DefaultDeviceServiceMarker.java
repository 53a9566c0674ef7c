/*
 * Empty concrete class implementing the memberless marker interface, giving it an instantiable
 * type.
 */
package com.amazon.identity.auth.device;

public class DefaultDeviceServiceMarker implements DeviceServiceMarker
{
}
