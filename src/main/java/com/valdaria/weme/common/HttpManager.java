/*
 * Sends one-shot HTTP GET or POST requests and returns the status code plus a decoded body as an
 * HttpResponseData. requestGET and requestPOST build the request with a "Connection: close" header
 * and the caller's headers, then pass it to request. request checks connectivity and builds a
 * fresh client for that single call, using getSslHttpClient when the URI scheme is https. It then
 * executes the request, decodes a 200 body as a String or Bitmap, and shuts the client down.
 * Failures never escape as exceptions; they come back as NETWORK_FAILURE_CODE or status 599, which
 * toResponseData turns into a WmError for callers.
 */
package com.valdaria.weme.common;

import android.content.Context;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.util.BitmapUtil;
import com.valdaria.weme.util.NetworkUtil;
import com.valdaria.weme.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Helper for http request
 */
public final class HttpManager {
    private static final String TAG = "HTTPManager";
    /**
     * Milliseconds, used for both the connect timeout and the socket read timeout; HTTPS requests
     * use twice this, 20000.
     */
    private static final int HTTP_CONNECTION_TIMEOUT = 10000; //max 10 seconds
    private static final String SCHEME_HTTPS = "https";

    /**
     * Chooses how request decodes a 200 body; NONE, or a null type, leaves the content null even
     * when a body is present.
     */
    public enum HttpResponseType {
        NONE, STRING, BITMAP
    }

    /**
     * Immutable pair of status and content; content is a String, a Bitmap, a StatusLine or null,
     * depending on the outcome and the requested type.
     */
    public static final class HttpResponseData {
        /**
         * Not a real HTTP status; it marks calls that never got a response: no network, or an
         * exception while building the request in requestGET or requestPOST.
         */
        public static final int NETWORK_FAILURE_CODE = -1;
        private final int statusCode;
        private final Object content;

        private HttpResponseData(int statusCode, Object content) {
            this.statusCode = statusCode;
            this.content = content;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public Object getContent() {
            return content;
        }

        /**
         * Only exactly 200 counts, so a 204 or any other 2xx is treated as a failure by
         * toResponseData.
         */
        public boolean isSuccess() {
            return statusCode == HttpStatus.SC_OK;
        }

        /**
         * Maps the status to a WmError: 200 gives success, -1 gives a network failure, and
         * anything else, such as 404 or 599, gives a connection failure carrying that code.
         * Content is passed through unchanged, so on failure it is the StatusLine or null.
         */
        public ResponseData toResponseData(String domain) {
            final WmError result;
            if (isSuccess()) {
                result = WmError.getSuccessResult(domain);
            } else if (statusCode == NETWORK_FAILURE_CODE) {
                result = WmError.getResult(domain, WmErrorCode.WM_ERR_NETWORK_FAILURE);
            } else {
                result = WmError.getResult(domain, WmErrorCode.WM_ERR_CONNECTION_FAILURE, statusCode);
            }
            return new ResponseData(result, content);
        }

        @Override
        public String toString() {
            return "[statusCode=" + statusCode + ",content=" + content + "]";
        }
    }

    private HttpManager() {
    }

