package com.draralor.automap.exceptions;

/**
 * Класс персонального исключения, вызванного отсутствием досутпа к ресурсу.
 */
public class AccessDeniedException extends Exception {

    public AccessDeniedException() {
        super();
    }

    public AccessDeniedException(String message) {
        super(message);
    }

    public AccessDeniedException(Throwable cause) {
        super(cause);
    }
}
