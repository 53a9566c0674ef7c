/*
 * Supplies the DeviceInfo that DeviceInfo.getInstance returns.
 */
package com.amazon.identity.auth.device;

public abstract interface DeviceInfoFactory
{
  public abstract DeviceInfo provide();
}
