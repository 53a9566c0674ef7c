/*
 * Abstract description of a device. getInstance delegates to a factory on each call and returns
 * null while no factory is set.
 */
package com.amazon.identity.auth.device;

public abstract class DeviceInfo
{
  private static DeviceInfoFactory provider;

  public static synchronized DeviceInfo getInstance()
  {
    if (provider != null)
      return provider.provide();
    return null;
  }

  public abstract String getName();

  public abstract String getSerialNumber();

  public abstract String getVersion();

  public abstract boolean isRegistered();
}
