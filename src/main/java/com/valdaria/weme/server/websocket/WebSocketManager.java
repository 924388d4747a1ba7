/*
 * Keeps one WebSocket connection to a fixed server URL and offers a blocking request and reply
 * send over it. connect opens a fresh client and waits until the listener reports connect,
 * disconnect or error, or the timeout passes. send registers a SyncSendRequest, writes the message
 * and waits for the reader thread to deliver the matching reply. Every public method synchronizes
 * on the manager, so calls run one at a time, and listener callbacks clear the shared socket field
 * when the connection drops so isConnected turns false. send returns null when not connected and
 * does not connect by itself.
 */
package com.valdaria.weme.server.websocket;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.server.TonicResponseData;
import com.valdaria.weme.util.MutexLock;

import java.net.URI;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class WebSocketManager {
    private static final String TAG = "WebSocketManager";
    private static final String DOMAIN = "TonicConnnector";

    // The manager itself, so that a caller can hold it across a connect and the first send.
    private final Object lock = this;

    /**
     * Current client, or null before the first connect and after a disconnect or drop; it is read
     * and written under lock.
     */
    private WebSocketClient webSocket;

    private final String serverUrl;

    public WebSocketManager(String serverUrl) {
        super();

        this.serverUrl = serverUrl;

        WmLog.i(TAG, "WebSocketConnectionManager: " + serverUrl);

        setTrustManager();
    }

    public boolean isConnected() {
        synchronized(lock) {
            boolean connected = (webSocket != null && webSocket.isConnected());
			
            WmLog.d(TAG, "isConnected: " + connected);
				
            return connected;
        }
    }

	/**
	 * Holds the manager lock for the whole wait, so a second send cannot start until this one
	 * returns; replies still arrive because onMessage takes only the SyncSendRequest map lock, not
	 * this one.
	 */
	public TonicResponseData send(String requestUri, String message, long timeout) {
        synchronized(lock) {
            WmLog.i(TAG, "send: " + requestUri + " : " + message + " : " + timeout);

            try {
                // isConnected re-enters the same monitor, which Java allows for the thread that
                // already holds it.
                if (!isConnected()) {
                    return null;
                }

                final SyncSendRequest request = new SyncSendRequest(requestUri);

                webSocket.send(message);
                request.waitResponse(timeout);

                TonicResponseData responseData = request.getResponseData();

                WmLog.i(TAG, "response data = " + responseData);

                // A timeout leaves responseData null; that or a non-200 reply drops the
                // connection, so the next connect opens a new one.
                if (responseData == null || !responseData.getResult().isSuccess()) {
                    disconnect();
                }

                return responseData;
            } catch (Exception ex) {
                WmLog.e(TAG, "send is failed", ex);

                disconnect();

                return new TonicResponseData(WmError.getResult(DOMAIN,
                        WmErrorCode.WM_ERR_INVALID_SERVER_RESPONSE, ex.toString()));
            }
        }
	}

    public void sendWithoutResponse(String message) {
        synchronized(lock) {
            WmLog.i(TAG, "sendWithoutResponse: " + message);
		
            try {
                if (isConnected()) {
                    webSocket.send(message);
                }
            } catch (Exception ex) {
                WmLog.e(TAG, "sendWithoutResponse is failed", ex);

                disconnect();
            }
        }
    }

    public boolean connect(long timeout) {
        synchronized(lock) {
			WmLog.d(TAG, "connect: " + timeout);
			
            if (!isConnected()) {
                WmLog.i(TAG, "try connect: " + serverUrl);
				
                // Released by whichever of onConnect, onDisconnect or onError fires first for this
                // attempt, so the wait ends early on failure as well as on success.
                final MutexLock connectLock= MutexLock.createLock();
				
                try {
                    // A client left half-open by an earlier attempt is closed before it is replaced.
                    if (webSocket != null) {
                        webSocket.disconnect();
                    }
                    WebSocketListenerImpl listener = new WebSocketListenerImpl(connectLock);
                    // The listener keeps its own client so its callbacks can tell whether the
                    // socket they report on is still the current one.
                    webSocket = listener.client = new WebSocketClient(URI.create(serverUrl),
                            listener, null);
                    webSocket.connect();
                } catch (Exception e) {
                    WmLog.e(TAG, "connect failed", e);
                }
				
                // Waits while holding the manager lock; the return value then reports whether the
                // socket actually came up, since the wait also ends on error or timeout.
                connectLock.lock(timeout);

                WmLog.i(TAG, "connected: " + webSocket);
            }

            return isConnected();
        }
    }

    public void disconnect() {
        synchronized(lock) {
            WmLog.i(TAG, "disconnect");
		
            try {
                if (isConnected()) {
                    webSocket.disconnect();
                }
            } catch (Exception ex) {
				WmLog.e(TAG, ex.toString(), ex);
            } finally {
                // Cleared in finally, so the field is null after this call even if closing the old
                // client throws.
                webSocket = null;
            }
        }
    }

    // Uses the platform's default certificate validation for the socket.
    private void setTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);

            TrustManager[] trustManagers = factory.getTrustManagers();

            WebSocketClient.setTrustManagers(trustManagers);
        } catch (Exception ex) {
            WmLog.e(TAG, "setTrustManager is failed", ex);
        }
    }

    /**
     * Callbacks run on the socket's thread. Only a disconnect or error takes the manager lock, after
     * releasing its connect lock, to clear the socket it reports on.
     */
    private class WebSocketListenerImpl implements WebSocketClient.Listener {
        private final MutexLock connectLock;
        private WebSocketClient client;

        WebSocketListenerImpl(MutexLock lock) {
            connectLock = lock;
        }

        @Override
        public void onConnect() {
            WmLog.d(TAG, "onConnect");
		
            try {
                connectLock.unlock();
            } catch (Exception ex) {
                WmLog.e(TAG, "onConnect", ex);
            }
        }

        @Override
        public void onMessage(String message) {
			WmLog.d(TAG, "onMessage(String): " + message);

            SyncSendRequest.setResponse(message);
        }

        /**
         * Binary frames are only logged; request and reply matching uses text messages.
         */
        @Override
        public void onMessage(byte[] data) {
			WmLog.d(TAG, "onMessage(byte[]): " + data);
        }

        @Override
        public void onDisconnect(int code, String reason) {
			WmLog.d(TAG, "onDisconnect: " + code);
		
            try {
                // Clearing the socket makes isConnected false, which causes the next send or
                // connect to reconnect; a replaced socket's late close leaves the current one.
                connectLock.unlock();
                synchronized (lock) {
                    if (webSocket == client) webSocket = null;
                }
            } catch (Exception ex) {
                WmLog.e(TAG, "onDisconnect", ex);
            }
		}

        @Override
        public void onError(Exception error) {
			WmLog.d(TAG, "onError: " + error, error);
		
            try {
                connectLock.unlock();
                synchronized (lock) {
                    if (webSocket == client) webSocket = null;
                }
            } catch (Exception ex) {
                WmLog.e(TAG, "onDisconnect", ex);
            }
        }
    }
}
