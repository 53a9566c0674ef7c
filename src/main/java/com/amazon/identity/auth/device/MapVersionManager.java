package com.amazon.identity.auth.device;

/**
 * The version of the device's sign-in platform, sent with token requests when there is one.
 */
class MapVersionManager {
    private final AppContext mContext;
    private final SsoPlatformService mPlatform;

    MapVersionManager(final AppContext context) {
        this.mContext = context;
        this.mPlatform = (SsoPlatformService) context.getSystemService(AppContext.SSO_PLATFORM_SERVICE);
    }

    /**
     * The platform package's version code, or null when the device has no platform.
     */
    String getMapVersion() {
        final String platformPackage = mPlatform.getPlatformPackage();
        if (platformPackage == null) {
            return null;
        }
        final Integer versionCode = PackageUtils2.getVersionCode(mContext, platformPackage);
        return versionCode == null ? null : versionCode.toString();
    }
}
