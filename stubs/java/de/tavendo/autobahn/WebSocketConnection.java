// Stand-in for Autobahn|Android's WebSocketConnection, on Java-WebSocket's client: connects on a
// background thread (ws:// and wss://) and delivers every callback on the main looper. Written
// from the app's callers.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

public class WebSocketConnection {

    private static final String TAG = "WebSocketConnection";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private WebSocketClient mClient;

    public void connect(String wsUri, final WebSocketConnectionHandler handler) throws WebSocketException {
        URI uri;
        try {
            // Only a malformed URI throws here, while Autobahn also throws WebSocketException for
            // a scheme other than ws or wss.
            uri = new URI(wsUri);
        } catch (URISyntaxException e) {
            throw new WebSocketException(e.getMessage());
        }
        mClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onOpen();
                    }
                });
            }

            @Override
            public void onMessage(final String message) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onTextMessage(message);
                    }
                });
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                final byte[] payload = new byte[bytes.remaining()];
                bytes.get(payload);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onBinaryMessage(payload);
                    }
                });
            }

            @Override
            public void onClose(final int code, final String reason, boolean remote) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Passes Java-WebSocket's status code, such as 1000, unlike Autobahn,
                        // whose handler gets its own small codes (1 normal, 2 cannot connect, 3
                        // lost).
                        handler.onClose(code, reason);
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                // A failed connect or a broken connection is followed by onClose.
                Log.w(TAG, "error", ex);
            }
        };
        mClient.connect();
    }

    public void sendTextMessage(String payload) {
        // Like Autobahn, a send without an open connection fails with a NullPointerException,
        // which the callers catch.
        try {
            mClient.send(payload);
        } catch (WebsocketNotConnectedException e) {
            throw new NullPointerException("not connected");
        }
    }

    public boolean isConnected() {
        return mClient != null && mClient.isOpen();
    }

    public void disconnect() {
        mClient.close();
        mClient = null;
    }
}
