/*
 * Sends the app's JSON API requests through Retrofit and recovers once from a rejected auth token.
 * Two static Retrofit adapters, shared by all instances, serve the stored API URL and a fixed
 * authentication URL, and each instance makes its own IApiResponseProvider proxies from them.
 * Before posting, a request gets the app id and, unless guest access is asked for, the stored
 * token. The WithReauth methods call obtainAuthToken on a token error and resend the same request
 * one time. Provider calls return the parsed response, so every method that posts blocks its
 * thread.
 */
package com.quarolin.buyer.service;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Patterns;

import com.quarolin.buyer.App;
import com.quarolin.buyer.event.BaseBusEvent;
import com.quarolin.buyer.preferences.Preferences;
import com.quarolin.buyer.rest.ApiCombinedRequest;
import com.quarolin.buyer.rest.ApiCombinedRequestAdapter;
import com.quarolin.buyer.rest.ApiCombinedResponse;
import com.quarolin.buyer.rest.ApiCombinedResponseAdapter;
import com.quarolin.buyer.rest.ApiRequest;
import com.quarolin.buyer.rest.ApiRequestAdapter;
import com.quarolin.buyer.rest.ApiResponse;
import com.quarolin.buyer.rest.ApiResponseAdapter;
import com.quarolin.buyer.rest.BaseApiRequestAdapter;
import com.quarolin.buyer.rest.IApiResponseProvider;
import com.quarolin.buyer.rest.RestError;
import com.quarolin.buyer.user.UserSession;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.squareup.otto.Bus;

