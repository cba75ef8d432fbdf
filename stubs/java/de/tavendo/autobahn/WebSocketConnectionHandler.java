// Stand-in for Autobahn|Android's WebSocketConnectionHandler: the callbacks of a
// WebSocketConnection, all doing nothing until overridden; written from the app's callers.
package de.tavendo.autobahn;

public class WebSocketConnectionHandler {

    public void onOpen() {
    }

    public void onClose(int code, String reason) {
    }

    public void onTextMessage(String payload) {
    }

    public void onRawTextMessage(byte[] payload) {
    }

    public void onBinaryMessage(byte[] payload) {
    }
}
