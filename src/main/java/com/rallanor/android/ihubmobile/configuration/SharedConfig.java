package com.rallanor.android.ihubmobile.configuration;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings: the one preferences file, the app's broadcast action names and the symbol
 * lookup choice.
 */
public final class SharedConfig {

	/** The file LoggedInContainerActivity also writes the EULA acceptance into. */
	private static final String PREFERENCES_NAME = "com.rallanor.ihubmobile.pref";

	/**
	 * Holds only static members and is never instantiated.
	 */
	private SharedConfig() {
	}

	public static SharedPreferences getPreferences(Context context) {
		// MODE_PRIVATE keeps the file readable by this app alone. Every caller shares the same
		// file under PREFERENCES_NAME.
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/** Receivers match the action by its ending, e.g. "com.rallanor.android.ihubmobile.LOGIN_RESULT". */
	public static String packageIntentAction(Context context, String name) {
		// Prefixes the package name, so name "LOGIN_RESULT" yields "<package>.LOGIN_RESULT".
		return context.getPackageName() + "." + name;
	}

	/** Set by the global ticker lookup toggle in RootSettingsActivity. */
	public static boolean isUsingGlobalAutoSuggest(Context context) {
		// False until the toggle has been saved once.
		return getPreferences(context).getBoolean("global_symbol_lookup", false);
	}
}