import java.io.File;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class BaseApiService
{
    private final static String TAG = BaseApiService.class.getName();
    
    /**
     * Because this is false, getOkClient takes its first branch and builds a plain client with
     * 30-second timeouts.
     */
    private final static boolean DISABLE_SSL_VERIFIER = false;

    /**
     * Not assigned in this class; onApiError posts to it, so a subclass must set it before errors
     * are reported.
     */
    protected Bus mBus;
    
    /**
     * Static, so one pair serves all instances; the first constructor builds them and
     * recreateRestAdapter replaces only adapter.
     */
    protected static Retrofit adapter;
    protected static Retrofit authAdapter;
    
    /**
     * Per-instance proxies made by createService; authService carries only executeAuthRequest
     * calls, and service carries the rest by default.
     */
    protected IApiResponseProvider service;
    protected IApiResponseProvider authService;

    /**
     * Guards obtainAuthToken so that only one authentication runs at a time across all instances;
     * IS_AUTH_IN_PROGRESS is true while one runs.
     */
    private static final Object lock = new Object();
    protected static boolean IS_AUTH_IN_PROGRESS = false;

    /**
     * Ignores a null or finished task; cancel(true) may interrupt its background thread, and a
     * cancelled AsyncTask gets onCancelled instead of onPostExecute, so its listener is not
     * called.
     */
    public void stopRunningTask(BaseApiAsyncTask task)
    {
        Log.d(TAG, "task.getStatus(): " + (task != null ? task.getStatus() : null));

        if(task != null && task.getStatus()!= AsyncTask.Status.FINISHED)
        {
            Log.d(TAG, "TASK IS CANCELED");
            task.cancel(true);
        }
    }

    
    /**
     * Builds the shared adapters only while they are null, so later instances reuse them;
     * createService needs both, which is why it runs last.
     */
    public BaseApiService()
    {
        if(adapter == null)
        {
            adapter = buildRestAdapter();
        }

        if(authAdapter == null)
        {
            authAdapter = buildAuthRestAdapter();
        }

        createService();
    }
    
    
    /**
     * Both adapters use this Gson, whose custom adapters define the JSON form of single and
     * combined requests and responses.
     */
    protected Gson buildGsonForRestAdapter()
    {
        return new GsonBuilder()
            .registerTypeAdapter(ApiRequest.class, new ApiRequestAdapter())
            .registerTypeAdapter(ApiResponse.class, new ApiResponseAdapter())
            .registerTypeAdapter(ApiCombinedRequest.class, new ApiCombinedRequestAdapter())
            .registerTypeAdapter(ApiCombinedResponse.class, new ApiCombinedResponseAdapter())
            .create();
    }

    protected static HttpLoggingInterceptor getLoggingInterceptor()
    {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // NONE logs nothing; raise the level, for example to BODY, to see traffic in logcat.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        return logging;
    }
    
    protected Retrofit buildRestAdapter()
    {
        // A null preference falls back to the fixed server address; Retrofit rejects a base URL
        // without a trailing slash, so a stored URL must end in one.
        String apiUrl = App.getInstance().getPreferences().getApiUrl();
        if(apiUrl == null)
        {
            apiUrl = App.serverUrl("https://www.imagestore.example/api/");
        }

        Gson gson = buildGsonForRestAdapter();

        return new Retrofit.Builder()
            .client(getOkClient(apiUrl))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(SynchronousCallAdapterFactory.create())
            .baseUrl(apiUrl)
            .build();
    }
    
    
    protected Retrofit buildAuthRestAdapter()
    {
        // Ignores the stored URL, so authentication always targets the fixed server, even after
        // the main adapter is rebuilt for another URL.
        Gson gson = buildGsonForRestAdapter();
        
        return new Retrofit.Builder()
            .client(getOkClient(App.serverUrl("https://www.imagestore.example/api/")))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(SynchronousCallAdapterFactory.create())
            .baseUrl(App.serverUrl("https://www.imagestore.example/api/"))
            .build();
    }
    
    
    public void onApiError(RestError error)
    {
        // Wraps the error in an ApiErrorEvent for Otto subscribers on mBus.
        mBus.post(new ApiErrorEvent(error));
    }


    public ApiResponse doAuthenticateAnonymously()
    {
        // Sends empty params and no token, since executeAuthRequest uses guest mode.
        JSONObject reqParams = new JSONObject();
        ApiRequest request = new ApiRequest("Authenticate", reqParams);

        return executeAuthRequest(request);
    }

    public ApiResponse doAuthenticate(String login, String password)
    {
        JSONObject reqParams = new JSONObject();
        try
        {
            // A login shaped like an email address goes as Email; anything else, such as buyer01,
            // goes as Username.
            if(Patterns.EMAIL_ADDRESS.matcher(login).matches())
            {
                reqParams.put("Email", login);
            }
            else
            {
                reqParams.put("Username", login);
            }
            reqParams.put("Password", password);

        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        ApiRequest request = new ApiRequest("Authenticate", reqParams);

        return executeAuthRequest(request);
    }


    public ApiResponse doCheckAuthToken()
    {
        // Posts straight to service, without addDefaultParamsToRequest or the exception handling
        // of executeRequest, so it sends no token or app id.
        ApiRequest request =  new ApiRequest("GetTokenInfo");
    
        ApiResponse response = service.post(request);
        if(response.isSuccess())
        {
            response.getData();
        }
        
        return response;
    }
    

    public void recreateRestAdapter()
    {
        // Re-reads the URL preference; only this instance's proxies are remade, so other instances
        // keep posting through the old adapter, and authAdapter stays as it was.
        adapter = buildRestAdapter();
        createService();
    }

    
    public ApiCombinedResponse executeRequestWithReauth(ApiCombinedRequest request)
    {
        // Every sub-request is stamped with the token before the first send, and again inside the
        // resend.
        ApiCombinedResponse response = executeCombinedRequest(request);
        
        if(!response.isSuccess())
        {
            RestError error = response.getError();
            // One refresh and one resend at most; after that, only the first sub-response is
            // checked for a lingering token error.
            if(error != null && isTokenInvalid(error.getCode()))
            {
                Log.d(TAG, "Token expired");
                obtainAuthToken();
                response = executeCombinedRequest(request);
                
                // if the token is still invalid, it is not refreshed again; the error is only logged
                _postCheckResponseForTokenError(response.getResponse(0));
            }
        }
        
        return response;
    }
    
    
    protected boolean isTokenInvalid(int code)
    {
        // Nine codes count as token errors: missing, two expired and six invalid; a subclass may
        // override this to widen or narrow the retry.
        return( code == RestError.ERR_TOKEN_MISSING || code == RestError.ERR_TOKEN_EXPIRED1 || code == RestError.ERR_TOKEN_EXPIRED2
            || code == RestError.ERR_TOKEN_INVALID1 || code == RestError.ERR_TOKEN_INVALID2
            || code == RestError.ERR_TOKEN_INVALID3 || code == RestError.ERR_TOKEN_INVALID4
            || code == RestError.ERR_TOKEN_INVALID5
            || code == RestError.ERR_TOKEN_INVALID6 ); 
    }
    
    
    private void createService()
    {
        // Both static adapters must exist before this runs; the constructor ensures that.
        service = adapter.create(IApiResponseProvider.class);
        authService = authAdapter.create(IApiResponseProvider.class);
    }
    
    
    public ApiResponse executeRequestWithReauth(ApiRequest request)
    {
        // forceLogin is false, so the stored token is attached.
        return executeRequestWithReauth(request, false);
    }


    public ApiResponse executeRequestWithReauth(ApiRequest request, boolean forceLogin)
    {
        // With forceLogin true, no token is attached on either try, so the resend also goes out
        // without one.
        ApiResponse response = executeRequest(request, forceLogin);

        if(!response.isSuccess())
        {
            RestError error = response.getError();
            if(error != null && isTokenInvalid(error.getCode()))
            {
                Log.d(TAG, "Token expired.");
                App.getInstance().getUserSession();
                obtainAuthToken();
                // executeRequest runs addDefaultParamsToRequest again, so the token is read from
                // preferences afresh for the resend.
                response = executeRequest(request, forceLogin);
                
                // if the token is still invalid, it is not refreshed again; the error is only logged
                _postCheckResponseForTokenError(response);
            }
        }
        
        return response;
    }

    
    /**
     * Authenticates with the saved username and password when the user is logged in, and
     * anonymously otherwise, then stores the returned APIUrl and AuthToken in the user session. A
     * caller that sees IS_AUTH_IN_PROGRESS set on arrival waits on lock until the running
     * authentication ends, then returns without authenticating, so it reuses that outcome instead
     * of starting another. A failed authentication is only logged; the caller still resends and
     * gets the token error again.
     */
    private void obtainAuthToken()
    {
        // Read before taking the lock: a thread blocked behind a running authentication still
        // holds the value true it saw on arrival.
        boolean inProgress = IS_AUTH_IN_PROGRESS;

        synchronized (lock)
        {
            if(!inProgress)
            {
                IS_AUTH_IN_PROGRESS =true;
                ApiResponse authResponse;

                UserSession userSession = App.getInstance().getUserSession();

                Log.d(TAG, "will perform auth...");
                boolean isLoggedIn = false;
                if(userSession.isLoggedIn())
                {
                    isLoggedIn = true;
                    authResponse = doAuthenticate(UserSession.getUsername(), userSession.getPassword());
                }
                else
                {
                    authResponse = doAuthenticateAnonymously();
                }

                // getData is read only on success; a null or failed response leaves the session
                // untouched.
                if(authResponse != null && authResponse.isSuccess())
                {
                    JSONObject data = authResponse.getData();

                    try
                    {
                        // getString throws when a key is absent; the catch then leaves stored any
                        // keys read before it, and the rest unchanged.
                        userSession.setApiUrl(data.getString("APIUrl"));
                        userSession.setToken(data.getString("AuthToken"));
                        if(isLoggedIn)
                        {
                            // Only a logged-in user's token is also kept for GCM; an anonymous
                            // token is not.
                            userSession.setTokenForGcm(data.getString("AuthToken"));
                        }

                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }

                }
                else
                {
                    Log.d(TAG, "Error: could not obtain auth token");
                }

                // Cleared while the lock is still held, before the next waiting thread enters.
                IS_AUTH_IN_PROGRESS = false;
            }
        }
    }


    public ApiResponse executeRequest(ApiRequest request)
    {
        return executeRequest(request, service, false);
    }


    public ApiResponse executeRequest(ApiRequest request, boolean forceLogin)
    {
        return executeRequest(request, service, forceLogin);
    }
    
    /**
     * Passes true as forceLogin, which addDefaultParamsToRequest takes as allowGuest, so
     * authentication requests carry no token.
     */
    public ApiResponse executeAuthRequest(ApiRequest request)
    {
        return executeRequest(request, authService, true);
    }
    
    /**
     * Never returns null: an exception or a null result from post becomes a response with the
     * ERR_INVALID_REQUEST error. forceLogin is passed on as allowGuest, so true leaves authToken
     * unset.
     */
    public ApiResponse executeRequest(ApiRequest request, IApiResponseProvider service, boolean forceLogin)
    {
        ApiResponse response = null;
        
        addDefaultParamsToRequest(request, forceLogin);
        
        try
        {
            response = service.post(request);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        // check if request execute failed
        if(response == null)
        {
            response = new ApiResponse();
            response.setError(new RestError("Request failed", RestError.ERR_INVALID_REQUEST));
        }

        
        return response;
    }
    
    
    /**
     * Every sub-request is stamped with the token, never in guest mode; a thrown exception becomes
     * a response carrying ERR_INVALID_REQUEST.
     */
    public ApiCombinedResponse executeCombinedRequest(ApiCombinedRequest request)
    {
        ApiCombinedResponse response = null;
        
        addDefaultParamsToRequest(request);
        
        try
        {
            response = service.postCombined(request);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            response = new ApiCombinedResponse();
            response.setError(new RestError("Request failed", RestError.ERR_INVALID_REQUEST));
        }
        
        return response;
    }
    
    
    public ApiResponse executeRequestWithUploadAndReauth(ApiRequest request, File attachment)
    {
        // Goes through the main service with the stored token attached.
        return executeRequestWithUploadAndReauth(request, attachment, service);
    }
    
    
    /**
     * The attachment is sent as a multipart part named "Face" with type application/octet-stream,
     * next to the request serialized as JSON. The part is reused for the resend; jsonData is
     * built again after the token refresh, so the resend carries the new token.
     */
    public ApiResponse executeRequestWithUploadAndReauth(ApiRequest request, File attachment, IApiResponseProvider service)
    {
        ApiResponse response = null;
        
        addDefaultParamsToRequest(request);
        
        RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), attachment);
        MultipartBody.Part part = MultipartBody.Part.createFormData("Face", attachment.getName(), requestFile);
        
        BaseApiRequestAdapter.serializeRequest(request);
        // The multipart body bypasses the Gson converter, so the JSON part is built by hand;
        // serialize gets null for the type and context, so ApiRequestAdapter must not use them.
        JsonElement jsReq = (new ApiRequestAdapter()).serialize(request, null, null);
        RequestBody jsonData = RequestBody.create(MediaType.parse("application/json"), jsReq.toString());
        
        try
        {
            response = service.post(jsonData, part);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            response = new ApiResponse();
            response.setError(new RestError("Request failed", RestError.ERR_INVALID_REQUEST));
        }
        
        if(!response.isSuccess())
        {
            RestError error = response.getError();
            // The same single refresh as executeRequestWithReauth; the resend reuses part, so the
            // file is sent again in full.
            if(error != null && isTokenInvalid(error.getCode()))
            {
                Log.d(TAG, "Token expired");
                obtainAuthToken();
                addDefaultParamsToRequest(request);
                jsonData = RequestBody.create(MediaType.parse("application/json"), (new ApiRequestAdapter()).serialize(request, null, null).toString());
                response = service.post(jsonData, part);
                
                // if token still invalid, don't refresh it again. Just log it.
                _postCheckResponseForTokenError(response);
            }
        }
        
        return response;
    }
    
    
    protected void addDefaultParamsToRequest(ApiRequest request)
    {
        addDefaultParamsToRequest(request, false);
    }
        
        
    
    /**
     * allowGuest true skips the token but still sets appId, formed as the application id, a space,
     * v and the version: an id of app with version 2.1 gives app v2.1. In guest mode, a token set
     * earlier on the same request object is not cleared.
     */
    protected void addDefaultParamsToRequest(ApiRequest request, boolean allowGuest)
    {
        Preferences prefs = App.getInstance().getPreferences();
        
        if(!allowGuest)
        {
            request.authToken = prefs.getAuthToken();
        }
        
        request.appId = App.getInstance().getApplicationId() + " v"+App.getInstance().getApplicationVersion();

    }
    
    
    protected void addDefaultParamsToRequest(ApiCombinedRequest request)
    {
        // A null request list is skipped; each sub-request is stamped in non-guest mode, so
        // combined requests always carry the stored token.
        ArrayList<ApiRequest> requests = request.getRequests();
        if(requests != null)
        {
            for(ApiRequest iRequest : requests)
            {
                addDefaultParamsToRequest(iRequest);
            }
        }
    }
    
    
    // check if after resolving a response with authentication error,
    // it still has an authentication error. If yes, log it.
    private void _postCheckResponseForTokenError(ApiResponse response)
    {
        // Only logs; the caller gets the response unchanged either way.
        if(response != null)
        {
            RestError error = response.getError();
            if(error != null && isTokenInvalid(error.getCode()))
            {
                Log.d(TAG, "Token still invalid after obtaining a new one"
                      + ", response error: " +response.getError().getCode() + ":" +response.getError().getMessage());
                
            }
        }
    }

    
    //-------------------------------------------------------------------------
    //  Returns an OkHttpClient configured to trust all self-signed certificates
    //------------------------------------------------------------------------- 
    public static OkHttpClient getUnsafeOkHttpClient(String apiUrl) 
    {
        final Uri apiUri = Uri.parse(apiUrl);
        try 
        {
            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[]
            {
                new X509TrustManager()
                {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
                    {
                    }
 
                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
                    {
                    }
 
                    @Override
                    public X509Certificate[] getAcceptedIssuers()
                    {
                        return null;
                    }
                }
            };
 
            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());

            // Create an ssl socket factory with our all-trusting manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L,TimeUnit.SECONDS)
                .addInterceptor(getLoggingInterceptor())
                .sslSocketFactory(sslSocketFactory);

            builder.hostnameVerifier(new HostnameVerifier()
            {
               @Override
               public boolean verify(String hostname, SSLSession session)
               {
                   if(hostname.equals(apiUri.getHost()))
                   {
                      return true;
                   }
                   return false;
               }
            });

            return builder.build();
        }
        catch (Exception e) 
        {
            throw new RuntimeException(e);
        }
     }

    /**
     *  Returns an OkHttpClient with fixed timeouts and the logging interceptor
     */
    public static OkHttpClient getOkClient(String apiUrl)
    {
        // Connect, read and write each time out after 30 seconds.
        if(!DISABLE_SSL_VERIFIER)
        {
            return new OkHttpClient.Builder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L,TimeUnit.SECONDS)
                .addInterceptor(getLoggingInterceptor())
                .build();
        }
        else
        {
            return getUnsafeOkHttpClient(apiUrl);
        }
    }

    //-------------------------------------------------------------------------
    //  Events
    //-------------------------------------------------------------------------
    
    public static class ApiErrorEvent extends BaseBusEvent
    {
        /**
         * Public, so Otto subscribers read the failed call's error straight from the event.
         */
        public RestError error;
        
        public ApiErrorEvent(RestError error)
        {
            this.error = error;
        }
    }
    
}
