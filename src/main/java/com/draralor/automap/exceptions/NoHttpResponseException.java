/*
 * Checked exception for a missing reply, built empty, with a message, or around a cause.
 */
package com.draralor.automap.exceptions;

/**
 * Класс персонального исключения, вызванного отсутствием ответа.
 */
public class NoHttpResponseException extends Exception {

    public NoHttpResponseException() {
        super();
    }

    public NoHttpResponseException(String message) {
        super(message);
    }

    public NoHttpResponseException(Throwable cause) {
        super(cause);
    }
}
