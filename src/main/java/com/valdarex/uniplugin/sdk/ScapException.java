/*
 * Unchecked exception that ScapCertificateSource throws for SCAP failures, keeping the original as
 * cause.
 */
package com.valdarex.uniplugin.sdk;

public class ScapException extends RuntimeException {
    public ScapException() {
    }

    public ScapException(String message) {
        super(message);
    }

    public ScapException(String message, Throwable cause) {
        super(message, cause);
    }

    public ScapException(Throwable cause) {
        super(cause);
    }
}
