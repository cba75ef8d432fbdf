package com.draralor.automap.exceptions;

/**
 * Класс персонального исключения, вызванного остутствием ресурса на устройстве.
 */
public class ResourcesNotFoundedException extends Exception {

    public ResourcesNotFoundedException() {
        super();
    }

    public ResourcesNotFoundedException(String message) {
        super(message);
    }

    public ResourcesNotFoundedException(Throwable cause) {
        super(cause);
    }
}
