/*
 * Shared constants: an action string, an extra key string and the integer MODE. Fields in an
 * interface are implicitly public, static and final.
 */
package plus;

import androidx.annotation.NonNull;

import sdk.SdkApi;

@SdkApi
public interface PlusConstants {

	@NonNull
	@SdkApi
	public static final String ACTION_MANAGE_APPS = "com.google.android.gms.plus.action.MANAGE_APPS";

	@NonNull
	@SdkApi
	public static final String EXTRA_PRESELECTED_FILTER = "com.google.android.gms.extras.PRESELECTED_FILTER";

	@SdkApi
	public static final int MODE = 2;
}
