/*
 * Handles account actions for the app through an event bus: each @Subscribe handler reacts to a
 * request event by starting a background task, and the task's listener posts a result or error
 * event back on the same bus. Tasks run blocking API calls in doInBackground and hand their
 * outcome to the listener, which, for user loads and logins, also writes into the shared App user
 * session and preferences. The constructor registers the service on the bus and publishes itself
 * as the static instance, so it must run before events are posted or getInstance is used. Static
 * helpers turn JSON country, state and nested data into sorted name lists or plain maps and lists.
 */
package com.quarolin.buyer.user.service;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Patterns;

import com.quarolin.buyer.App;
import com.quarolin.buyer.CacheManager;
import com.quarolin.buyer.event.BaseBusEvent;
import com.quarolin.buyer.rest.ApiRequest;
import com.quarolin.buyer.rest.ApiResponse;
import com.quarolin.buyer.rest.RestError;
import com.quarolin.buyer.service.BaseApiAsyncTask;
import com.quarolin.buyer.service.BaseApiService;
import com.quarolin.buyer.user.Country;
import com.quarolin.buyer.user.State;
import com.quarolin.buyer.user.User;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserService extends BaseApiService {

	public final static String TAG = UserService.class.getName();

	/**
	 * Field names used in request JSON bodies; sendMessage and recoverPassword build their
	 * requests with the message, email and username keys.
	 */
	public static final String API_KEY_CITY = "City";
	public static final String API_KEY_EMAIL = "Email";
	public static final String API_KEY_ADDRESS = "Address";
	public static final String API_KEY_STATE = "State";
	public static final String API_KEY_ZIP_CODE = "ZipCode";
	public static final String API_KEY_PHONE = "Phone";
	public static final String API_KEY_USERNAME = "Username";
	public static final String API_KEY_MESSAGE = "Message";
	public static final String API_KEY_COUNTRY_ID = "CountryId";
	public static final String API_KEY_NAME = "Name";

	/**
	 * Operation names passed to ApiRequest; the account-lists name is also the seed for that
	 * response's cache key.
	 */
	private static final String API_REQUEST_UPDATE_ACCOUNT_INFO = "UpdateAccountInfo";
	private static final String API_REQUEST_GET_ACCOUNTS_LIST = "GetAccountLists";
	private static final String API_REQUEST_RECOVER_PASSWORD = "RecoverPassword";
	private static final String API_REQUEST_CONTACT = "Contact";

	/**
	 * Evaluated in int before widening to long: 1000*60*60*24 = 86,400,000 ms, and the largest
	 * constant here, SEVEN_DAYS at 604,800,000, still fits under the int maximum of 2,147,483,647.
	 */
	private static final long CACHE_TIMEOUT_ACCOUNT_LISTS = 1000 * 60 * 60 * 24; //24 hours

	/**
	 * 1000*60*60*4 = 14,400,000 ms.
	 */
	public static final long FOUR_HOURS = 1000*60*60*4;
	public static final long SEVEN_DAYS = 1000*60*60*24*7;

	/**
	 * Set by each constructor call, so the most recently built service is the one getInstance
	 * returns; null until one is built.
	 */
	private static UserService instance;

	public UserService(Bus mBus) {
		this.mBus = mBus;
		this.mBus.register(this);
		instance = this;
	}

	public static UserService getInstance() {
		return instance;
	}

	/**
	 * sendTracker is carried unchanged into the UserLoadedEvent that get posts.
	 */
	public static class GetUserEvent extends BaseBusEvent {
		public boolean sendTracker;

		public GetUserEvent(boolean sendTracker) {
			this.sendTracker = sendTracker;
		}
	}

	/**
	 * user may be null when the account request succeeded but no user object was produced.
	 */
	public static class UserLoadedEvent extends BaseBusEvent {
		public User user;
		public boolean sendTracker;

		public UserLoadedEvent(User user, boolean sendTracker) {
			this.user = user;
			this.sendTracker = sendTracker;
		}
	}

	/**
	 * errorCode is -1 when the RestError carries no code; createAccount and login use 500 for
	 * their own failures.
	 */
	public static class UserErrorEvent extends BaseBusEvent {
		public String errorMessage;
		public int errorCode;

		public UserErrorEvent(String errorMessage, int errorCode) {
			this.errorMessage = errorMessage;
			this.errorCode = errorCode;
		}
	}

	public static class UserCreateAccountEvent extends BaseBusEvent {
		public String username;
		public String password;
		public String email;

		public UserCreateAccountEvent(String username, String password, String email) {
			this.username = username;
			this.password = password;
			this.email = email;
		}
	}

	/**
	 * The no-argument form is what createAccount posts, so token stays null there.
	 */
	public static class UserCreatedAccountEvent extends BaseBusEvent {
		public String token;

		public UserCreatedAccountEvent(String token) {
			this.token = token;
		}

		public UserCreatedAccountEvent() {
		}
	}

	/**
	 * Also posted internally by createAccount with the new credentials, which routes a fresh
	 * account through login.
	 */
	public static class UserLoginEvent extends BaseBusEvent {
		public String username;
		public String password;
		public boolean sendTracker;

		public UserLoginEvent(String username, String password, boolean sendTracker) {
			this.username = username;
			this.password = password;
			this.sendTracker = sendTracker;
		}
	}

	public static class UserLoggedInEvent extends BaseBusEvent {
		public String token;
		public boolean sendTracker;

		public UserLoggedInEvent(String token, boolean sendTracker) {
			this.token = token;
			this.sendTracker = sendTracker;
		}
	}

	public static class UserLogoutEvent extends BaseBusEvent {
	}

	/**
	 * username is private, but the enclosing service reads it directly in checkUsername.
	 */
	public static class CheckUsernameEvent extends BaseBusEvent {

		private String username;

		public CheckUsernameEvent(String username) {
			this.username = username;
		}
	}

	public static class UsernameCheckedEvent extends BaseBusEvent {
		public ApiResponse result;
		public String text;

		public UsernameCheckedEvent(ApiResponse result, String text) {
			this.result = result;
			this.text = text;
		}
	}

	public static class UsernameCheckedErrorEvent extends BaseBusEvent {
		public RestError result;

		public UsernameCheckedErrorEvent(RestError result) {
			this.result = result;
		}
	}

	public static class CheckEmailEvent extends BaseBusEvent {

		private String email;

		public CheckEmailEvent(String email) {
			this.email = email;
		}
	}

	/**
	 * Declared as an inner class, so each instance is bound to a UserService; checkEmail creates
	 * it from within the service.
	 */
	public class EmailCheckedEvent extends BaseBusEvent {
		public ApiResponse result;

		public EmailCheckedEvent(ApiResponse result) {
			this.result = result;
		}
	}

	public class EmailCheckedErrorEvent extends BaseBusEvent {
		public RestError result;

		public EmailCheckedErrorEvent(RestError result) {
			this.result = result;
		}
	}

	/**
	 * map becomes the request JSON body; fileToUpload is optional, and when it is null or absent
	 * on disk a plain request is sent.
	 */
	public static class UpdateAccountInfoEvent extends BaseBusEvent {
		public HashMap<String,Object> map;
		public File fileToUpload;
		public UpdateAccountInfoEvent(HashMap<String,Object> map) {
			this.map=map;
		}
		public UpdateAccountInfoEvent(HashMap<String,Object> map, File fileToUpload) {
			this.map=map;
			this.fileToUpload = fileToUpload;
		}
	}

	public static class AccountUpdatedEvent extends BaseBusEvent {
	}

	public static class AccountUpdateFailedEvent extends BaseBusEvent {
		public String message;

		public AccountUpdateFailedEvent(String message){
			this.message = message;
		}
	}
	/**
	 * Either list can be empty when the lists could not be fetched or parsed.
	 */
	public static class AccountListsLoadedEvent extends BaseBusEvent{
		public List<Country> countries;
		public List<State> states;
		public AccountListsLoadedEvent(List<Country> countries, List<State> states){
			this.countries = countries;
			this.states = states;
		}
	}

	public static class GetAccountListsEvent extends BaseBusEvent{
	}

	public static class ContactMessageEvent extends BaseBusEvent{
		public String message;
		public ContactMessageEvent(String message){
			this.message = message;
		}
	}

	public static class ContactMessageResponseEvent extends BaseBusEvent{

	}

	public static class ContactMessageErrorEvent extends BaseBusEvent{
		public String message;
		public ContactMessageErrorEvent(String message) {
			this.message = message;
		}
	}

	public static class RecoverPasswordEvent extends BaseBusEvent{
		/**
		 * One field holds either an email or a username; recoverPassword picks the request key by
		 * matching it against an email pattern.
		 */
		public String username_email;
		public RecoverPasswordEvent(String username_email) {
			this.username_email = username_email;
		}
	}

	public static class RecoverPasswordResponseEvent extends BaseBusEvent{
		public String message;
		public RecoverPasswordResponseEvent(String message) {
			this.message = message;
		}
	}

	public static class RecoverPasswordResponseErrorEvent extends BaseBusEvent{
		public String errorMessage;
		public RecoverPasswordResponseErrorEvent(String error) {
			this.errorMessage = error;
		}
	}

	/**
	 * Loads the account for the current session; on success the session user is replaced before
	 * UserLoadedEvent is posted, so subscribers reading the session see the new value.
	 */
	@Subscribe
	public void get(final GetUserEvent event) {

		new GetUserTask(new BaseApiAsyncTask.OnTaskFinishedListener() {

			@Override
			public void onTaskSuccess(Object result) {

				// A null result stores null into the session, clearing any previous user.
				User user = (result != null) ? (User) result : null;

				App.getInstance().getUserSession().setUser(user);
				mBus.post(new UserLoadedEvent(user, event.sendTracker));
			}

			@Override
			public void onTaskError(RestError error) {

				if(mBus != null) {
					// Falls back to code -1 when the error has no numeric code.
					mBus.post(new UserErrorEvent(error.getMessage(), error.getCode() != null ? error.getCode() : -1));
				}
			}
		}).execute();
	}

	/**
	 * Uses the session's own authentication by passing no explicit token.
	 */
	public ApiResponse doGetUser() {
		return doGetUser(null);
	}

	/**
	 * The token, when given, goes in the body as AuthToken, and the boolean passed to
	 * executeRequestWithReauth is true only in that case. Any exception from the request yields
	 * null rather than propagating.
	 */
	public ApiResponse doGetUser(String authToken) {

		JSONObject json = new JSONObject();
		if(authToken != null) {
			try {
				json.put("AuthToken", authToken);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		ApiRequest request = new ApiRequest("GetAccountInfo", json);
		try{
			return executeRequestWithReauth(request, authToken != null);
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	@Subscribe
	public void checkEmail(final CheckEmailEvent event){

		new CheckEmailTask(event.email, new BaseApiAsyncTask.OnTaskFinishedListener() {
			@Override
			public void onTaskSuccess(Object o) {
				ApiResponse response = (ApiResponse)o;
				mBus.post(new EmailCheckedEvent(response));
			}

			@Override
			public void onTaskError(RestError error) {
				mBus.post(new EmailCheckedErrorEvent(error));
			}
		}).execute();
	}

	/**
	 * Echoes the checked username in the result so a subscriber can match a response to the text
	 * it asked about.
	 */
	@Subscribe
	public void checkUsername(final CheckUsernameEvent event){

		new CheckUsernameTask(event.username, new BaseApiAsyncTask.OnTaskFinishedListener() {
			@Override
			public void onTaskSuccess(Object o) {
				ApiResponse response = (ApiResponse)o;
				mBus.post(new UsernameCheckedEvent(response, event.username));
			}

			@Override
			public void onTaskError(RestError error) {
				mBus.post(new UsernameCheckedErrorEvent(error));
			}
		}).execute();
	}

	/**
	 * Success is judged by the presence of ClientId in the response data, not by the task outcome
	 * alone. On success the logged-in flag is set, then a UserLoginEvent with the same credentials
	 * is posted, which this service's login handler handles, followed by UserCreatedAccountEvent.
	 */
	@Subscribe
	public void createAccount(final UserCreateAccountEvent event){

		new CreateAccountTask(event.username, event.password, event.email, new BaseApiAsyncTask.OnTaskFinishedListener() {
			@Override
			public void onTaskSuccess(Object o) {

				ApiResponse apiResponse = (ApiResponse) o;
				JSONObject result = apiResponse.getData();

				if(result.has("ClientId")){
					// a successfully created account returns the ClientId
					App.getInstance().getPreferences().setUserLoggedIn(true);
					try {
						// The read value is discarded; if this lookup throws, neither event is
						// posted although the logged-in flag is already set.
						result.getString("ClientId");
						mBus.post(new UserLoginEvent(event.username, event.password, true));
						mBus.post(new UserCreatedAccountEvent());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else{
					// invalid account
					mBus.post(new UserErrorEvent("Invalid account creation", 500));
				}
			}

			@Override
			public void onTaskError(RestError error) {
				// Every task error is reported with code 500, whatever the RestError holds.
				mBus.post(new UserErrorEvent(error.getMessage(), 500));
			}
		}).execute();
	}

	/**
	 * Reads a LoginResult and picks one of three outcomes: full success, failed authentication (no
	 * token or API URL), or authenticated but the user could not be loaded.
	 */
	@Subscribe
	public void login(final UserLoginEvent event){

		new LoginTask(event.username, event.password, event.sendTracker, new BaseApiAsyncTask.OnTaskFinishedListener() {

			@Override
			public void onTaskSuccess(Object o) {
				LoginResult result = (LoginResult) o;

				// Only when both the token/URL pair and the user are present are the session and
				// preferences updated, with the session's login step run before setUser.
				if(result.isValid()) {
					App.getInstance().getPreferences().setUserLoggedIn(true);
					// Set the tokens
					App.getInstance().getUserSession().login(result.token, result.apiUrl, event.username, event.password);
					App.getInstance().getUserSession().setUser(result.user);

					// UserLoggedInEvent is posted before UserLoadedEvent, both with the tracker
					// flag from the request.
					mBus.post(new UserLoggedInEvent(result.token, event.sendTracker));
					mBus.post(new UserLoadedEvent(result.user, event.sendTracker));
				}
				else if(!result.isLoginValid()) {
					// Authentication failed
					mBus.post(new UserErrorEvent(result.error.getMessage(), 500));
				}
				else if(!result.isUserLoaded()) {
					// Login worked but the follow-up user fetch failed; its own code is kept, or
					// -1 if it has none.
					mBus.post(new UserErrorEvent(result.error.getMessage(),
							result.error.getCode() != null ? result.error.getCode() : -1));
				}
			}

			// LoginTask records failures in LoginResult.error rather than the task's error field,
			// so outcomes are handled in onTaskSuccess.
			@Override
			public void onTaskError(RestError error) {
			}
		}).execute();
	}

	@Subscribe
	public void updateAccountInfo(final UpdateAccountInfoEvent event) {
		new UpdateAccountInfoTask(event.map, event.fileToUpload, new BaseApiAsyncTask.OnTaskFinishedListener() {
			@Override
			public void onTaskSuccess(Object o) {
				mBus.post(new AccountUpdatedEvent());
			}

			@Override
			public void onTaskError(RestError error) {
				mBus.post(new AccountUpdateFailedEvent(error.getMessage()));
			}
		}).execute();
	}

	/**
	 * Success posts an empty message regardless of response content; the raw result is only
	 * logged.
	 */
	@Subscribe
	public void recoverPassword(final RecoverPasswordEvent event){
		new RecoverPasswordTask(event.username_email, new BaseApiAsyncTask.OnTaskFinishedListener() {
			@Override
			public void onTaskSuccess(Object o) {
				Log.d(TAG, "result.toString()"+o.toString());
				mBus.post( new RecoverPasswordResponseEvent(""));
			}

			@Override
			public void onTaskError(RestError error) {
				mBus.post(new RecoverPasswordResponseErrorEvent(error.getMessage()));
			}
		}).execute();
	}

	/**
	 * The task yields a map with "states" and "countries" JSON objects whose keys are ids and
	 * values are names; each pair becomes a State or Country. For example {"7":"Alpha"} gives a
	 * Country with id "7" and name "Alpha".
	 */
	@Subscribe
	public void getAccountLists(final GetAccountListsEvent event){
		new GetAccountListsTask(new BaseApiAsyncTask.OnTaskFinishedListener() {
			@Override
			public void onTaskSuccess(Object o) {
				// If the task produced an empty map, both lookups give null, jsonToMap returns
				// empty maps and both lists come out empty.
				Map<String, JSONObject> accountLists = (HashMap<String, JSONObject>)o;
				JSONObject statesJSON = accountLists.get("states");
				JSONObject countriesJSON = accountLists.get("countries");

				// List order follows HashMap iteration, not sorting; use getCountryNames or
				// getStateNames for sorted names.
				List<Country> countries = new ArrayList<>();
				List<State> states = new ArrayList<>();

				try {
					Map<String,Object> countriesMap = jsonToMap(countriesJSON);
					for(Map.Entry<String, Object> entry : countriesMap.entrySet()){
						Country country = new Country();
						country.setName(entry.getValue().toString());
						country.setId(entry.getKey());
						countries.add(country);
					}

					Map<String,Object> statesMap = jsonToMap(statesJSON);
					for(Map.Entry<String, Object> entry : statesMap.entrySet()){
						State state = new State();
						state.setName(entry.getValue().toString());
						state.setId(entry.getKey());
						states.add(state);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mBus.post(new AccountListsLoadedEvent(countries, states));
			}

			@Override
			public void onTaskError(RestError error) {
				// Failures are only logged; no event is posted, so subscribers waiting for lists
				// get nothing.
				Log.d(TAG, error.getMessage());
			}
		}).execute();
	}

	@Subscribe
	public void sendMessage(final ContactMessageEvent event){
		new ContactMessageTask(event.message, new BaseApiAsyncTask.OnTaskFinishedListener() {
			@Override
			public void onTaskSuccess(Object o) {
				mBus.post(new ContactMessageResponseEvent());
			}

			@Override
			public void onTaskError(RestError error) {
				mBus.post(new ContactMessageErrorEvent(error.getMessage()));
			}
		}).execute();
	}

	/**
	 * Collects every value of the object as a name and sorts ignoring case, so "beta" and "Alpha"
	 * come back as "Alpha", "beta". A null object gives an empty list; duplicate names are kept.
	 */
	public static ArrayList<String> getCountryNames(JSONObject countries){
		ArrayList<String> names = new ArrayList<>();
		if (countries != null) {
			Iterator iter = countries.keys();
			while(iter.hasNext()){
				String key = (String)iter.next();
				try {
					names.add((String)countries.get(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}
	
	/**
	 * Same steps as getCountryNames applied to the states object.
	 */
	public static ArrayList<String> getStateNames(JSONObject states){
		ArrayList<String> names = new ArrayList<>();
		if (states != null) {
			Iterator iter = states.keys();
			while(iter.hasNext()){
				String key = (String)iter.next();
				try {
					names.add((String)states.get(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}


	/**
	 * A Java null or JSONObject.NULL yields an empty, mutable HashMap instead of an exception.
	 */
	public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
		Map<String, Object> retMap = new HashMap<String, Object>();

		if(json != null && json != JSONObject.NULL) {
			retMap = toMap(json);
		}
		return retMap;
	}

	/**
	 * Recursively converts nested JSON: arrays become Lists, objects become Maps, and other
	 * values, including JSONObject.NULL, are stored as they are. For example {"a":[1,{"b":2}]}
	 * becomes a=[1,{b=2}].
	 */
	public static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();

		Iterator keysItr = object.keys();
		while(keysItr.hasNext()) {
			String key = (String) keysItr.next();
			Object value = object.get(key);

			if(value instanceof JSONArray) {
				value = toList((JSONArray) value);
			}

			else if(value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Keeps element order by index, recursing into nested arrays and objects exactly as toMap
	 * does.
	 */
	public static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for(int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if(value instanceof JSONArray) {
				value = toList((JSONArray) value);
			}

			else if(value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}

	/**
	 * Returns a User built from the response data, or null with the inherited error field set when
	 * the request failed.
	 */
	private class GetUserTask extends BaseApiAsyncTask {

		public GetUserTask(OnTaskFinishedListener listener) {
			super(listener);
		}

		@Override
		protected Object doInBackground(Object... data) {

			ApiResponse response = doGetUser();
			User user = null;
			if (!response.isSuccess()) {
				error = response.getError();
			} else {
				JSONObject json = response.getData();
				user = User.buildFromJson(json);
			}

			return user;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is copied into the inherited field before the base completion step runs,
			// so it is in place when that step handles the listener.
			this.result = result;
			super.onPostExecute(result);
		}
	}

	/**
	 * Returns the response even on failure, with the inherited error field set from it.
	 */
	private class CheckEmailTask extends BaseApiAsyncTask {

		private String email;

		public CheckEmailTask(String email, OnTaskFinishedListener listener) {
			super(listener);
			this.email = email;
		}

		@Override
		protected Object doInBackground(Object... data) {

			ApiResponse response = doCheckEmail(email);
			if (!response.isSuccess()) {
				error = response.getError();
			}

			return response;
		}
	}

	private class CheckUsernameTask extends BaseApiAsyncTask {

		private String username;

		public CheckUsernameTask(String username, OnTaskFinishedListener listener) {
			super(listener);
			this.username = username;
		}

		@Override
		protected Object doInBackground(Object... data) {

			ApiResponse response = doCheckUsername(username);
			if (!response.isSuccess()) {
				error = response.getError();
			}

			return response;
		}
	}

	/**
	 * Returns the raw response so the listener can inspect ClientId in its data.
	 */
	private class CreateAccountTask extends BaseApiAsyncTask {
		private String username;
		private String password;
		private String email;

		public CreateAccountTask(String username, String password, String email, OnTaskFinishedListener listener) {
			super(listener);
			this.username = username;
			this.password = password;
			this.email = email;
		}

		@Override
		protected Object doInBackground(Object... data) {

			ApiResponse response = doCreateAccount(username, password, email);
			if (!response.isSuccess()) {
				error = response.getError();
			}

			return response;
		}
	}

	/**
	 * Authenticates, then uses the returned token to load the user in the same background run,
	 * packing everything into a LoginResult.
	 */
	private class LoginTask extends BaseApiAsyncTask {

		private String username;
		private String password;
		private final boolean sendTracker;

		public LoginTask(String username, String password, boolean sendTracker, OnTaskFinishedListener listener) {
			super(listener);
			this.username = username;
			this.password = password;
			this.sendTracker = sendTracker;
		}

		/**
		 * Runs before doInBackground and points the session at the fixed login server; a
		 * successful login later replaces this with the APIUrl from the response through the
		 * session's login step.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Temporarily set the API URL for the login request
			App.getInstance().getUserSession().setApiUrl(App.serverUrl("https://www.stockphotos.example/api/"));
		}

		@Override
		protected Object doInBackground(Object... data) {

			ApiResponse response = doAuthenticate(username, password);
			String token = null;
			LoginResult result = new LoginResult();

			if (!response.isSuccess()) {
				result.error = response.getError();
			} else {
				JSONObject json = response.getData();

				result.sendTracker = sendTracker;

				// Both keys must be present; otherwise the result has neither token nor error.
				if (json.has("AuthToken") && json.has("APIUrl")) {
					try {
						token = json.getString("AuthToken");
						String apiUrl = json.getString("APIUrl");

						result.token = token;
						result.apiUrl = apiUrl;

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The session learns the token only in the listener after this returns, so it
					// is passed explicitly to doGetUser to authenticate the user request.
					if(token != null) {
						// Get the user
						response = doGetUser(token);
						if(!response.isSuccess()) {

							result.error = response.getError();

						} else {
							result.user = User.buildFromJson(response.getData());
						}
					}
				}
			}

			return result;
		}
	}

	/**
	 * Bundles the login outcome; isLoginValid covers the token and URL, isUserLoaded the user, and
	 * isValid needs both.
	 */
	private class LoginResult {

		public String token;
		public String apiUrl;
		public RestError error;
		public User user;
		public boolean sendTracker;

		public boolean isValid() {

			return isLoginValid() && isUserLoaded();
		}

		public boolean isLoginValid() {

			return token != null && apiUrl != null;
		}

		public boolean isUserLoaded() {

			return user != null;
		}
	}

	/**
	 * Returns the response data on success, or null with the error field set.
	 */
	private class UpdateAccountInfoTask extends BaseApiAsyncTask {
		private HashMap<String,Object> map;
		private File fileToUpload;

		public UpdateAccountInfoTask(HashMap<String,Object> data, File fileToUpload, OnTaskFinishedListener listener) {
			super(listener);
			this.map = data;
			this.fileToUpload = fileToUpload;
		}

		@Override
		protected Object doInBackground(Object... data) {

			ApiResponse response = updateAccountInfo(this.map, this.fileToUpload);
			if (!response.isSuccess()) {
				error = response.getError();
				return null;
			}
			else{
				return response.getData();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			this.result = result;
			super.onPostExecute(result);
		}
	}

	/**
	 * Reads the account lists from the cache first and calls the API only on a miss, storing the
	 * raw JSON text for 24 hours. Returns a map with "states" and "countries" taken from the
	 * response's "States" and "Countries" objects.
	 */
	private class GetAccountListsTask extends BaseApiAsyncTask{
		public GetAccountListsTask(OnTaskFinishedListener listener){
			super(listener);
		}

		@Override
		protected Object doInBackground(Object... data) {
			CacheManager cacheManager = App.getInstance().getCacheManager();
			String cacheKey = cacheManager.generateKey(API_REQUEST_GET_ACCOUNTS_LIST);
			String cachedJson = cacheManager.get(cacheKey);

			JSONObject jsonObject = null;
			Map<String, JSONObject> map = new HashMap<>();
			// Only a fresh successful response is written to the cache; a failed one leaves the
			// cache untouched and returns an empty map.
			if (cachedJson == null) {
				ApiResponse resp = getAccountLists();
				if (!resp.isSuccess()) {
					error = resp.getError();
				} else {
					jsonObject = resp.getData();
					cacheManager.put(cacheKey, jsonObject.toString(), CACHE_TIMEOUT_ACCOUNT_LISTS);
				}
			}
			else{
				try {
					jsonObject= new JSONObject(cachedJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (jsonObject != null) {
				try {
					// States are added first, so if "Countries" is missing the map still holds
					// states; if "States" is missing the map stays empty.
					map.put("states",jsonObject.getJSONObject("States"));
					map.put("countries",jsonObject.getJSONObject("Countries"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return map;
		}

		@Override
		protected void onPostExecute(Object result) {
			this.result = result;
			super.onPostExecute(result);
		}
	}

	/**
	 * Returns the response whether or not it succeeded, with the error field set on failure.
	 */
	private class ContactMessageTask extends BaseApiAsyncTask{
		public String message;

		public ContactMessageTask(String message, OnTaskFinishedListener listener) {
			super(listener);
			this.message = message;
		}

		@Override
		protected Object doInBackground(Object... data) {
			ApiResponse response = sendMessage(message);
			if (!response.isSuccess()) {
				error = response.getError();
			}

			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			this.result = result;
			super.onPostExecute(result);
		}
	}

	/**
	 * The email field holds whatever the user typed, username or email, and is passed on as is.
	 */
	private class RecoverPasswordTask extends BaseApiAsyncTask{
		public String email;

		public RecoverPasswordTask(String email, OnTaskFinishedListener listener) {
			super(listener);
			this.email = email;
		}

		@Override
		protected Object doInBackground(Object... data) {
			ApiResponse response = recoverPassword(email);
			if (!response.isSuccess()) {
				error = response.getError();
			}

			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			this.result = result;
			super.onPostExecute(result);
		}
	}

	/**
	 * Adds a fixed AppOS value alongside the credentials so the server sees the platform.
	 */
	public ApiResponse doCreateAccount(String username, String password, String email) {

		JSONObject request = new JSONObject();
		try {
			request.put("Username", username);
			request.put("Password", password);
			request.put("Email", email);
			request.put("AppOS", "Android");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return executeRequestWithReauth(new ApiRequest("CreateAccount", request));
	}

	/**
	 * The map is turned straight into the request body. The upload variant is used only when the
	 * file is non-null and exists on disk; a missing file falls back to a plain request without
	 * any error.
	 */
	public ApiResponse updateAccountInfo(HashMap<String,Object> data, File fileToUpload) {
		ApiResponse response;
		JSONObject request = new JSONObject(data);
		ApiRequest apiRequest = new ApiRequest(API_REQUEST_UPDATE_ACCOUNT_INFO,request);

		if(fileToUpload!=null && fileToUpload.exists()) {
			response = executeRequestWithUploadAndReauth(apiRequest, fileToUpload);
		}
		else{
			response = executeRequestWithReauth(apiRequest);
		}
		return response;
	}

	public ApiResponse getAccountLists(){
		ApiRequest request = new ApiRequest(API_REQUEST_GET_ACCOUNTS_LIST);
		return executeRequestWithReauth(request);
	}

	public ApiResponse doCheckUsername(String username) {

		JSONObject request = new JSONObject();
		try {
			request.put("Username", username);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return executeRequestWithReauth(new ApiRequest("CheckUsername", request));
	}

	public ApiResponse doCheckEmail(String email) {

		JSONObject request = new JSONObject();
		try {
			request.put("Email", email);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return executeRequestWithReauth(new ApiRequest("CheckEmail", request));
	}

	/**
	 * Adds the current session user's email, so a user must be set in the session before calling.
	 */
	public ApiResponse sendMessage(String message){
		JSONObject request = new JSONObject();
		try {
			request.put(API_KEY_MESSAGE, message);
			request.put(API_KEY_EMAIL, App.getInstance().getUserSession().getUser().getEmail());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return executeRequestWithReauth(new ApiRequest(API_REQUEST_CONTACT, request));
	}

	public ApiResponse recoverPassword(String username_email){
		JSONObject request = new JSONObject();
		try {
			if(Patterns.EMAIL_ADDRESS.matcher(username_email).matches()){
				request.put(API_KEY_EMAIL, username_email);
			}
			else{
				request.put(API_KEY_USERNAME, username_email);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return executeRequestWithReauth(new ApiRequest(API_REQUEST_RECOVER_PASSWORD, request));
	}

	/**
	 * Sends a CheckUsername request with a placeholder username and a _ForceExpiredToken field,
	 * using executeRequest rather than the reauth variant. It runs on the thread pool executor, so
	 * it does not queue behind tasks started with execute; the response is only logged.
	 */
	public void forceExpiredToken(){

		new BaseApiAsyncTask(new BaseApiAsyncTask.OnTaskFinishedListener() {
			@Override
			public void onTaskSuccess(Object o) {
				Log.d(TAG, "Token expired manually");
			}

			@Override
			public void onTaskError(RestError error) {

			}
		}) {

			@Override
			protected Object doInBackground(Object... params) {

				JSONObject data = new JSONObject();

				try {
					data.put(API_KEY_USERNAME, "none");
					data.put("_ForceExpiredToken", 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return executeRequest(new ApiRequest("CheckUsername", data));
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Sends app and device details with the given token and push registration id so the server can
	 * register this device.
	 */
	public ApiResponse apiRegisterPushNotification(String registrationId, String authToken) {
		JSONObject request = new JSONObject();
		try {
			request.put("AppOS", "Android");
			request.put("AppName", App.getInstance().getFcmAppName());
			request.put("AppVersion", App.getInstance().getAppVersion());
			request.put("DeviceUId", App.getInstance().getAndroidDeviceId());
			request.put("AuthToken", authToken);
			request.put("DeviceToken", registrationId);
			request.put("DeviceName", App.getInstance().getDeviceName());
			request.put("DeviceModel", App.getInstance().getDeviceModel());
			request.put("DeviceVersion", App.getInstance().getDeviceVersion());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return executeRequestWithReauth(new ApiRequest("RegisterDevice", request));
	}

	/**
	 * Sends a shorter set of fields than registration, without device id, name, model or version,
	 * and uses executeRequest rather than the reauth variant.
	 */
	public ApiResponse apiUnregisterPushNotification(String registrationId, String authToken) {
		JSONObject request = new JSONObject();
		try {
			request.put("AppOS", "Android");
			request.put("AppName", App.getInstance().getFcmAppName());
			request.put("AppVersion", App.getInstance().getAppVersion());
			request.put("AuthToken", authToken);
			request.put("DeviceToken", registrationId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return executeRequest(new ApiRequest("UnregisterDevice", request));
	}
}
