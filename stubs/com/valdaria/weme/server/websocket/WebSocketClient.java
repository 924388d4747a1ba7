/*
 * Replacement for the SDK's WebSocket client, which is not in the tree: a small wrapper that hands
 * the connection on to org.java-websocket (Maven Central). Text frames reach the listener unaltered.
 */
package com.valdaria.weme.server.websocket;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private static TrustManager[] trustManagers;

    private final Listener listener;
    private final Connection connection;

    /**
     * Used for wss connections made after this call; null leaves the JVM's default trust.
     */
    public static void setTrustManagers(TrustManager[] managers) {
        trustManagers = managers;
    }

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        this.listener = listener;

        Map<String, String> headers = new HashMap<String, String>();
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                headers.put(header.getName(), header.getValue());
            }
        }
        connection = new Connection(uri, headers);
    }

    /**
     * Returns at once; the listener hears onConnect, or onError and onDisconnect, from the socket's
     * own thread.
     */
    public void connect() throws GeneralSecurityException {
        if ("wss".equalsIgnoreCase(connection.getURI().getScheme()) && trustManagers != null) {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
            connection.setSocketFactory(sslContext.getSocketFactory());
        }
        connection.connect();
    }

    public void send(String message) {
        connection.send(message);
    }

    public void disconnect() {
        connection.close();
    }

    public boolean isConnected() {
        return connection.isOpen();
    }

    private class Connection extends org.java_websocket.client.WebSocketClient {

        Connection(URI uri, Map<String, String> headers) {
            super(uri, headers);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            listener.onConnect();
        }

        @Override
        public void onMessage(String message) {
            listener.onMessage(message);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            listener.onMessage(data);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            listener.onDisconnect(code, reason);
        }

        @Override
        public void onError(Exception ex) {
            listener.onError(ex);
        }
    }
}
