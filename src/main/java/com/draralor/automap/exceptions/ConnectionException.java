package com.draralor.automap.exceptions;

/**
 * Класс персонального исключения, вызванного ошибкой подключения к серверу или получением данных
 * с сервера.
 */
public class ConnectionException extends Exception {

    public ConnectionException() {
        super();
    }

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
