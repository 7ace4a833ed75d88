package com.quarolin.buyer.service;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Lets service methods declare the body type itself (ApiResponse, ApiCombinedResponse): the call
 * runs synchronously on the calling thread and its body is returned. Failures are thrown as
 * unchecked exceptions (an IOException wrapped in a RuntimeException, a non-2xx reply as
 * HttpException) for the callers' catch (Exception) to turn into a RestError.
 */
public class SynchronousCallAdapterFactory extends CallAdapter.Factory {

    public static CallAdapter.Factory create() {
        return new SynchronousCallAdapterFactory();
    }

    @Override
    public CallAdapter<?, ?> get(final Type returnType, Annotation[] annotations, Retrofit retrofit) {
        // Methods returning Call<T> are left to Retrofit's default adapter.
        if (getRawType(returnType) == Call.class) {
            return null;
        }
        return new CallAdapter<Object, Object>() {
            @Override
            public Type responseType() {
                return returnType;
            }

            @Override
            public Object adapt(Call<Object> call) {
                Response<Object> response;
                try {
                    response = call.execute();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                if (!response.isSuccessful()) {
                    throw new HttpException(response);
                }
                return response.body();
            }
        };
    }
}
