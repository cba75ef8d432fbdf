/*
 * Checked exception for missing authorization, built empty, with a message, or around a cause.
 */
package com.draralor.automap.exceptions;

/**
 * Класс персонального исключения, вызванного отсутствием авторизации.
 */
public class UnauthorizedException extends Exception {

    public UnauthorizedException() {
        super();
    }

    public UnauthorizedException(String message) {
        super(message);
    }

    public UnauthorizedException(Throwable cause) {
        super(cause);
    }
}
