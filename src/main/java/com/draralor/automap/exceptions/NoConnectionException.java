/*
 * Checked exception for a missing connection; catching it also catches
 * WalledWifiRedirectionException.
 */
package com.draralor.automap.exceptions;

/**
 * Класс персонального исключения, вызванного отсутствием соединения.
 */
public class NoConnectionException extends Exception {

    public NoConnectionException() {
        super();
    }

    public NoConnectionException(String message) {
        super(message);
    }

    public NoConnectionException(Throwable cause) {
        super(cause);
    }
}
