/*
 * Lets a sender block until the socket's reader thread delivers the reply carrying the same
 * request path: the constructor registers the request under its path, and setResponse parses an
 * incoming message and hands it to that request, releasing the lock that waitResponse waits on.
 */
package com.valdaria.weme.server.websocket;

import com.valdaria.weme.server.TonicResponseData;
import com.valdaria.weme.util.MutexLock;

import java.util.LinkedHashMap;
import java.util.Map;

final class SyncSendRequest {
    private static final Map<String, SyncSendRequest> syncCallRequestMap
            = new LinkedHashMap<String, SyncSendRequest>();

    private TonicResponseData responseData;
    private final MutexLock lock = MutexLock.createLock();

    SyncSendRequest(String requestUri) {
        synchronized(syncCallRequestMap) {
            // Registering before the message is sent lets a fast reply find the request; a second
            // request with the same path replaces the first in the map.
            syncCallRequestMap.put(requestUri, this);
        }
    }

    static void setResponse(String responseMessage) {
        TonicResponseData tonicResponseData = TonicResponseData.getTonicResponseData(responseMessage);
        synchronized(syncCallRequestMap) {
            // Removing the entry gives each request at most one reply; a message whose path is not
            // registered, including the null path of an unparseable message, is dropped.
            SyncSendRequest syncCallData = syncCallRequestMap.remove(tonicResponseData.getRequestUri());
            if (syncCallData != null) {
                syncCallData.setResponseData(tonicResponseData);
            }
        }
    }

    void waitResponse(long timeout) {
        lock.lock(timeout);
    }

    TonicResponseData getResponseData() {
        return responseData;
    }

    private void setResponseData(TonicResponseData responseData) {
        this.responseData = responseData;
        lock.unlock();
    }
}
