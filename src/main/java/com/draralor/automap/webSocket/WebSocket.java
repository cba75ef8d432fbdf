/*
 * Holds a single process-wide websocket connection in static fields. createConnection stores the
 * address and handler and connects; disconnect marks the socket killed, closes it if open and
 * drops connection and handler; reconnect keeps the handler across a disconnect and connects again
 * to the stored address. The handler is reached only through a weak reference, so the connection
 * does not keep it alive.
 */
package com.draralor.automap.webSocket;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketConnectionHandler;
import de.tavendo.autobahn.WebSocketException;

import java.lang.ref.WeakReference;

public class WebSocket {

	/**
	 * Key names of the JSON messages exchanged with the server, used by WSController and
	 * GetMessagesWebSocketTask.
	 */
	public static String WS_COMMAND = "command";
	public static String WS_DATA = "data";
	private final static String LOG_TAG 	= WebSocket.class.getSimpleName();
	private static WebSocketConnection sConnection;
	private static WebSocketConnectionHandler sWebSocketHandler;
	private static String sWsUri;
	/**
	 * True after disconnect and false again once connect runs; WSController checks it before
	 * sending.
	 */
	private static boolean sKilled;
	public static void createConnection(String wsUri,
			WebSocketConnectionHandler webSocketHandler) throws WebSocketException {
		sWsUri = wsUri;
		sWebSocketHandler = webSocketHandler;
		connect();
	}


	private static void connect() throws WebSocketException{
		// A fresh connection object on every connect, replacing any previous one without closing
		// it.
		sConnection = new WebSocketConnection();
		setKilled(false);
		sConnection.connect(sWsUri,
				new WeakReferencedConnectionHandler(sWebSocketHandler));
	}

	public static void disconnect() {
		setKilled(true);
		if(sConnection != null && sConnection.isConnected())
				sConnection.disconnect();
		// Cleared even when the socket was not connected, so isWSConnected reports false right
		// away.
		sConnection = null;
		sWebSocketHandler = null;
	}

    public static void reconnect() throws  WebSocketException {
        // Saved first because disconnect sets the handler field to null, and connect needs it.
        WebSocketConnectionHandler webSocketHandler = sWebSocketHandler;
        disconnect();
        sWebSocketHandler = webSocketHandler;
        connect();
    }

	public static WebSocketConnection getConnection(){
		return sConnection;
	}

	public static void setKilled(Boolean killed) {
		sKilled = killed;
	}

	public static boolean isKilled() {
		return sKilled;
	}

    public static boolean isWSConnected() {
        return (sConnection != null && sConnection.isConnected());
    }

	/**
	 * Forwards every callback to the wrapped handler while it still exists; once it has been
	 * garbage collected callbacks are silently dropped, so the caller has to keep its own strong
	 * reference to the handler.
	 */
	private static class WeakReferencedConnectionHandler extends
			WebSocketConnectionHandler {

		WeakReference<WebSocketConnectionHandler> mConnectionHandler;

		WeakReferencedConnectionHandler(WebSocketConnectionHandler connectionHandler) {
			this.mConnectionHandler = new WeakReference<WebSocketConnectionHandler>(connectionHandler);
		}

		@Override
		public void onOpen() {
			if(mConnectionHandler!=null && mConnectionHandler.get() != null)
			mConnectionHandler.get().onOpen();
		}

		@Override
		public void onClose(int code, String reason) {
			if(mConnectionHandler!=null && mConnectionHandler.get() != null)
			mConnectionHandler.get().onClose(code, reason);
		}

		@Override
		public void onTextMessage(String payload) {
			if(mConnectionHandler!=null && mConnectionHandler.get() != null)
			mConnectionHandler.get().onTextMessage(payload);
		}

		@Override
		public void onRawTextMessage(byte[] payload) {
			if(mConnectionHandler!=null && mConnectionHandler.get() != null)
			mConnectionHandler.get().onRawTextMessage(payload);
		}

		@Override
		public void onBinaryMessage(byte[] payload) {
			if(mConnectionHandler!=null && mConnectionHandler.get() != null)
			mConnectionHandler.get().onBinaryMessage(payload);
		}
	}
}
