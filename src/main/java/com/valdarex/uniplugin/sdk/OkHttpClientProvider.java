/*
 * Builds one OkHttpClient on first use and reuses it after that. The client logs full bodies,
 * waits 5 seconds to connect and waits 10 seconds for data.
 */
package com.valdarex.uniplugin.sdk;

import okhttp3.logging.HttpLoggingInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkHttpClientProvider {

    private static OkHttpClient okHttpClient;

    public static OkHttpClient provideOkHttpClient() {
        if (okHttpClient == null) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // BODY logs headers and bodies of every call through this client, including timestamp
            // queries and certificate downloads.
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            okHttpClient = new OkHttpClient.Builder().addInterceptor(logging).connectTimeout(5000, TimeUnit.MILLISECONDS).readTimeout(10000, TimeUnit.MILLISECONDS).build();
        }
        return okHttpClient;
    }
}
