// Stand-in for com.amazon.weblab.mobile.settings.MobileWeblabServiceEndpoint of the weblab client library (not served).
package com.amazon.weblab.mobile.settings;

/**
 * The weblab service a client talks to. Here both lead to the one endpoint the app_endpoint knob
 * names (see com.amazon.weblab.mobile.service.BasePathProvider).
 */
public enum MobileWeblabServiceEndpoint {
    PROD,
    GAMMA
}
