/*
 * Sends a form-encoded POST that exchanges a token for OAuth credentials and builds a
 * YMAuthentication from the reply. The constructor fixes one request time and derives the nonce
 * and the timestamp from it. getPostData sends these together with the consumer key, signature
 * method, signature and token. handleResponse splits the ampersand-separated reply and turns its
 * relative expiry values into absolute dates anchored to that same request time. The consumer key,
 * method, signature and nonce given here are copied into the returned authentication, alongside
 * the token, secret, session handle and GUID taken from the reply.
 */
package com.elravex.android.yahoo.messenger.requests;

import com.elravex.android.http.HttpPostRequest;
import com.elravex.android.http.HttpRequest.Parameter;
import com.elravex.android.http.HttpResponse;
import com.elravex.android.util.Util;
import com.elravex.android.yahoo.messenger.YMAuthentication;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

//Exchanges the given token for an OAuth access token
public class YMGetTokenRequest extends HttpPostRequest<YMAuthentication> {

    //*************************************************************************************************
    //REQUEST (POST)
    //*************************************************************************************************

    private static final String API_PATH = "/oauth/v2/get_token";

    /**
     * Each constant carries the exact string sent as oauth_signature_method; the request stores
     * that string, not the enum.
     */
    public enum SignatureMethod {
        PLAINTEXT("PLAINTEXT"),
        HMAC_SHA1("HMAC-SHA1");

        public final String name;

        SignatureMethod(String theName) {
            name = theName;
        }
    }

    private final static String PARAM_OAUTH_CONSUMER_KEY = "oauth_consumer_key";
    private final static String PARAM_OAUTH_SIGNATURE_METHOD = "oauth_signature_method";
    private final static String PARAM_OAUTH_SIGNATURE = "oauth_signature";
    private final static String PARAM_OAUTH_TOKEN = "oauth_token";
    private final static String PARAM_OAUTH_NONCE = "oauth_nonce";
    private final static String PARAM_OAUTH_TIMESTAMP = "oauth_timestamp";
    private final static String PARAM_OAUTH_VERSION = "oauth_version";
    private final static String PARAM_OAUTH_VERIFIER = "oauth_verifier";

    /**
     * Taken once at construction, in milliseconds. The nonce, the timestamp and both expiry dates
     * all derive from it, so they stay consistent with each other even if the request is sent
     * later.
     */
    private final long mRequestTime;

    private final String mOAuthConsumerKey;
    private final String mOAuthSignatureMethod;
    private final String mOAuthSignature;
    private final String mOAuthToken;
    private final String mOAuthNonce;
    private final String mOAuthTimestamp;

    public YMGetTokenRequest(String oauthConsumerKey, SignatureMethod oauthSignatureMethod, String oauthSignature, String token) {
        super("https://api.login.yahoo.com" + API_PATH);
        mRequestTime = System.currentTimeMillis();
        mOAuthConsumerKey = oauthConsumerKey;
        mOAuthSignatureMethod = oauthSignatureMethod.name;
        mOAuthSignature = oauthSignature;
        mOAuthToken = token;
        // The nonce is the first int of a Random seeded with the request time, so two requests
        // built in the same millisecond get the same nonce.
        mOAuthNonce = String.valueOf(new Random(mRequestTime).nextInt());
        // Whole seconds, truncated: a request time of 5,000,999 ms gives the timestamp "5000".
        mOAuthTimestamp = String.valueOf(mRequestTime / 1000);
    }

    private final static String HEADER_CONTENT_TYPE = "Content-Type";
    private final static String CONTENT_TYPE_FORM_ENCODED = "application/x-www-form-urlencoded";
    private final static String HEADER_CHARSET = "Charset";
    private final static String CHARSET_UTF8 = "UTF-8";

    //MUST BE URI encoded
    @Override
    public Map<String, String> getHeaders() {
        final HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(HEADER_CONTENT_TYPE, CONTENT_TYPE_FORM_ENCODED);
        headers.put(HEADER_CHARSET, CHARSET_UTF8);
        return headers;
    }

