package com.amazon.ihm.lemmings;

/**
 * Model class for the Device's Push service ID. It is serialized to JSON to be sent to Push
 * Notification Service.
 */
public class PushDeviceToken {

    /**
     * ID used by the client to send PNS
     */
    private final String deviceToken;

    /**
     * String representation of the Device Platform
     */
    private final String devicePlatform;

    /**
     * Constructor for {@link PushDeviceToken}
     *
     * @param deviceToken ID used by the client to send PNS
     * @param devicePlatform String representation of the Device Platform
     */
    public PushDeviceToken(final String deviceToken, final String devicePlatform) {
        // Both values are stored exactly as passed, with no null or format check, so callers must
        // supply a token and a platform.
        this.deviceToken = deviceToken;
        this.devicePlatform = devicePlatform;
    }

    /**
     * Returns the PNS ID
     */
    public String getDeviceToken() {
        // These getters are the bean properties that a JSON serializer reads, so renaming them
        // renames the JSON fields.
        return deviceToken;
    }

    /**
     * Returns the device's platform
     */
	public String getDevicePlatform() {
		return devicePlatform;
	}
}
