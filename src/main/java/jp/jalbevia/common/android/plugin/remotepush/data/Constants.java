/*
 * Holds the preference key names shared by the code that writes the cached registration and the
 * code that reads it.
 */
package jp.jalbevia.common.android.plugin.remotepush.data;

public class Constants {
	// - SharedPreferencesのキー名
	public static final String SHAREDPREFERENCES_NAME = "sharedpreferencesName";

	// - Registration ID
	public static final String PROPERTY_REGISTRATION_ID = "registrationID";
	public static final String PROPERTY_APP_VERSION = "appVersion";

}
