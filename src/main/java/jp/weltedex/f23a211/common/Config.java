/*
 * Holds the store's public key and the GCM sender id as app-wide constants.
 */
package jp.weltedex.f23a211.common;

public class Config {
	// Placeholders: no key or sender id is made here.
	public static final String PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
}