    //MUST be URI Encoded
    @Override
    public byte[] getPostData() {
        // Parameters are always sent in this fixed order, and oauth_verifier is always present
        // with an empty value.
        final String postDataString = this.buildUrlParams(
                new Parameter(PARAM_OAUTH_CONSUMER_KEY, mOAuthConsumerKey),
                new Parameter(PARAM_OAUTH_SIGNATURE_METHOD, mOAuthSignatureMethod),
                new Parameter(PARAM_OAUTH_SIGNATURE, mOAuthSignature),
                new Parameter(PARAM_OAUTH_TOKEN, mOAuthToken),
                new Parameter(PARAM_OAUTH_NONCE, mOAuthNonce),
                new Parameter(PARAM_OAUTH_TIMESTAMP, mOAuthTimestamp),
                new Parameter(PARAM_OAUTH_VERSION, "1.0"),
                new Parameter(PARAM_OAUTH_VERIFIER, "")
        );
        return Util.utf8bytes(postDataString);
    }

    //*************************************************************************************************
    //RESPONSE
    //*************************************************************************************************

    private static final String KEY_OAUTH_TOKEN = "OAUTH_TOKEN";
    private static final String KEY_OAUTH_TOKEN_SECRET = "OAUTH_TOKEN_SECRET";
    private static final String KEY_EXPIRES_IN = "OAUTH_EXPIRES_IN";
    private static final String KEY_SESSION_HANDLE = "OAUTH_SESSION_HANDLE";
    private static final String KEY_OAUTH_AUTHORIZATION_EXPIRES_IN = "OAUTH_AUTHORIZATION_EXPIRES_IN";
    private static final String KEY_XOAUTH_YAHOO_GUID = "XOAUTH_YAHOO_GUID";

    @Override
    protected HttpResponse<YMAuthentication> handleResponse(HttpURLConnection httpURLConnection, byte[] response) throws Throwable {
        YMAuthentication authentication = null;
        if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            // the body is a form encoded list of key=value pairs
            final String body = new String(response);
            // Example: "oauth_token=A&oauth_token_secret=B&oauth_expires_in=3600" gives three
            // pairs, stored under OAUTH_TOKEN, OAUTH_TOKEN_SECRET and OAUTH_EXPIRES_IN.
            final String[] parameters = body.split("&");
            final Map<String, String> responseProperties = new HashMap<String, String>(parameters.length);
            for (String parameter : parameters) {
                final String[] parms = parameter.split("=");
                // A pair with no "=", or with an empty value, splits into one element, so reading
                // parms[1] throws ArrayIndexOutOfBoundsException. For "a=b=c" only "b" is kept,
                // and values are stored as received, with no decoding.
                String key = parms[0];
                final String value = parms[1];
                // Keys are upper-cased so that the lookups below match whatever case the server
                // uses.
                key = key.toUpperCase();
                responseProperties.put(key, value);
            }

            final String token = responseProperties.get(KEY_OAUTH_TOKEN);
            final String tokenSecret = responseProperties.get(KEY_OAUTH_TOKEN_SECRET);
            final String sessionHandle = responseProperties.get(KEY_SESSION_HANDLE);
            // The reply gives seconds, so the value is scaled to milliseconds and added to the
            // request time. With a request time of 5,000,000 ms and OAUTH_EXPIRES_IN=3600, the
            // date falls at 8,600,000 ms. A missing key passes null to parseLong, which throws
            // NumberFormatException.
            final long expiresIn = mRequestTime + (Long.parseLong(responseProperties.get(KEY_EXPIRES_IN)) * 1000);
            final Date expiresInDate = new Date(expiresIn);
            // The authorization lifetime is derived the same way, so both dates are measured from
            // when the request was built, not from when the reply arrived.
            final long authorizationExpiresIn = mRequestTime + ((1000 * Long.parseLong(responseProperties.get(KEY_OAUTH_AUTHORIZATION_EXPIRES_IN))));
            final Date authorizationExpiresInDate = new Date(authorizationExpiresIn);
            final String yahooGuid = responseProperties.get(KEY_XOAUTH_YAHOO_GUID);

            // Token, secret, handle and GUID are null when their keys are absent, and nothing
            // checks them before the authentication is built.
            authentication = new YMAuthentication(mOAuthConsumerKey, mOAuthSignatureMethod, mOAuthSignature, token, tokenSecret, sessionHandle, mOAuthNonce, expiresInDate, authorizationExpiresInDate, yahooGuid);
        }
        // A non-200 reply returns its status with a null authentication instead of throwing.
        return new HttpResponse<YMAuthentication>(httpURLConnection.getResponseCode(),
                httpURLConnection.getResponseMessage(), authentication);
    }
}
