/*
 * Builds log tags like "[SCAP_V5:ScapCertificateSource]" from a class's simple name.
 */
package com.valdarex.uniplugin.sdk;

public final class Util {

    private static final String APPLICATION_TAG = "SCAP_V5";

    public static String makeTag(Class<?> cls) {
        return "[" + APPLICATION_TAG + ":" + cls.getSimpleName() + "]";
    }

    private Util() {

    }
}
