/*
 * Fetches the contact list of an open session and turns the JSON reply into YMContact objects. The
 * constructor derives the URL from the session's server. It passes the session id, the OAuth
 * values from the session's authentication and three field selectors as parameters. handleResponse
 * reads the list only on HTTP 200, and the result is a list of contacts or null when there is
 * nothing to return.
 */
package com.elravex.android.yahoo.messenger.requests;

import com.elravex.android.http.HttpGetRequest;
import com.elravex.android.http.HttpRequest.Parameter;
import com.elravex.android.http.HttpResponse;
import com.elravex.android.yahoo.messenger.model.YMContact;
import com.elravex.android.yahoo.messenger.model.YMSession;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class YMGetContacts extends HttpGetRequest<List<YMContact>> {

    //*************************************************************************************************
    //REQUEST (GET)
    //*************************************************************************************************

    private final static String API_PATH = "/v1/contacts";

    private final static String PARAM_SESSION_ID = "sid";
    private final static String PARAM_REALM = "realm";
    private final static String PARAM_OAUTH_CONSUMER_KEY = "oauth_consumer_key";
    private final static String PARAM_TOKEN = "oauth_token";
    private final static String PARAM_SIGNATURE_METHOD = "oauth_signature_method";
    private final static String PARAM_OAUTH_NONCE = "oauth_nonce";
    private final static String PARAM_OAUTH_TIMESTAMP = "oauth_timestamp";
    private final static String PARAM_OAUTH_SIGNATURE = "oauth_signature";
    private final static String PARAM_VERSION = "oauth_version";

    /**
     * The same parameter name is sent three times, once per selector, so the base request receives
     * three separate fields entries rather than one combined value.
     */
    private final static String PARAM_FIELDS = "fields";
    private final static String FIELD_GROUP = "+groups";
    private final static String FIELD_PRESENCE = "+presence";
    private final static String FIELD_ADDRESSBOOK = "+addressbook";

    public YMGetContacts(YMSession ymSession) {
        super(String.format("https://%1$s", ymSession.getServer() + API_PATH),
                new Parameter(PARAM_SESSION_ID, ymSession.getSessionId()),
                new Parameter(PARAM_REALM, "yahooapis.com"),
                new Parameter(PARAM_OAUTH_CONSUMER_KEY, ymSession.getAuthentication().getOAuthConsumerKey()),
                new Parameter(PARAM_TOKEN, ymSession.getAuthentication().getOAuthToken(), null),
                new Parameter(PARAM_SIGNATURE_METHOD, ymSession.getAuthentication().getOAuthSignatureMethod()),
                new Parameter(PARAM_OAUTH_SIGNATURE, (ymSession.getAuthentication().getOAuthSignature()+ymSession.getAuthentication().getOAuthTokenSecret())),
                new Parameter(PARAM_OAUTH_NONCE, ymSession.getAuthentication().getOAuthNonce()),
                new Parameter(PARAM_OAUTH_TIMESTAMP, String.valueOf(System.currentTimeMillis() / 1000)),
                new Parameter(PARAM_VERSION, "1.0"),
                new Parameter(PARAM_FIELDS, FIELD_GROUP),
                new Parameter(PARAM_FIELDS, FIELD_PRESENCE),
                new Parameter(PARAM_FIELDS, FIELD_ADDRESSBOOK)
        );
    }

    @Override
    protected HttpResponse<List<YMContact>> handleResponse(HttpURLConnection httpURLConnection, byte[] response) throws Throwable {
        List<YMContact> contacts = null;
        if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            String json = new String(response);
            JSONObject jsonObject = new JSONObject(json);
            // getInt throws JSONException when a key is missing or not numeric, so a 200 reply
            // that lacks count, total or start fails the whole call.
            int count = jsonObject.getInt("count");
            int total = jsonObject.getInt("total");
            int start = jsonObject.getInt("start");
            // With a count of zero or no contacts array, the result stays null rather than an
            // empty list, just as for a non-200 reply, so callers must handle null.
            if(count > 0 && jsonObject.has("contacts")) {
                JSONArray arrayContacts = jsonObject.getJSONArray("contacts");
                int arraySize = arrayContacts.length();
                contacts = new ArrayList<YMContact>(arraySize);
                JSONObject jsonContact;
                for (int i = 0; i < arraySize; i++) {
                    jsonContact = arrayContacts.getJSONObject(i);
                    // Each array entry wraps its contact in a nested "contact" object. An entry
                    // without one throws JSONException, and no partial list is returned.
                    contacts.add(new YMContact(jsonContact.getJSONObject("contact")));
                }
            }
        }
        // Code and message are always passed through, so callers tell a failed request from an
        // empty list only by the status.
        return new HttpResponse<List<YMContact>>(httpURLConnection.getResponseCode(),
                httpURLConnection.getResponseMessage(), contacts);
    }
}
