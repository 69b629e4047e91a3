/*
 * Applies the same language handling as the plain localized base on top of the secure GET request.
 * A "lang_id" taken from the default locale is placed ahead of the caller's parameters. The
 * language is compared with SUPPORTED_LANGUAGES, ignoring case, with "ro" as the fallback.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest.Parameter;

import java.util.Locale;

abstract class LocalizedSecureGetRequest<T> extends SecureGetRequest<T> {
	
	private static final String LANGUAGE_RO = "ro";
	
	private static final String LANGUAGE_EN = "en";
	
	private static final String[] SUPPORTED_LANGUAGES = new String[] { 
		LANGUAGE_RO
		};
	
	// parameters
	private static final String PARAM_LANG_ID = "lang_id"; 

	public LocalizedSecureGetRequest(String apiRequest, Parameter[] parameters) {
		super(apiRequest, buildLocalizedParams(parameters));
	}
	
	public static Parameter[] buildLocalizedParams(Parameter[] parameters) {
		int parametersCount = parameters != null ? parameters.length : 0;
		// Two caller parameters, for example, become three, with "lang_id" at index 0 and the rest
		// shifted by one.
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
			// As only "ro" is listed, every locale resolves to "ro" whether it matches here or
			// falls through.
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
