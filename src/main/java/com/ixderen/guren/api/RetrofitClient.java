/*
 * Builds one Retrofit instance on first use, with an OkHttp client and a Gson converter, and hands
 * out ApiService implementations from it.
 */
package com.ixderen.guren.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    /**
     * Loopback on port 5177. Retrofit requires the trailing slash on a base URL.
     */
    public static final String BASE_URL = "http://127.0.0.1:5177/";
    /**
     * Null until the first getApiService call, then reused for the rest of the process.
     */
    private static Retrofit retrofit;

    private static Retrofit buildRetrofit() {
        TimeUnit unit = TimeUnit.SECONDS;
        // Connect, read and write timeouts of 30, 60 and 30 seconds.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30L, unit)
                .readTimeout(60L, unit)
                .writeTimeout(30L, unit)
                .build();
        return new Retrofit.Builder()
                .client(client)
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static ApiService getApiService() {
        if (retrofit == null) {
            retrofit = buildRetrofit();
        }
        // create returns a new proxy on each call, but every proxy shares this Retrofit and its
        // OkHttp client.
        return retrofit.create(ApiService.class);
    }

    public static String getBaseUrl() {
        return BASE_URL;
    }
}
