/*
 * Lazily creates one SCAP engine and one CertificateSource, then caches both in static fields so
 * every caller shares them. The source is built from that SCAP and the shared OkHttp client. The
 * application context for SCAP is found by reflection and is not passed in.
 */
package com.valdarex.uniplugin.sdk;

import android.annotation.SuppressLint;
import android.content.Context;

import java.lang.reflect.Method;

import cfca.mobile.scap.SCAP;

public class CertificateSourceProvider {

    private static CertificateSource certificateSource;
    private static SCAP scap;

    // Obtains the application context through the hidden ActivityThread API; null if unavailable.
    public static Context getApplicationContext() {
        try {
            @SuppressLint("PrivateApi") Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getDeclaredMethod("currentApplication");
            // The receiver is null because currentApplication is a static method.
            return  (Context) method.invoke(null);
        } catch (Exception exception) {

        }
        return null;
    }

    public static CertificateSource provideCertificateSource() {
        if (certificateSource == null) {
            // The first call here also triggers the first provideSCAP call, which creates the
            // engine.
            certificateSource = ScapCertificateSource.newInstance(provideSCAP(), OkHttpClientProvider.provideOkHttpClient());
        }
        return certificateSource;
    }

    public static SCAP provideSCAP() {
        if (scap == null) {
            // If the reflection in getApplicationContext failed, null is passed straight to
            // SCAP.getInstance.
            scap = SCAP.getInstance(getApplicationContext());
        }
        return scap;
    }
}
