// Stand-in for com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes of the weblab client library (not served).
package com.amazon.weblab.mobile.settings;

import com.amazon.weblab.mobile.service.MobileWeblabStage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Client attributes given by the app. The values are checked when the client is created
 * (com.amazon.weblab.mobile.MobileWeblabClientFactory), not here.
 */
public class MobileWeblabClientAttributes implements IMobileWeblabClientAttributes {
    private final String mIdentifier;
    private final String mApplicationName;
    private final String mApplicationVersion;
    private final MobileWeblabOS mOS;
    private final String mOSVersion;
    private final Map<String, String> mWeblabs = new HashMap<String, String>();

    public MobileWeblabClientAttributes(final String identifier, final String applicationName,
            final String applicationVersion, final MobileWeblabOS os, final String osVersion) {
        mIdentifier = identifier;
        mApplicationName = applicationName;
        mApplicationVersion = applicationVersion;
        mOS = os;
        mOSVersion = osVersion;
    }

    /**
     * Registers a weblab with the treatment it gets until the service assigns one.
     *
     * @throws IllegalArgumentException if a name or treatment is null or empty
     */
    public void addWeblab(final String weblabName, final String defaultTreatment) {
        if (weblabName == null || weblabName.isEmpty()) {
            throw new IllegalArgumentException("weblabName can't be null nor empty.");
        }
        if (defaultTreatment == null || defaultTreatment.isEmpty()) {
            throw new IllegalArgumentException("defaultTreatment can't be null nor empty.");
        }
        mWeblabs.put(weblabName, defaultTreatment);
    }

    @Override
    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public Map<String, String> getWeblabs() {
        return mWeblabs;
    }

    @Override
    public String getApplicationName() {
        return mApplicationName;
    }

    @Override
    public String getApplicationVersion() {
        return mApplicationVersion;
    }

    @Override
    public MobileWeblabOS getOSName() {
        return mOS;
    }

    @Override
    public String getOSVersion() {
        return mOSVersion;
    }

    @Override
    public Map<String, String> getClientAttributes() {
        // The app sets no extra attributes.
        return Collections.emptyMap();
    }

    @Override
    public MobileWeblabStage getStage() {
        return MobileWeblabStage.PROD_STAGE;
    }
}