    /**
     * Perform a HTTP GET request with given parameters
     *
     * @param url          This should not be null
     * @param responseType This should not be null
     * @return result
     */
    public static HttpResponseData requestGET(Context context, String url, Map<String, String> header, HttpResponseType responseType) {
        WmLog.d(TAG, "requestGET: " + url + " : " + header + " : " + responseType);
        try {
            // HttpGet(String) parses the URL with URI.create, so a malformed URL throws
            // IllegalArgumentException here, and the catch below turns it into
            // NETWORK_FAILURE_CODE.
            final HttpGet httpRequest = new HttpGet(url);
            // setHeader runs before the caller's headers are added with addHeader, so a caller
            // entry for "Connection" is appended as a second header rather than replacing this
            // one.
            httpRequest.setHeader("Connection", "close"); // Connection: close
            if (header != null) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    WmLog.d(TAG, "addHeader: " + entry.getKey() + " : " + entry.getValue());
                    httpRequest.addHeader(entry.getKey(), entry.getValue());
                }
            }
            return request(context, httpRequest, responseType);
        } catch (Exception e) {
            return new HttpResponseData(HttpResponseData.NETWORK_FAILURE_CODE, null);
        }
    }

    /**
     * Perform a HTTP POST request with given parameters
     *
     * @param url          This should not be null
     * @param entity       body contents
     * @param responseType This should not be null
     * @return result
     */
    public static HttpResponseData requestPOST(Context context, String url, Map<String, String> header, HttpEntity entity, HttpResponseType responseType) {
        WmLog.d(TAG, "requestPOST: " + url + " : " + header + " : " + entity + " : " + responseType);
        try {
            final HttpPost httpRequest = new HttpPost(url);
            httpRequest.setHeader("Connection", "close"); // Connection: close
            if (header != null) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    httpRequest.addHeader(entry.getKey(), entry.getValue());
                }
            }
            // With a null entity the POST is sent without a body.
            if (entity != null) {
                httpRequest.setEntity(entity);
            }

            return request(context, httpRequest, responseType);
        } catch (Exception e) {
            return new HttpResponseData(HttpResponseData.NETWORK_FAILURE_CODE, null);
        }
    }

    /**
     * Runs the request on the calling thread and blocks for up to the timeout for the connect and
     * again for each read.
     */
    private static HttpResponseData request(Context context, HttpRequestBase request, HttpResponseType responseType) {
        WmLog.d(TAG, "request: " + request + " : " + responseType);

        // Network is not connected 
        if (context != null && !NetworkUtil.isNetworkConnected(context)) {
            WmLog.e(TAG, "Network is not connected in HttpManager.request");
            return new HttpResponseData(HttpResponseData.NETWORK_FAILURE_CODE, null);
        }

        HttpResponseData data;
        HttpClient httpClient = null;
        try {
            // The scheme comparison ignores case; a URI without a scheme gives null, so
            // equalsIgnoreCase is false and a plain client is used.
            boolean ssl = SCHEME_HTTPS.equalsIgnoreCase(request.getURI().getScheme());
            WmLog.v(TAG, "request: ssl = " + ssl);
            if (ssl) {
                httpClient = getSslHttpClient(request.getURI());
            } else {
                httpClient = new DefaultHttpClient();
            }
            final HttpParams httpParams = httpClient.getParams();
            //  if ssl, set x2 of default timeout
            final int timeout = ssl ? (HTTP_CONNECTION_TIMEOUT * 2) : HTTP_CONNECTION_TIMEOUT;
            WmLog.d(TAG, "request: set timeout = " + timeout);
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
            HttpConnectionParams.setSoTimeout(httpParams, timeout);

            final HttpResponse response = httpClient.execute(request);
            final int statusCode = response.getStatusLine().getStatusCode();
            final HttpEntity httpEntity = response.getEntity();
            Object content = null;
            // The body is read only on 200; for any other status it is left unread.
            if (statusCode == HttpStatus.SC_OK) {
                if (httpEntity != null) {
                    if (responseType == HttpResponseType.STRING) {
                        content = getStringContent(httpEntity);
                    } else if (responseType == HttpResponseType.BITMAP) {
                        // BufferedHttpEntity reads the whole body into memory first, so the bitmap
                        // decoder gets a complete, repeatable stream.
                        BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(httpEntity);
                        content = BitmapUtil.convertStreamToBitmap(bufferedHttpEntity.getContent());
                    }
                }
            } else {
                // For non-200 responses the StatusLine itself becomes the content, for example
                // "HTTP/1.1 404 Not Found".
                content = response.getStatusLine();
            }
            data = new HttpResponseData(statusCode, content);
        } catch (Exception e) {
            WmLog.e(TAG, e.toString(), e);
            // Any exception during execution or decoding, including a timeout, becomes status 599.
            // This is neither 200 nor -1, so toResponseData reports it as a connection failure
            // with code 599.
            data = new HttpResponseData(599, null);
        } finally {
            // Each call owns its client, so shutting down its connection manager closes the
            // connection after the single request is done.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return data;
    }

    /**
     * Registers only the https scheme, with 443 as the default port when the URI gives none. This
     * is enough because request calls this only for https URIs.
     */
    private static HttpClient getSslHttpClient(final URI uri) throws Exception {
        final HttpParams httpParams = new BasicHttpParams();
        // Loading with a null stream initializes an empty key store; it is used only for the
        // non-real-host branch.
        final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);

        final SSLSocketFactory socketFactory;
        if (isRealHost(uri)) {
            // Real servers are verified against the system trust store
            socketFactory = new SSLSocketFactory((KeyStore) null);
            WmLog.d(TAG, "Real Server : Set STRICT_HOSTNAME_VERIFIER");
            // The strict verifier requires the certificate name to match the host, with wildcards
            // covering only one label.
            socketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        } else {
            socketFactory = new EasySSLSocketFactory(trustStore);
            WmLog.d(TAG, "Test Server : Set ALLOW_ALL_HOSTNAME_VERIFIER");
            socketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        }
        final Scheme httpsScheme = new Scheme(SCHEME_HTTPS, socketFactory, 443);
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(httpsScheme);

        // A single-connection manager is enough because each client created here serves exactly
        // one request.
        ClientConnectionManager cm = new SingleClientConnManager(httpParams, schemeRegistry);
        return new DefaultHttpClient(cm, httpParams);
    }

    private static class EasySSLSocketFactory extends SSLSocketFactory {
        private final SSLContext sslContext = SSLContext.getInstance("TLS");

        private EasySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            final TrustManager tm = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            sslContext.init(null, new TrustManager[]{tm}, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Decompresses only when Content-Encoding is "gzip", ignoring case; any other encoding, such
     * as deflate, is read as raw bytes.
     */
    private static String getStringContent(HttpEntity httpEntity) throws IOException {
        final InputStream contentInputStream;
        if ((httpEntity.getContentEncoding() != null) && "gzip".equalsIgnoreCase(httpEntity.getContentEncoding().getValue())) {
            contentInputStream = new GZIPInputStream(httpEntity.getContent());
        } else {
            contentInputStream = httpEntity.getContent();
        }
        return StringUtil.convertStreamToString(contentInputStream);
    }

    /**
     * The host is lowercased first, so "Beta-Node" becomes "beta-node" and returns false. A URI
     * without a host makes getHost return null, and the NullPointerException is turned into status
     * 599 by request.
     */
    private static boolean isRealHost(final URI uri) {
        // A test server is one whose host name starts with alpha- or beta-.
        final String host = uri.getHost().toLowerCase();
        return !host.startsWith("alpha-") && !host.startsWith("beta-");
    }

}
