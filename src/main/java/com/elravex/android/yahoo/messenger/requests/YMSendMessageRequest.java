/*
 * Sends a text message to one contact within an open session. The constructor builds a
 * per-recipient URL from the session's server and the contact id. It passes the session id and the
 * OAuth values from the session's authentication as parameters. The message text is held until
 * getPostData wraps it in a JSON object, and handleResponse ignores the reply body and reports
 * only the status.
 */
package com.elravex.android.yahoo.messenger.requests;

import android.util.Log;

import com.elravex.android.http.HttpPostRequest;
import com.elravex.android.http.HttpRequest.Parameter;
import com.elravex.android.http.HttpResponse;
import com.elravex.android.util.Util;
import com.elravex.android.yahoo.messenger.model.YMContact;
import com.elravex.android.yahoo.messenger.model.YMSession;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class YMSendMessageRequest extends HttpPostRequest<Void> {

    //*************************************************************************************************
    //REQUEST (POST)
    //*************************************************************************************************

    private final static String API_PATH = "/v1/message/yahoo";

    private final static String PARAM_SESSION_ID = "sid";
    private final static String PARAM_REALM = "realm";
    private final static String PARAM_OAUTH_CONSUMER_KEY = "oauth_consumer_key";
    private final static String PARAM_TOKEN = "oauth_token";
    private final static String PARAM_SIGNATURE_METHOD = "oauth_signature_method";
    private final static String PARAM_OAUTH_SIGNATURE = "oauth_signature";
    private final static String PARAM_OAUTH_NONCE = "oauth_nonce";
    private final static String PARAM_OAUTH_TIMESTAMP = "oauth_timestamp";
    private final static String PARAM_VERSION = "oauth_version";

    /**
     * Held unchanged until getPostData serializes it; it is not part of the URL or the parameters.
     */
    private final String mMessage;

    public YMSendMessageRequest(YMSession ymSession, YMContact recipient, String message) {
        super(String.format("https://%1$s/%2$s", ymSession.getServer() + API_PATH,
                recipient.getId()),
                new Parameter(PARAM_SESSION_ID, ymSession.getSessionId()),
                new Parameter(PARAM_REALM, "yahooapis.com"),
                new Parameter(PARAM_OAUTH_CONSUMER_KEY, ymSession.getAuthentication().getOAuthConsumerKey()),
                new Parameter(PARAM_TOKEN, ymSession.getAuthentication().getOAuthToken(), null),
                new Parameter(PARAM_SIGNATURE_METHOD, ymSession.getAuthentication().getOAuthSignatureMethod()),
                new Parameter(PARAM_OAUTH_SIGNATURE, (ymSession.getAuthentication().getOAuthSignature()+ymSession.getAuthentication().getOAuthTokenSecret())),
                new Parameter(PARAM_OAUTH_NONCE, ymSession.getAuthentication().getOAuthNonce()),
                new Parameter(PARAM_OAUTH_TIMESTAMP, String.valueOf(System.currentTimeMillis() / 1000)),
                new Parameter(PARAM_VERSION, "1.0")
        );
        mMessage = message;
    }

    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String HEADER_CHARSET = "Charset";
    private static final String CHARSET_UTF8 = "UTF-8";
    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String AUTHORIZATION_OAUTH = "OAuth";

    @Override
    public Map<String, String> getHeaders() {
        // These are the same three headers as for session creation: a JSON content type, a UTF-8
        // charset and a bare OAuth Authorization value. A fresh map is returned on each call.
        final HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON);
        headers.put(HEADER_CHARSET, CHARSET_UTF8);
        headers.put(HEADER_AUTHORIZATION, AUTHORIZATION_OAUTH);
        return headers;
    }

    private final static String JSON_KEY_MESSAGE = "message";

    @Override
    public byte[] getPostData() {
        //build a json object holding the message
        final JSONObject jsonBody = new JSONObject();
        // The message "hi" gives the body {"message":"hi"}, with quotes and control characters in
        // the text escaped by JSONObject.
        try {
            jsonBody.put(JSON_KEY_MESSAGE, mMessage);
        } catch (JSONException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
            // The checked JSONException is logged and rethrown unchecked because getPostData
            // declares no exceptions.
            throw new RuntimeException(e);
        }
        final String jsonBodyString = jsonBody.toString();
        return Util.utf8bytes(jsonBodyString);
    }

    //*************************************************************************************************
    //RESPONSE
    //*************************************************************************************************

    @Override
    protected HttpResponse<Void> handleResponse(HttpURLConnection httpURLConnection, byte[] bytes) throws Throwable {
        // The payload is always null and the status is never checked here, so a failed send shows
        // only in the response code and message.
        return new HttpResponse<Void>(httpURLConnection.getResponseCode(),
                httpURLConnection.getResponseMessage(), null);
    }
}
