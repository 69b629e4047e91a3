/*
 * Builds the form for placing an order and turns the server's answer into a code and a message.
 * The constructor fixes every form value once, under the server's own field names, and
 * getFormParametersSecure hands back that same array on each call. handleResponseSecure reads the
 * HTTP status and, only on a 200, the JSON body, whose values take precedence. Nothing beyond code
 * and message comes back, hence the Void response type.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

final class PlaceOrderRequest extends SecureFormEncodedPostRequest<Void> {

	/**
	 * Path given to the superclass. The parameter names below are the server's form field names
	 * and must match them exactly.
	 */
	private static final String API_PATH = "/api/execute/place_order";
	private static final String PARAM_OFFER_ID = "campanie_email_id";
	private static final String PARAM_PACKAGE_ID = "package_id";
	private static final String PARAM_QUANTITY = "quantity";
	private static final String PARAM_PAYMENT_METHOD = "tip_plata";
	private static final String PARAM_INSTALLMENTS_COUNT = "nr_rate";
	private static final String PARAM_FIRST_NAME = "prenume";
	private static final String PARAM_LAST_NAME = "nume";
	private static final String PARAM_STREET = "strada";
	private static final String PARAM_STREET_NUMBER = "numar";
	private static final String PARAM_COUNTY_ID = "judet_id";
	private static final String PARAM_CITY_ID = "oras_id";
	private static final String PARAM_MOBILE_PHONE = "tel_mobil";
	private static final String PARAM_EMAIL = "email";

	/**
	 * Filled once in the constructor and returned as is, never rebuilt, so one instance always
	 * sends the same form.
	 */
	private final HttpRequest.Parameter[] mParameters;

	/**
	 * Arguments go into the form unchecked. quantity and paymentMethod.value become decimal
	 * strings. installmentsCount becomes a string only when above zero, so 3 gives "3" while 0 or
	 * a negative count gives a null value.
	 */
	public PlaceOrderRequest(String offerId, String packageId, int quantity, WebApi.PaymentMethod paymentMethod, int installmentsCount,
			String firstName, String lastName, String street, String streetNumber, String countyId, String cityId, String mobilePhone, String email) {
		super(API_PATH);
		
		// Without a session the token is null and left out, so a guest order is placed with the
		// invoice e-mail. The installments count is sent only for installment payments.
		mParameters = new HttpRequest.Parameter[] {
				new HttpRequest.Parameter(PARAM_OFFER_ID, offerId),
				new HttpRequest.Parameter(PARAM_PACKAGE_ID, packageId),
				new HttpRequest.Parameter(PARAM_QUANTITY, String.valueOf(quantity)),
				new HttpRequest.Parameter(PARAM_PAYMENT_METHOD, String.valueOf(paymentMethod.value)),
				new HttpRequest.Parameter(PARAM_INSTALLMENTS_COUNT, installmentsCount > 0 ? String.valueOf(installmentsCount) : null),
				new HttpRequest.Parameter(PARAM_FIRST_NAME, firstName),
				new HttpRequest.Parameter(PARAM_LAST_NAME, lastName),
				new HttpRequest.Parameter(PARAM_STREET, street),
				new HttpRequest.Parameter(PARAM_STREET_NUMBER, streetNumber),
				new HttpRequest.Parameter(PARAM_COUNTY_ID, countyId),
				new HttpRequest.Parameter(PARAM_CITY_ID, cityId),
				new HttpRequest.Parameter(PARAM_MOBILE_PHONE, mobilePhone),
				new HttpRequest.Parameter(PARAM_EMAIL, email)
		};
	}

	@Override
	protected HttpRequest.Parameter[] getFormParametersSecure() {
		return mParameters;
	}

	@Override
	protected Map<String, String> getFormRequestHeaders() {
		return null;
	}

	@Override
	protected HttpResponse<Void> handleResponseSecure(HttpURLConnection request, byte[] payload) throws Throwable {
		// Starts from the HTTP status line; for any status other than 200 it is returned
		// unchanged, so a 500 gives code 500 with its status text.
		int code = request.getResponseCode();
		String message = request.getResponseMessage();
		
		if (code == HttpURLConnection.HTTP_OK) {
			// On a 200 the body's "code" and "response" replace status and message, so a 200 whose
			// JSON carries 401 reports 401. A body missing either key makes org.json throw a
			// JSONException out of this method.
			final JSONObject response = new JSONObject(new String(payload));
			code = response.getInt("code");
			message = response.getString("response");
		}
		
		// No data object is attached; callers learn the outcome only from code and message.
		return new HttpResponse<Void>(code, message, null);
	}

}
