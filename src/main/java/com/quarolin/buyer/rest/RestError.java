/*
 * Error value carried by ApiResponse and ApiCombinedResponse: a message, an API code and an
 * optional HTTP code, plus named constants for API codes.
 */
package com.quarolin.buyer.rest;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

/**
 * Parceler generates the Android Parcelable code for this class, so an error can be put into an
 * Intent or Bundle.
 */
@Parcel
public class RestError {

    public static final int ERR_INVALID_REQUEST = -1;

    /**
     * Several numbers share one named meaning; for example 201, 202, 204, 207, 208 and 300 are all
     * ERR_TOKEN_INVALID variants, so a check for one kind must compare against every variant.
     */
    public static final int ERR_TOKEN_MISSING = 200;
    public static final int ERR_TOKEN_INVALID1 = 202;
    public static final int ERR_TOKEN_INVALID2 = 204;
    public static final int ERR_TOKEN_INVALID3 = 207;
    public static final int ERR_TOKEN_INVALID4 = 208;
    public static final int ERR_TOKEN_INVALID5 = 300;
    public static final int ERR_TOKEN_INVALID6 = 201;
    public static final int ERR_TOKEN_EXPIRED1 = 205;
    public static final int ERR_TOKEN_EXPIRED2 = 206;
    public static final int ERR_CODE_MAX_CALLS_EXCEEDED1 = 302;
    public static final int ERR_CODE_MAX_CALLS_EXCEEDED2 = 303;
    public static final int ERR_CODE_MAX_CALLS_EXCEEDED3 = 304;
    public static final int ERR_CODE_MAX_CALLS_EXCEEDED4 = 305;
    public static final int ERR_CODE_MAX_CALLS_EXCEEDED5 = 306;
    public static final int ERR_CODE_MAX_CALLS_EXCEEDED6 = 307;

    public static final int ERR_CODE_PLEASE_PROVIDE_EMAIL = 3000;
    public static final int ERR_CODE_INVALID_EMAIL = 3001;
    public static final int ERR_CODE_EMAIL_TAKEN = 3002;

    /**
     * These names apply only when Gson maps this class directly; the response parsers shown call
     * the constructors instead.
     */
    @SerializedName("error_message")
    public String strMessage;
    @SerializedName("code")
    public Integer code;
    @SerializedName("httpCode")
    public Integer httpCode;

    public RestError() {
    }

    /**
     * Arguments are message, HTTP code, then API code, and code takes the last one.
     */
    public RestError(String message, int httpCode, int apiCode) {
        this.strMessage = message;
        this.code = apiCode;
        this.httpCode = httpCode;
    }

    /**
     * httpCode stays null here, and the message-only constructor also leaves code null.
     */
    public RestError(String message, int code) {
        this.strMessage = message;
        this.code = code;
    }

    public RestError(String message) {
        this.strMessage = message;
    }

    public String getMessage() {
        return strMessage;
    }

    public Integer getCode() {
        return code;
    }
}
