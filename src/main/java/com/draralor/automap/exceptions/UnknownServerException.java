package com.draralor.automap.exceptions;

/**
 * Класс персонального исключения, вызванного отсутствием связи с сервером.
 */
public class UnknownServerException extends Exception {

    public UnknownServerException() {
        super();
    }

    public UnknownServerException(String message) {
        super(message);
    }

    public UnknownServerException(Throwable cause) {
        super(cause);
    }
}
