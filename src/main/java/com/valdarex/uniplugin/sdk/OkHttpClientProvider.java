package com.valdarex.uniplugin.sdk;

import a1.a_2;

import java.util.concurrent.TimeUnit;

import p0.u_2;

public class OkHttpClientProvider {

    private static u_2 okHttpClient;

    public static u_2 provideOkHttpClient() {
        if (okHttpClient == null) {
            a_2 logging = new a_2();
            logging.d(a_2.a_3.BODY);
            okHttpClient = new u_2.b().a(logging).d(5000, TimeUnit.MILLISECONDS).h(10000, TimeUnit.MILLISECONDS).b();
        }
        return okHttpClient;
    }
}
