/*
 * Shared JSON key names for requests and responses. Request code writes some of them and response
 * code reads others. Values are case-sensitive and must match the server's names exactly.
 */
package com.quarolin.buyer.rest;

public class ConnectionKeys {
    /**
     * Status, RequestId, APIVersion and ServerTime are metadata that ApiResponse leaves out of a
     * body's data.
     */
    public static final String STATUS = "Status";
    public static final String REQUEST_ID = "RequestId";
    public static final String API_VERSION = "APIVersion";
    public static final String SERVER_TIME = "ServerTime";
    public static final String PAGE = "Page";
    public static final String API_RESPONSES = "APIResponses";
    public static final String API_URL = "APIUrl";

    public static final String DEVICE_TOKEN = "DeviceToken";
    /**
     * BaseApiRequestAdapter writes these three from ApiRequest fields, overriding any params
     * member of the same name.
     */
    public static final String APPLICATION_ID = "ApplicationId";
    public static final String VERB = "Verb";
    public static final String AUTH_TOKEN = "AuthToken";

    public static final String EMAIL = "Email";
    public static final String PASSWORD = "Password";
    public static final String CLIENT_ID = "ClientId";
    public static final String AUTHOR = "Author";

    public static final String USERNAME = "Username";
    public static final String USERNAME_TAKEN = "UsernameTaken";
    public static final String USERNAME_SUGGESTED = "SuggestedUsername";

    /**
     * Read from failed replies to build a RestError and, like the metadata keys, kept out of body
     * data.
     */
    public static final String ERROR_CODE = "ErrorCode";
    public static final String ERROR_MESSAGE = "ErrorMessage";

    public static final String DEVICE_NAME = "DeviceName";
    public static final String DEVICE_MODEL = "DeviceModel";
    public static final String DEVICE_UID = "DeviceUId";
    public static final String DEVICE_VERSION = "DeviceVersion";
    public static final String APP_NAME = "AppName";
    public static final String APP_VERSION = "AppVersion";
    public static final String APP_OS = "AppOS";
    public static final String APP_OS_ANDROID = "Android";

    public static final String IMAGE = "Image";
    public static final String ALTERNATE_IMAGES = "AlternateImages";
    public static final String IMAGE_ID = "ImageId";
}
