// Stand-in for Autobahn|Android's WebSocketException: a connect that cannot start; written from
// the app's callers.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}
