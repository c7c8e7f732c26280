/* Stand-in for the maker's framework class: locale helpers, e.g. "de-DE" gives "de" and "DE". */
package com.lanbelor.translation;

public final class Translation {
	private Translation() {
	}

	public static String getLanguageFromLocale(String locale) {
		return locale.split("[-_]")[0];
	}

	public static String getCountryFromLocale(String locale) {
		String[] parts = locale.split("[-_]");
		if (parts.length < 2)
			throw new IllegalArgumentException("Locale without country: " + locale);
		return parts[1];
	}
}
