/*
 * Builds the POST that opens a messenger session from an existing YMAuthentication, and turns a
 * successful JSON reply into a YMSession. The constructor copies the OAuth values out of the
 * authentication into the request parameters. getHeaders and getPostData supply JSON headers and a
 * fixed body, and handleResponse parses the reply. The authentication travels inside the returned
 * session, which YMGetContacts and YMSendMessageRequest read back through getAuthentication.
 */
package com.elravex.android.yahoo.messenger.requests;

import com.elravex.android.http.HttpPostRequest;
import com.elravex.android.http.HttpRequest.Parameter;
import com.elravex.android.http.HttpResponse;
import com.elravex.android.util.Util;
import com.elravex.android.yahoo.messenger.YMAuthentication;
import com.elravex.android.yahoo.messenger.model.YMSession;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 <pre>
 This resource creates a new session.
 */
public class YMCreateSessionRequest extends HttpPostRequest<YMSession> {

    //*************************************************************************************************
    //REQUEST (POST)
    //*************************************************************************************************

    private static final String API_PATH = "/v1/session";

    private static final String PARAM_REALM = "realm";
    private static final String PARAM_OAUTH_CONSUMER_KEY = "oauth_consumer_key";
    private static final String PARAM_TOKEN = "oauth_token";
    private static final String PARAM_SIGNATURE_METHOD = "oauth_signature_method";
    private static final String PARAM_OAUTH_NONCE = "oauth_nonce";
    private static final String PARAM_OAUTH_TIMESTAMP = "oauth_timestamp";
    private static final String PARAM_OAUTH_SIGNATURE = "oauth_signature";
    private static final String PARAM_VERSION = "oauth_version";

    private final YMAuthentication mYmAuthentication;

    public YMCreateSessionRequest(YMAuthentication ymAuthentication) {
        // All OAuth values are read here, once, so the timestamp is the construction time in whole
        // seconds rather than the send time. The signature parameter is the authentication's
        // signature with its token secret appended directly, with no separator between them.
        super("https://developer.messenger.yahooapis.com" + API_PATH,
                new Parameter(PARAM_REALM, "yahooapis.com"),
                new Parameter(PARAM_OAUTH_CONSUMER_KEY, ymAuthentication.getOAuthConsumerKey()),
                new Parameter(PARAM_TOKEN, ymAuthentication.getOAuthToken(), null),
                new Parameter(PARAM_SIGNATURE_METHOD, ymAuthentication.getOAuthSignatureMethod()),
                new Parameter(PARAM_OAUTH_SIGNATURE, (ymAuthentication.getOAuthSignature()+ymAuthentication.getOAuthTokenSecret())),
                new Parameter(PARAM_OAUTH_NONCE, ymAuthentication.getOAuthNonce()),
                new Parameter(PARAM_OAUTH_TIMESTAMP, String.valueOf(System.currentTimeMillis() / 1000)),
                new Parameter(PARAM_VERSION, "1.0")
        );
        // Kept only so that handleResponse can give the same authentication to the YMSession it
        // builds.
        mYmAuthentication = ymAuthentication;
    }

    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String HEADER_CHARSET = "Charset";
    private static final String CHARSET_UTF8 = "UTF-8";
    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String AUTHORIZATION_OAUTH = "OAuth";

    //MUST BE JSON encoded
    @Override
    public Map<String, String> getHeaders() {
        // A new map is built on every call, so a caller can change it without affecting later
        // requests. The Authorization header carries only the word OAuth; the OAuth values
        // themselves are passed to the base request as parameters.
        final HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON);
        headers.put(HEADER_CHARSET, CHARSET_UTF8);
        headers.put(HEADER_AUTHORIZATION, AUTHORIZATION_OAUTH);
        return headers;
    }

    @Override
    public byte[] getPostData() {
        //the body is an empty json object
        final String jsonBodyString = "{}";
        // The fixed text is sent as its UTF-8 bytes, and nothing from the authentication goes into
        // the body.
        return Util.utf8bytes(jsonBodyString);
    }

    //*************************************************************************************************
    //RESPONSE
    //*************************************************************************************************

    @Override
    protected HttpResponse<YMSession> handleResponse(HttpURLConnection httpURLConnection, byte[] response) throws Throwable {
        YMSession ymSession = null;
        // Only an HTTP 200 reply is parsed; any other status gives a response with the server's
        // code and message and a null session. A 200 body that is not valid JSON makes the
        // JSONObject constructor throw JSONException out of this method.
        if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            String json = new String(response);
            JSONObject jsonObject = new JSONObject(json);
            ymSession = new YMSession(mYmAuthentication, jsonObject);
        }
        return new HttpResponse<YMSession>(httpURLConnection.getResponseCode(),
                httpURLConnection.getResponseMessage(), ymSession);
    }
}
