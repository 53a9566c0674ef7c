package com.amazon.ihm.richard.authentication;

import com.amazon.identity.auth.device.api.MAPInformationProvider;

/**
 * Defines any other settings to be passed by Richard client to the MAP SDK.
 */
@SuppressWarnings("unused")
public class RichardMAPInfo extends MAPInformationProvider {
    // No additional information needs to be provided at this time.
}
