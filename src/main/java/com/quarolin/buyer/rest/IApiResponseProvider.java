/*
 * Retrofit interface for the one /api/ endpoint. It has a multipart post carrying a Request part
 * and a file part, a JSON post of one request, and a JSON post of a batch.
 */
package com.quarolin.buyer.rest;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface IApiResponseProvider {
    @Multipart
    @POST("/api/")
    ApiResponse post(@Part("Request") RequestBody request, @Part MultipartBody.Part filePart);

    @Headers("Content-type: Application/JSON")
    @POST("/api/")
    ApiResponse post(@Body ApiRequest request);

    @Headers("Content-type: Application/JSON")
    @POST("/api/")
    ApiCombinedResponse postCombined(@Body ApiCombinedRequest requests);
}
