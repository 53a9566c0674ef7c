/*
 * Wraps the static weblab client factory call in an instance method, so code holding this class
 * can be given a substitute that returns its own client.
 */
package com.amazon.ihm.richard.weblab;

import android.content.Context;

import com.amazon.weblab.mobile.IMobileWeblabClient;
import com.amazon.weblab.mobile.MobileWeblabClientFactory;
import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.MobileWeblabRuntimeConfiguration;

/**
 *
 * Class that wraps the static MobileWeblabClientFactory call so that it can be mocked in unittest
 *
 */
public class RichardMobileWeblabClientFactory {

  /**
   * Passes each argument through unchanged and returns what the static factory builds;
   * MobileWeblabManager catches the IllegalArgumentException and counts it as a creation error.
   */
  public IMobileWeblabClient getMobileWeblabClient(final MobileWeblabClientAttributes clientAttributes, final MobileWeblabRuntimeConfiguration runtimeConfiguration, final String sessionId, final String marketplaceId, final String directedId, final Context applicationContext) throws IllegalArgumentException {
      return MobileWeblabClientFactory.createMobileWeblabClient(clientAttributes, runtimeConfiguration, sessionId, marketplaceId, directedId, applicationContext);
  }
}
