/*
 * Subtype of NoConnectionException, so any handler for the parent receives it too.
 */
package com.draralor.automap.exceptions;

public class WalledWifiRedirectionException extends NoConnectionException {

    public WalledWifiRedirectionException() {
        super();
    }

    public WalledWifiRedirectionException(String message) {
        super(message);
    }

    public WalledWifiRedirectionException(Throwable cause) {
        super(cause);
    }
}
