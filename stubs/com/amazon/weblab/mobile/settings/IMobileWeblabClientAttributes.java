// Stand-in for com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes of the weblab client library (not served).
package com.amazon.weblab.mobile.settings;

import com.amazon.weblab.mobile.service.MobileWeblabStage;

import java.util.Map;

/**
 * What a weblab client tells the service about itself, and the weblabs it registered.
 */
public interface IMobileWeblabClientAttributes {

    /**
     * @return the client's identifier, used to tag its metrics.
     */
    String getIdentifier();

    /**
     * @return the registered weblabs: name to default treatment.
     */
    Map<String, String> getWeblabs();

    String getApplicationName();

    String getApplicationVersion();

    MobileWeblabOS getOSName();

    String getOSVersion();

    /**
     * @return extra attributes, each sent as its own query parameter.
     */
    Map<String, String> getClientAttributes();

    MobileWeblabStage getStage();
}
