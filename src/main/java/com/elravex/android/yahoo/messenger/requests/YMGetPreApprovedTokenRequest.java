/*
 * Asks the login service for a pre-approved token by sending the consumer key, user name, password
 * and captcha fields, and returns the body of a successful reply as a string. On any other status,
 * handleResponse reads the error body as newline-separated key=value lines. It looks up the ERROR
 * and ERRORDESCRIPTION entries and maps each known error type to its own exception, falling back
 * to YMGenericException. The method never returns normally for a non-200 reply.
 */
package com.elravex.android.yahoo.messenger.requests;

import com.elravex.android.http.HttpGetRequest;
import com.elravex.android.http.HttpRequest.Parameter;
import com.elravex.android.http.HttpResponse;
import com.elravex.android.yahoo.messenger.exceptions.YMCaptchaRequiredException;
import com.elravex.android.yahoo.messenger.exceptions.YMContradictingParamsException;
import com.elravex.android.yahoo.messenger.exceptions.YMGenericException;
import com.elravex.android.yahoo.messenger.exceptions.YMInvalidConsumerKeyException;
import com.elravex.android.yahoo.messenger.exceptions.YMInvalidCredentialsException;
import com.elravex.android.yahoo.messenger.exceptions.YMTemporaryException;
import com.elravex.android.yahoo.messenger.exceptions.YMUserMustLoginException;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class YMGetPreApprovedTokenRequest extends HttpGetRequest<String> {

    //*************************************************************************************************
    //REQUEST (GET)
    //*************************************************************************************************

    private final static String API_PATH = "/WSLogin/V1/get_auth_token";
    private final static String PARAM_OAUTH_CONSUMER_KEY = "oauth_consumer_key";
    private final static String PARAM_USERNAME = "login";
    private final static String PARAM_PASSWORD = "passwd";
    private final static String PARAM_CAPTCHADATA = "captchadata";
    private final static String PARAM_CAPTCHAWORD = "captchaword";

    /**
     * All five values, including the password, are passed unchanged to the base request as
     * parameters.
     */
    public YMGetPreApprovedTokenRequest(String consumerKey, String username, String password, String captchaData, String captchaWord) {
        super("https://login.yahoo.com" + API_PATH,
                new Parameter(PARAM_OAUTH_CONSUMER_KEY, consumerKey),
                new Parameter(PARAM_USERNAME, username),
                new Parameter(PARAM_PASSWORD, password),
                new Parameter(PARAM_CAPTCHADATA, captchaData),
                new Parameter(PARAM_CAPTCHAWORD, captchaWord)
        );
    }

    /**
     * These are compared to the ERROR value with equals, so the match is case-sensitive even
     * though the keys are upper-cased.
     */
    private final static String ERROR_TYPE_INVALID_PASSWORD = "InvalidPassword";
    private final static String ERROR_TYPE_INVALID_LOGIN_OR_PASSWORD = "InvalidLoginOrPassword";
    private final static String ERROR_TYPE_INVALID_CONSUMER_KEY = "InvalidConsumerKey";
    private final static String ERROR_TYPE_CONTRADICTING_PARAMS = "ContradictingParameters";
    private final static String ERROR_TYPE_CAPTCHA_REQUIRED = "CaptchaRequired";
    private final static String ERROR_TYPE_USER_MUST_LOGIN = "UserMustLogin";
    private final static String ERROR_TYPE_TEMPORARY = "TemporaryError";

    @Override
    protected HttpResponse<String> handleResponse(HttpURLConnection httpURLConnection, byte[] response) throws Throwable {
        final int responseCode = httpURLConnection.getResponseCode();
        final String responseMessage = httpURLConnection.getResponseMessage();
        String body = null;
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // A 200 reply is returned unparsed, and a null byte array gives a null body rather
            // than an exception.
            body = (response!=null)? new String(response):null;
            return new HttpResponse<String>(httpURLConnection.getResponseCode(),
                    httpURLConnection.getResponseMessage(), body);
        } else {
            // error responses are "key=value" lines with ERROR and ERRORDESCRIPTION entries
            body = (response!=null && response.length>0)?new String(response):null;
            if (body != null) {
                // Example: the body "Error=CaptchaRequired\nErrorDescription=Enter the word"
                // yields the lines "Error=CaptchaRequired" and "ErrorDescription=Enter the word".
                final String[] parameters = body.split("\n");
                if (parameters != null && parameters.length > 0) {
                    final Map<String, String> errorQueryParams = new HashMap<String, String>();
                    for (String parameter : parameters) {
                        final String[] parms = parameter.split("=");
                        // Only lines that split into exactly two parts are kept. A value that
                        // contains '=' splits into three parts, and a line like "Error=" splits
                        // into one part because split drops trailing empty strings, so both are
                        // ignored.
                        if (parms != null && parms.length == 2) {
                            String key = parms[0];
                            final String value = parms[1];
                            if (key != null && key.length() > 0 && value != null) {
                                // Upper-casing makes key lookup case-insensitive, so "Error" and
                                // "error" both land on ERROR. A later line with the same key
                                // overwrites an earlier one.
                                key = key.toUpperCase();
                                errorQueryParams.put(key, value);
                            }
                        }
                    }

                    String errorElement = errorQueryParams.get("ERROR");
                    String errorDescription = errorQueryParams.get("ERRORDESCRIPTION");
                    // Continuing the example, ERROR is CaptchaRequired, so
                    // YMCaptchaRequiredException is thrown with "Enter the word". If
                    // ERRORDESCRIPTION is missing, null is passed as the message.
                    if (errorElement != null) {
                        // InvalidPassword and InvalidLoginOrPassword both map to
                        // YMInvalidCredentialsException, so callers cannot tell them apart by
                        // exception type.
                        if (errorElement.equals(ERROR_TYPE_INVALID_PASSWORD)) {
                            throw new YMInvalidCredentialsException(errorDescription);
                        } else if (errorElement.equals(ERROR_TYPE_INVALID_LOGIN_OR_PASSWORD)) {
                            throw new YMInvalidCredentialsException(errorDescription);
                        } else if (errorElement.equals(ERROR_TYPE_INVALID_CONSUMER_KEY)) {
                            throw new YMInvalidConsumerKeyException(errorDescription);
                        } else if (errorElement.equals(ERROR_TYPE_CONTRADICTING_PARAMS)) {
                            throw new YMContradictingParamsException(errorDescription);
                        } else if (errorElement.equals(ERROR_TYPE_CAPTCHA_REQUIRED)) {
                            throw new YMCaptchaRequiredException(errorDescription);
                        } else if (errorElement.equals(ERROR_TYPE_USER_MUST_LOGIN)) {
                            throw new YMUserMustLoginException(errorDescription);
                        } else if (errorElement.equals(ERROR_TYPE_TEMPORARY)) {
                            throw new YMTemporaryException(errorDescription);
                        }
                    }
                }
            }
        }
        // Reached for every non-200 reply that has no body, no ERROR entry or an unrecognized
        // error type. A 200 reply never gets here because that branch returns.
        throw new YMGenericException();
    }
}
