/*
 * Applies a locale tag as both the JVM default locale and the locale of the given context's
 * resources.
 */
package com.sollaren.customappbuilder.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

public class LocaleManager {

	private LocaleManager() {
	}

	public static void setLocale(final Context context, final String localeStr) {
		if (TextUtils.isEmpty(localeStr)) {
			return;
		}

		// A tag such as "pt-BR" gives language "pt" and country "BR"; "en" gives no country, and
		// any further parts are ignored.
		String[] localeParts = localeStr.split("-");

		String language = localeParts[0];
		String country = (localeParts.length > 1) ? localeParts[1] : null;

		updateResources(context, language, country);
	}

	private static void updateResources(final Context context,
			final String language, final String country) {
		Locale locale = TextUtils.isEmpty(country) ? new Locale(language)
				: new Locale(language, country);
		Locale.setDefault(locale);

		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		// The configuration taken from the resources is changed in place and then pushed back with
		// updateConfiguration.
		config.locale = locale;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
}
