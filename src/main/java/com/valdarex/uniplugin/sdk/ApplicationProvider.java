/*
 * Returns the Application that ScapApplication.onCreate stores, or null before that has run.
 */
package com.valdarex.uniplugin.sdk;

import android.app.Application;

public class ApplicationProvider {
    public static Application provideApplication() {
        return ScapApplication.instance;
    }
}
