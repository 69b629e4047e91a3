/*
 * Posts a share-by-email form built from an EmailService. The form carries the address string, an
 * offer or contest id, and the recommendation and invitation types. The reply's JSON envelope
 * yields only a code and message.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.EmailService;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

public class EmailShareRequest extends SecureFormEncodedPostRequest<Void> {
	
	private static final String API_PATH = "/api/execute/send_emails/";
	private static final String PARAM_EMAILS = "emails";
	private static final String PARAM_OFFER_CONTEST_ID = "param";
	private static final String PARAM_RECOMANDATION_TYPE = "tip_recomandare";
	private static final String PARAM_INVITATION_TYPE = "tip_invitatie";
	
	private final EmailService mEmailService;

	public EmailShareRequest(EmailService emailService) {
		super(API_PATH);
		
		mEmailService = emailService;
	}

	@Override
	protected HttpRequest.Parameter[] getFormParametersSecure() {
		// The emails go out as the single string EmailService returns, without splitting. A param
		// of 0 is sent as an empty value instead of "0", while param 42 sends param=42. Both type
		// values are converted with String.valueOf whatever they hold.
		return new HttpRequest.Parameter[] {
				new HttpRequest.Parameter(PARAM_EMAILS, mEmailService.getEmails()),
				new HttpRequest.Parameter(PARAM_OFFER_CONTEST_ID, mEmailService.getParam() == 0 ? "" : String.valueOf(mEmailService.getParam())),
				new HttpRequest.Parameter(PARAM_RECOMANDATION_TYPE, String.valueOf(mEmailService.getRecomandationType())),
				new HttpRequest.Parameter(PARAM_INVITATION_TYPE, String.valueOf(mEmailService.getInvitationType()))
		};
	}

	@Override
	protected Map<String, String> getFormRequestHeaders() {
		return null;
	}

	@Override
	protected HttpResponse<Void> handleResponseSecure(HttpURLConnection request, byte[] payload) throws Throwable {
		
		int code = request.getResponseCode();
		String message = request.getResponseMessage();
		
		// On HTTP 200 the JSON "code" replaces the status and the message comes from "response"
		// alone, with no "message" fallback. A missing key throws from getInt or getString.
		if (code == HttpURLConnection.HTTP_OK) {
			final JSONObject response = new JSONObject(new String(payload));
			code = response.getInt("code");
			message = response.getString("response");
		}
		
		return new HttpResponse<Void>(code, message, null);
	}

}
