/*
 * Platform identifier strings; FIREBASE holds the value "GCM", not its own constant name.
 */
package com.amazon.ihm.stark.coral;

public final class PushNotificationPlatform {

	private PushNotificationPlatform() {};
	
	public static final String APNS = "APNS";
	public static final String FIREBASE = "GCM";
}
