/*
 * Puts a "lang_id" parameter, chosen from the default locale, in front of the caller's parameters
 * for every request built on this base. getCurrentLanguage compares the locale's language with
 * SUPPORTED_LANGUAGES, ignoring case, and falls back to "ro".
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest.Parameter;

import java.util.Locale;

abstract class LocalizedGetRequest<T> extends GetRequest<T> {
	
	private static final String LANGUAGE_RO = "ro";
	
	private static final String LANGUAGE_EN = "en";
	
	private static final String[] SUPPORTED_LANGUAGES = new String[] { 
		LANGUAGE_RO
		};
	
	// parameters
	private static final String PARAM_LANG_ID = "lang_id"; 

	public LocalizedGetRequest(String apiRequest, Parameter[] parameters) {
		super(apiRequest, buildLocalizedParams(parameters));
	}
	
	public static Parameter[] buildLocalizedParams(Parameter[] parameters) {
		int parametersCount = parameters != null ? parameters.length : 0;
		// One extra slot is reserved so the language is always the first parameter; a null input
		// gives a one-element array holding only "lang_id".
		Parameter[] localizedParameters = new Parameter[parametersCount + 1];
		localizedParameters[0] = new Parameter(PARAM_LANG_ID, getCurrentLanguage());
		if (parameters != null) {
			System.arraycopy(parameters, 0, localizedParameters, 1, parametersCount);
		}
		return localizedParameters;
	}
	
	private static final String getCurrentLanguage() {
		Locale locale = Locale.getDefault();
		if (locale != null) {
			String language = locale.getLanguage();
			// With only "ro" listed, both this match and the fallback give "ro" for any locale.
			for (String supportedLanguage : SUPPORTED_LANGUAGES) {
				if (supportedLanguage
						.equalsIgnoreCase(language)) {
					return supportedLanguage;
				}
			}
		}
		return LANGUAGE_RO;
	}
}
