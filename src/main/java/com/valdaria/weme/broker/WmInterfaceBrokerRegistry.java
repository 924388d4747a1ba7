/*
 * Holds two uri-keyed handler tables, one async and one sync, and each access synchronizes on the
 * map it touches. Registering the same uri again replaces the earlier handler; an empty uri or
 * null handler is logged and ignored. Lookups return null for an unknown uri, which
 * WmInterfaceBroker turns into a NOT_SUPPORTED response.
 */
package com.valdaria.weme.broker;

import android.app.Activity;
import android.text.TextUtils;

import com.valdaria.weme.WmLog;

import java.util.LinkedHashMap;
import java.util.Map;

public class WmInterfaceBrokerRegistry {
    private static final String TAG = "WmInterfaceBrokerRegistry";

    private WmInterfaceBrokerRegistry() {

    }

    /**
     * LinkedHashMap keeps insertion order; each read and write locks on this map instance.
     */
    private static final Map<String, WmInterfaceBrokerAsyncHandler> asyncHandlerMap = new LinkedHashMap<String, WmInterfaceBrokerAsyncHandler>();
    private static final Map<String, WmInterfaceBrokerSyncHandler> syncHandlerMap = new LinkedHashMap<String, WmInterfaceBrokerSyncHandler>();

    /**
     * Handlers receive the caller's requestId and callback and are expected to answer through that
     * callback, since the broker sends nothing once a handler is found.
     */
    public interface WmInterfaceBrokerAsyncHandler {
        void handle(Activity activity, String uri, String requestId, Map<String, Object> parameters, WmInterfaceBroker.WmInterfaceBrokerCallback callback);
    }

    /**
     * The returned string is what requestSync hands back to its caller, unchanged.
     */
    public interface WmInterfaceBrokerSyncHandler {
        String handle(Activity activity, String uri, Map<String, Object> parameters);
    }

    /**
     * These keys match the literal field names that WmInterfaceBroker reads from a request.
     */
    public static class WmInterfaceBrokerRequestParameter {
        public static final String URI = "uri";
        public static final String PARAMETER = "params";
        public static final String REQUESTID = "requestId";
    }

    /**
     * Package-private and called from WmInterfaceBroker's static initializer.
     */
    static void initialize() {
        WemeInterfaceBrokerManager.initialize();
    }

    /**
     * An empty uri or null handler leaves the map unchanged; a second registration for the same
     * uri replaces the first handler.
     */
    public static void registerAsyncInterface(String uri, WmInterfaceBrokerAsyncHandler handler) {
        WmLog.d(TAG, "registerAsyncInterface: " + uri);

        if (TextUtils.isEmpty(uri)) {
            WmLog.e(TAG, "uri is null");
        } else if (handler == null) {
            WmLog.e(TAG, "handler is null");
        } else {
            synchronized (asyncHandlerMap) {
                asyncHandlerMap.put(uri, handler);
            }
        }
    }

    /**
     * Removing a uri that was never registered has no effect.
     */
    private static void unregisterAsyncInterface(String uri) {
        WmLog.d(TAG, "unregisterAsyncInterface: " + uri);

        if (TextUtils.isEmpty(uri)) {
            WmLog.e(TAG, "uri is null");
        } else {
            synchronized (asyncHandlerMap) {
                asyncHandlerMap.remove(uri);
            }
        }
    }

    public static void registerSyncInterface(String uri, WmInterfaceBrokerSyncHandler handler) {
        WmLog.d(TAG, "registerSyncInterface: " + uri);

        if (TextUtils.isEmpty(uri)) {
            WmLog.e(TAG, "uri is null");
        } else if (handler == null) {
            WmLog.e(TAG, "handler is null");
        } else {
            synchronized (syncHandlerMap) {
                syncHandlerMap.put(uri, handler);
            }
        }
    }

    private static void unregisterSyncInterface(String uri) {
        WmLog.d(TAG, "unregisterSyncInterface: " + uri);

        if (TextUtils.isEmpty(uri)) {
            WmLog.e(TAG, "uri is null");
        } else {
            synchronized (syncHandlerMap) {
                syncHandlerMap.remove(uri);
            }
        }
    }

    /**
     * Empty uris are never stored, so a null or unknown uri returns null here.
     */
    static WmInterfaceBrokerAsyncHandler getAsyncInterfaceHandler(String uri) {
        synchronized (asyncHandlerMap) {
            return asyncHandlerMap.get(uri);
        }
    }

    static WmInterfaceBrokerSyncHandler getSyncInterfaceHandler(String uri) {
        synchronized (syncHandlerMap) {
            return syncHandlerMap.get(uri);
        }
    }
}
