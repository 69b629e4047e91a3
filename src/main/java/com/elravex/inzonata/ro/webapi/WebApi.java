/*
 * Single entry point the app uses to call the web API: each public method builds one request
 * object, runs its execute() on the calling thread and returns the resulting HttpResponse. It
 * keeps the current SessionInfo in memory and mirrors every field into PreferencesManager, so the
 * constructor can rebuild the session after a restart. register, login and loginWithFacebook store
 * the returned session and then notify the Handler; logout replaces it with an empty session,
 * clears the shopping cart and notifies; requestEditProfile merges the edited fields into the
 * stored session. setHandler and setRequestValidator take effect only for calls made after them.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpResponse;
import com.elravex.android.managers.PreferencesManager;
import com.elravex.inzonata.ro.Application;
import com.elravex.inzonata.ro.managers.ShoppingManager;
import com.elravex.inzonata.ro.model.CompanyInfo;
import com.elravex.inzonata.ro.model.ContestInfo;
import com.elravex.inzonata.ro.model.EmailService;
import com.elravex.inzonata.ro.model.FilterCategoryInfo;
import com.elravex.inzonata.ro.model.FilterCityInfo;
import com.elravex.inzonata.ro.model.FilterCountyInfo;
import com.elravex.inzonata.ro.model.FilterSubcategoryInfo;
import com.elravex.inzonata.ro.model.OfferInfo;
import com.elravex.inzonata.ro.model.OrderInfo;
import com.elravex.inzonata.ro.model.PriceInfo;
import com.elravex.inzonata.ro.model.SessionInfo;
import com.elravex.inzonata.ro.model.TermsInfo;
import com.elravex.inzonata.ro.model.UserInfo;
import com.elravex.inzonata.ro.model.UserPointsHistoryInfo;
import com.elravex.inzonata.ro.model.UserProfileInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class WebApi {

	/**
	 * Each constant carries the numeric code passed on with PlaceOrderRequest. The codes are not
	 * contiguous, so send value and never ordinal(): for example, FIDELITY_POINTS has ordinal 3
	 * and value 3, but INSTALLMENTS_ADVANTAGE_CARD has ordinal 4 and value 7.
	 */
	public enum PaymentMethod {
		
		NONE(-1),
		CARD(0),
		BANK_TRANSFER(1),
		FIDELITY_POINTS(3),
		INSTALLMENTS_ADVANTAGE_CARD(7),
		INSTALLMENTS_BRD_FINANCE(8);
		
		public final int value;
		
		private PaymentMethod(int value) {
			this.value = value;
		}
	}
	
	private static final String API_URL_DEV = "http://dev.api.example/";
	
	private static final String API_URL_QA = "http://qa.api.example/";
	
	private static final String API_URL_PROD = "http://www.api.example";
	
	/**
	 * Public base address of the server; the environment is chosen at compile time by which
	 * constant this aliases.
	 */
	public static final String API_URL = API_URL_PROD;
	
	// Preference keys
	
	private static final String PREFERENCE_KEY_TYPE = "type";
	/**
	 * Together with the type key, these name where setSessionInfo saves and getSessionInfo
	 * restores each session field; renaming one leaves values already stored under the old name
	 * unread.
	 */
	private static final String PREFERENCE_KEY_EMAIL = "email";
	private static final String PREFERENCE_KEY_PASSWORD = "password";
	private static final String PREFERENCE_KEY_FACEBOOK_ID = "facebook_id";
	private static final String PREFERENCE_KEY_FACEBOOK_FIRST_NAME = "facebook_first_name";
	private static final String PREFERENCE_KEY_FACEBOOK_LAST_NAME = "facebook_last_name";
	private static final String PREFERENCE_KEY_TOKEN = "token";
	private static final String PREFERENCE_KEY_OAUTH_CONSUMER_SECRET = "oauth_consumer_secret";
	private static final String PREFERENCE_KEY_OAUTH_CONSUMER_KEY = "oauth_consumer_key";
	private static final String PREFERENCE_KEY_OAUTH_ACCESS_SECRET = "oauth_access_secret";
	private static final String PREFERENCE_KEY_OAUTH_ACCESS_TOKEN = "oauth_access_token";
	
	/**
	 * Callback for session changes with empty default bodies, so subclasses override only what
	 * they need. It runs synchronously on the thread that called login, register or logout, after
	 * the new session has already been written to preferences.
	 */
	public static abstract class Handler {
		
		public void onLogin(SessionInfo sessionInfo) {};
		public void onLogout() {};
	}
	
	/**
	 * Holder idiom: INSTANCE is created on the first getInstance call, and class initialization
	 * guarantees a single instance even when several threads call it at once.
	 */
	private static final class SingletonHolder {
		
		private static final WebApi INSTANCE = new WebApi();
	}
	
	/**
	 * Obtained during construction, so PreferencesManager must be usable before the first
	 * WebApi.getInstance().
	 */
	private final PreferencesManager mPreferencesManager = PreferencesManager.getInstance();
	
	/**
	 * In-memory copy of the session. After any setSessionInfo call it is non-null; it stays null
	 * only if the stored type matches neither branch in getSessionInfo.
	 */
	private SessionInfo mSessionInfo;
	
	private Handler mHandler;
	
	/**
	 * mSessionInfo is still null here, so this call reads the persisted session from preferences.
	 */
	private WebApi() {
		
		mSessionInfo = getSessionInfo();
	}
	
	public static final WebApi getInstance() {
		
		return SingletonHolder.INSTANCE;
	}
	
	public final void setHandler(Handler handler) {
		
		mHandler = handler;
	}
	
	/**
	 * Goes through the static setters of GetRequest and PostRequest, so every request made
	 * afterwards uses this validator, including requests built outside WebApi.
	 */
	public final void setRequestValidator(RequestValidator requestValidator) {
		
		GetRequest.setRequestValidator(requestValidator);
		PostRequest.setRequestValidator(requestValidator);
	}
	
	/**
	 * A null argument becomes a fresh SessionInfo, so logout leaves an empty but non-null session.
	 * Every key is then rewritten, never merged: a Facebook id saved by an earlier Facebook login
	 * is overwritten by whatever the new session returns, possibly null. The keys written here
	 * must match those read in getSessionInfo.
	 */
	private final void setSessionInfo(SessionInfo sessionInfo) {
		
		mSessionInfo = sessionInfo != null ? sessionInfo : new SessionInfo();
		
		mPreferencesManager.set(PREFERENCE_KEY_TYPE, mSessionInfo != null ? mSessionInfo.getType().name() : SessionInfo.Type.REGULAR.name());
		mPreferencesManager.set(PREFERENCE_KEY_EMAIL, mSessionInfo != null ? mSessionInfo.getEmail() : null);
		mPreferencesManager.set(PREFERENCE_KEY_FACEBOOK_ID, mSessionInfo != null ? mSessionInfo.getFacebookId() : null);
		mPreferencesManager.set(PREFERENCE_KEY_FACEBOOK_FIRST_NAME, mSessionInfo != null ? mSessionInfo.getFacebookFirstName() : null);
		mPreferencesManager.set(PREFERENCE_KEY_FACEBOOK_LAST_NAME, mSessionInfo != null ? mSessionInfo.getFacebookLastName() : null);
		mPreferencesManager.set(PREFERENCE_KEY_PASSWORD, mSessionInfo != null ? mSessionInfo.getPassword() : null);
		mPreferencesManager.set(PREFERENCE_KEY_TOKEN, mSessionInfo != null ? mSessionInfo.getToken() : null);
		mPreferencesManager.set(PREFERENCE_KEY_OAUTH_CONSUMER_SECRET, mSessionInfo != null ? mSessionInfo.getOAuthConsumerSecret() : null);
		mPreferencesManager.set(PREFERENCE_KEY_OAUTH_CONSUMER_KEY, mSessionInfo != null ? mSessionInfo.getOAuthConsumerKey() : null);
		mPreferencesManager.set(PREFERENCE_KEY_OAUTH_ACCESS_SECRET, mSessionInfo != null ? mSessionInfo.getOAuthAccessSecret() : null);
		mPreferencesManager.set(PREFERENCE_KEY_OAUTH_ACCESS_TOKEN, mSessionInfo != null ? mSessionInfo.getOAuthAccessToken() : null);
	}
	
	/**
	 * Rebuilds the session from preferences only once; later calls return the cached object.
	 */
	public final SessionInfo getSessionInfo() {
		
		if(mSessionInfo == null) {
			
			// A missing type defaults to REGULAR. A stored name that is not a SessionInfo.Type
			// constant makes valueOf throw IllegalArgumentException.
			SessionInfo.Type sessionType = SessionInfo.Type.valueOf(mPreferencesManager.get(PREFERENCE_KEY_TYPE, SessionInfo.Type.REGULAR.name()));
			
			if(sessionType == SessionInfo.Type.REGULAR) {
				
				// The REGULAR constructor takes email and password; the FACEBOOK one below takes
				// the Facebook id and names instead. Both restore the token and the four OAuth
				// values in the same order.
				mSessionInfo = new SessionInfo(
						mPreferencesManager.get(PREFERENCE_KEY_EMAIL, null),
						mPreferencesManager.get(PREFERENCE_KEY_PASSWORD, null),
						mPreferencesManager.get(PREFERENCE_KEY_TOKEN, null),
						mPreferencesManager.get(PREFERENCE_KEY_OAUTH_CONSUMER_SECRET, null),
						mPreferencesManager.get(PREFERENCE_KEY_OAUTH_CONSUMER_KEY, null),
						mPreferencesManager.get(PREFERENCE_KEY_OAUTH_ACCESS_SECRET, null),
						mPreferencesManager.get(PREFERENCE_KEY_OAUTH_ACCESS_TOKEN, null)
						);
			}
			else if(sessionType == SessionInfo.Type.FACEBOOK) {
				
				mSessionInfo = new SessionInfo(
						mPreferencesManager.get(PREFERENCE_KEY_EMAIL, null),
						mPreferencesManager.get(PREFERENCE_KEY_FACEBOOK_ID, null),
						mPreferencesManager.get(PREFERENCE_KEY_FACEBOOK_FIRST_NAME, null),
						mPreferencesManager.get(PREFERENCE_KEY_FACEBOOK_LAST_NAME, null),
						mPreferencesManager.get(PREFERENCE_KEY_TOKEN, null),
						mPreferencesManager.get(PREFERENCE_KEY_OAUTH_CONSUMER_SECRET, null),
						mPreferencesManager.get(PREFERENCE_KEY_OAUTH_CONSUMER_KEY, null),
						mPreferencesManager.get(PREFERENCE_KEY_OAUTH_ACCESS_SECRET, null),
						mPreferencesManager.get(PREFERENCE_KEY_OAUTH_ACCESS_TOKEN, null)
						);
			}
		}
		
		return mSessionInfo;
	}
	
	/**
	 * On 200 the session is stored before onLogin fires, so a handler calling getSessionInfo
	 * already sees it. If the response carries a null object, setSessionInfo stores an empty
	 * session and onLogin receives null.
	 */
	public final HttpResponse<Void> register(String email, String password, String passwordConfirm) throws Throwable {
		
		HttpResponse<SessionInfo> response = new RegisterAccountRequest(email, password, passwordConfirm).execute();
		
		if(response.getCode() == HttpURLConnection.HTTP_OK) {
			
			SessionInfo sessionInfo = response.getObject();
			setSessionInfo(sessionInfo);
			
			if(mHandler != null) {
				mHandler.onLogin(sessionInfo);
			}
		}
		
		// The SessionInfo is dropped from the returned response, so callers read credentials only
		// through getSessionInfo.
		return new HttpResponse<Void>(response.getCode(), response.getMessage(), null);
	}
	
	/**
	 * Same flow as register: store the session, then notify, and only on 200. On any other code no
	 * local state changes, and only the code and message are returned.
	 */
	public final HttpResponse<Void> login(String email, String pass) throws Throwable {
		
		HttpResponse<SessionInfo> response = new LoginRequest(email, pass).execute();
		
		if(response.getCode() == HttpURLConnection.HTTP_OK) {
			
			SessionInfo sessionInfo = response.getObject();
			setSessionInfo(sessionInfo);
			
			if(mHandler != null) {
				mHandler.onLogin(sessionInfo);
			}
		}
		
		return new HttpResponse<Void>(response.getCode(), response.getMessage(), null);
	}
	
	/**
	 * Same flow as login, but the returned session is expected to be of the Facebook type, which
	 * decides the branch getSessionInfo takes after a restart.
	 */
	public final HttpResponse<Void> loginWithFacebook(String email, String facebookId, String facebookFirstName, String facebookLastName) throws Throwable {

		HttpResponse<SessionInfo> response = new LoginFacebookRequest(email, facebookId, facebookFirstName, facebookLastName).execute();
		
		if(response.getCode() == HttpURLConnection.HTTP_OK) {
			
			SessionInfo sessionInfo = response.getObject();
			setSessionInfo(sessionInfo);
			
			if(mHandler != null) {
				mHandler.onLogin(sessionInfo);
			}
		}
		
		return new HttpResponse<Void>(response.getCode(), response.getMessage(), null);
	}
	
	/**
	 * Local state is cleared only when the server answers 200. The session is reset and persisted,
	 * the cart is emptied, and then onLogout fires. After a failed logout the user is still signed
	 * in locally.
	 */
	public final HttpResponse<Void> logout() throws Throwable {
		
		HttpResponse<Void> response = new LogoutRequest().execute();
		
		if (response.getCode() == HttpURLConnection.HTTP_OK) {
			
			setSessionInfo(null);
			
			ShoppingManager.getInstance().clearShoppingCart();
			
			if(mHandler != null) {
				mHandler.onLogout();
			}
		}
		
		return response;
	}
	
	/**
	 * The expiry string in the response is not written to mSessionInfo or to preferences.
	 */
	public final HttpResponse<String> updateTokenExpiry() throws Throwable {
		
		HttpResponse<String> response = new UpdateTokenExpiry().execute();
		return response;
	}
	
	public final HttpResponse<Void> requestPasswordRecovery(String email) throws Throwable {
		
		return new PasswordRecoveryRequest(email).execute();
	}
	
	public final HttpResponse<List<FilterCountyInfo>> getFilterCounties() throws Throwable {
		
		return new GetFilterCountiesRequest().execute();
	}
	
	public final HttpResponse<List<FilterCityInfo>> getFilterCities(int idCounty) throws Throwable {
		
		return new GetFilterCitiesRequest(idCounty).execute();
	}
	
	public final HttpResponse<List<FilterCityInfo>> getFilterSectors() throws Throwable {
		
		return new GetFilterSectorsRequest().execute();
	}
	
	public final HttpResponse<List<FilterCategoryInfo>> getFilterCategories() throws Throwable {
		
		return new GetFilterCategoriesRequest().execute();
	}
	
	public final HttpResponse<List<FilterSubcategoryInfo>> getFilterSubcategories(int categoryId) throws Throwable {
		
		return new GetFilterSubcategoriesRequest(categoryId).execute();
	}
	
	public final HttpResponse<List<FilterSubcategoryInfo>> getFilterSubcategories() throws Throwable {
		
		return new GetFilterSubcategoriesRequest().execute();
	}
	
	/**
	 * Convenience overload: passes null for the search text and for every filter array.
	 */
	public final HttpResponse<PagedResponse<List<OfferInfo>>> getOffers(int pageIndex, int pageSize) throws Throwable {
		
		return getOffers(pageIndex, pageSize, null, null, null, null, null);
	}
	
	/**
	 * The search text and the filter arrays are passed to GetOffersRequest exactly as given, nulls
	 * included.
	 */
	public final HttpResponse<PagedResponse<List<OfferInfo>>> getOffers(int pageIndex, int pageSize, String searchString, int[] filterCategories, int[] filterCounties, int[] filterCities, int[] filterZones) throws Throwable {
		
		return new GetOffersRequest(pageIndex, pageSize, searchString, filterCategories, filterCounties, filterCities, filterZones).execute();
	}
	
	/**
	 * Passes null for the search text and the category filter.
	 */
	public final HttpResponse<PagedResponse<List<OfferInfo>>> getOffersLocal(int pageIndex, int pageSize, double latitude, double longitude) throws Throwable {
		
		return getOffersLocal(pageIndex, pageSize, latitude, longitude, null, null);
	}
	
	public final HttpResponse<PagedResponse<List<OfferInfo>>> getOffersLocal(int pageIndex, int pageSize, double latitude, double longitude, String searchString, int[] filterCategories) throws Throwable {
		
		return new GetOffersLocalRequest(pageIndex, pageSize, latitude, longitude, searchString, filterCategories).execute();
	}
	
	public final HttpResponse<PagedResponse<List<OfferInfo>>> getOffersGeo(int pageIndex, int pageSize, String geoOffersSetId, String searchString) throws Throwable {
		
		return new GetOffersGeoRequest(pageIndex, pageSize, geoOffersSetId, searchString).execute();
	}
	
	/**
	 * This overload and the tourism, daily and exclusive ones below only add a null search text,
	 * plus null categories here, before calling the full overload.
	 */
	public final HttpResponse<PagedResponse<List<OfferInfo>>> getOffersNational(int pageIndex, int pageSize) throws Throwable {
		
		return getOffersNational(pageIndex, pageSize, null, null);
	}
	
	public final HttpResponse<PagedResponse<List<OfferInfo>>> getOffersNational(int pageIndex, int pageSize, String searchString, int[] filterCategories) throws Throwable {
		
		return new GetOffersNationalRequest(pageIndex, pageSize, searchString, filterCategories).execute();
	}
	
	public final HttpResponse<PagedResponse<List<OfferInfo>>> getOffersTourism(int pageIndex, int pageSize) throws Throwable {
		
		return getOffersTourism(pageIndex, pageSize, null);
	}
	
	public final HttpResponse<PagedResponse<List<OfferInfo>>> getOffersTourism(int pageIndex, int pageSize, String searchString) throws Throwable {
		
		return new GetOffersTourismRequest(pageIndex, pageSize, searchString).execute();
	}
	
	public final HttpResponse<PagedResponse<List<OfferInfo>>> getOffersDaily(int pageIndex, int pageSize) throws Throwable {
		
		return getOffersDaily(pageIndex, pageSize, null);
	}
	
	public final HttpResponse<PagedResponse<List<OfferInfo>>> getOffersDaily(int pageIndex, int pageSize, String searchString) throws Throwable {
		
		return new GetOffersDailyRequest(pageIndex, pageSize, searchString).execute();
	}
	
	public final HttpResponse<PagedResponse<List<OfferInfo>>> getOffersExclusive(int pageIndex, int pageSize) throws Throwable {
		
		return getOffersExclusive(pageIndex, pageSize, null);
	}
	
	public final HttpResponse<PagedResponse<List<OfferInfo>>> getOffersExclusive(int pageIndex, int pageSize, String searchString) throws Throwable {
		
		return new GetOffersExclusiveRequest(pageIndex, pageSize, searchString).execute();
	}
	
	public final HttpResponse<Map<String, Object>> getOfferPins(double latitude, double longitude) throws Throwable {
		
		return new GetOfferPinsRequest(latitude, longitude).execute();
	}
	
	public final HttpResponse<OfferInfo> getOffer(String offerId) throws Throwable {
		
		return new GetOfferRequest(offerId).execute();
	}
	
	public final HttpResponse<PriceInfo> getPrices(String offerId, int quantity) throws Throwable {
		
		return new GetPricesRequest(offerId, quantity).execute();
	}
	
	/**
	 * All thirteen arguments are passed on in the order declared here. Placing an order does not
	 * touch the session or the shopping cart.
	 */
	public final HttpResponse<Void> placeOrder(String offerId, String packageId, int quantity, PaymentMethod paymentMethod, int installmentsCount,
			String firstName, String lastName, String street, String streetNumber, String countyId, String cityId, String mobilePhone, String email) throws Throwable {
		
		return new PlaceOrderRequest(offerId, packageId, quantity, paymentMethod, installmentsCount, firstName, lastName, street, streetNumber, countyId, cityId, mobilePhone, email).execute();
	}
	
	public final HttpResponse<List<CompanyInfo>> getCompanies() throws Throwable {
		
		return new GetCompaniesRequest().execute();
	}
	
	public final HttpResponse<UserInfo> getUserInfo() throws Throwable {
		
		return new GetUserInfoRequest().execute();
	}
	
	public final  HttpResponse<List<ContestInfo>> getContests(ContestInfo.Type type, int pageIndex, int pageSize, boolean orderAscending) throws Throwable {
		
		return new GetContestsRequest(type, pageIndex, pageSize, orderAscending).execute();
	}
	
	public final  HttpResponse<ContestInfo> getContest(String id) throws Throwable {
		
		return new GetContestRequest(id).execute();
	}
	
	/**
	 * Always starts at page 0.
	 */
	public final HttpResponse<List<OrderInfo>> getOrderHistory(int pageSize) throws Throwable {
		
		return getOrderHistory(0, pageSize);
	}
	
	public final HttpResponse<List<OrderInfo>> getOrderHistory(int pageIndex, int pageSize) throws Throwable {
		
		return new GetOrdersHistory(pageIndex, pageSize).execute();
	}
	
	public final HttpResponse<Boolean> getVoucher(String voucherId, File outputFile) throws Throwable {
		
		return new GetVoucherRequest(voucherId, outputFile).execute();
	}
	
	public final HttpResponse<UserPointsHistoryInfo> getUserPointsHistory() throws Throwable {
		
		return new GetUserPointsHistory().execute();
	}
	
	/**
	 * Passes 0 for both pageIndex and pageSize.
	 */
	public final HttpResponse<List<OfferInfo>> search(String searchString, int idCategory, int idSubcategory, int idCounty, int idCity) throws Throwable {
		
		return search(0, 0, searchString, idCategory, idSubcategory, idCounty, idCity);
	}
	
	public final HttpResponse<List<OfferInfo>> search(int pageIndex, int pageSize, String searchString, int idCategory, int idSubcategory, int idCounty, int idCity) throws Throwable {
		
		return new SearchRequest(pageIndex, pageSize, searchString, idCategory, idSubcategory, idCounty, idCity).execute();
	}
	
	/**
	 * After a 200, builds a new session from the old one so that stored credentials follow the
	 * edit. An edited field replaces the old value only if it is non-null and non-empty. For
	 * example, a REGULAR edit with email "" and password "p2" keeps the old email and stores "p2".
	 * The token and OAuth values always carry over, and the Handler is not notified.
	 */
	public final HttpResponse<Void> requestEditProfile(UserProfileInfo userInfo) throws Throwable {
		
		HttpResponse<Void> response = new EditProfileRequest(userInfo).execute();
		
		if(response.getCode() == HttpURLConnection.HTTP_OK) {
			
			SessionInfo sessionInfo = null;
			
			// The type comes from the current session, not from userInfo, so a profile edit never
			// switches a session between REGULAR and FACEBOOK.
			SessionInfo oldSessionInfo = getSessionInfo();
			SessionInfo.Type type = oldSessionInfo.getType();
			
			if(type == SessionInfo.Type.REGULAR) {
				
				String email = userInfo.getEmail();
				String password = userInfo.getPassword();
				
				sessionInfo = new SessionInfo(
						(email != null && email.length() > 0 ? email : oldSessionInfo.getEmail()),
						(password != null && password.length() > 0 ? password : oldSessionInfo.getPassword()),
						oldSessionInfo.getToken(),
						oldSessionInfo.getOAuthConsumerSecret(),
						oldSessionInfo.getOAuthConsumerKey(),
						oldSessionInfo.getOAuthAccessSecret(),
						oldSessionInfo.getOAuthAccessToken()
						);
			}
			else if(type == SessionInfo.Type.FACEBOOK) {
				
				String email = userInfo.getEmail();
				String firstName = userInfo.getFirstName();
				String lastName = userInfo.getLastName();
				
				// The Facebook id is always copied from the old session, because a profile edit
				// cannot change it.
				sessionInfo = new SessionInfo(
						(email != null && email.length() > 0 ? email : oldSessionInfo.getEmail()),
						oldSessionInfo.getFacebookId(),
						(firstName != null && firstName.length() > 0 ? firstName : oldSessionInfo.getFacebookFirstName()),
						(lastName != null && lastName.length() > 0 ? lastName : oldSessionInfo.getFacebookLastName()),
						oldSessionInfo.getToken(),
						oldSessionInfo.getOAuthConsumerSecret(),
						oldSessionInfo.getOAuthConsumerKey(),
						oldSessionInfo.getOAuthAccessSecret(),
						oldSessionInfo.getOAuthAccessToken()
						);
			}
			
			// sessionInfo stays null for any other session type, which leaves both the cached and
			// the persisted session untouched.
			if(sessionInfo != null) {
				
				setSessionInfo(sessionInfo);
			}
		}
		
		return response;
	}
	
	/**
	 * Category and location edits go straight to the server; unlike requestEditProfile, they never
	 * change the stored session.
	 */
	public final HttpResponse<Void> requestEditProfileCategories(List<Integer> categoryIds) throws Throwable {
		
		return new EditProfileCategoriesRequest(categoryIds).execute();
	}
	
	public final HttpResponse<Void> requestEditProfileLocations(List<Integer> cityIds, List<Integer> zoneIds) throws Throwable {
		
		return new EditProfileLocationsRequest(cityIds, zoneIds).execute();
	}

	public HttpResponse<Void> sendEmailShareRequest(EmailService emailService) throws Throwable {
		
		return new EmailShareRequest(emailService).execute();
	}

	public HttpResponse<List<TermsInfo>> getTerms() throws Throwable {
		
		return new GetTermsRequest().execute();
	}
	
	/**
	 * Sends the key together with the application id taken from Application at call time.
	 */
	public final HttpResponse<Boolean> publishNotificationsKey(String notificationsKey) throws Throwable {
		
		return new PublishNotificationsKey(Application.getInstance().getApplicationId(), notificationsKey).execute();
	}
	
	/**
	 * Uses the same application id as publishNotificationsKey, so the location is tied to the same
	 * registration key.
	 */
	public final HttpResponse<Void> publishNotificationsLocation(double latitude, double longitude, String notificationsKey) throws Throwable {
		
		return new PublishNotificationsLocation(latitude, longitude, Application.getInstance().getApplicationId(), notificationsKey).execute();
	}
	
	/**
	 * Returns the response body as a JSONObject without mapping it to a model; each requested
	 * variable is read from it by the caller.
	 */
	public final HttpResponse<JSONObject> getServerVariables(GetServerVariables.Variable[] variables) throws Throwable {
		
		return new GetServerVariables(variables).execute();
	}
}
