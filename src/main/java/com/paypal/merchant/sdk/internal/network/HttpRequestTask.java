/*
 * Runs one ServiceRequest synchronously over Apache HttpClient as a Callable. call() takes the
 * listener's response object, and send() builds a request from the ServiceRequest's method, URI,
 * headers and optional body. send() runs it on a fresh client whose https scheme uses a TLS
 * context, then stores the status, body and headers on that response. Any exception from send
 * becomes an error entry instead of being thrown, and the listener's deliver runs once per call
 * either way. The nested socket factory opens every TLS socket from the SSLContext it holds, not
 * from the parent's own.
 */
package com.paypal.merchant.sdk.internal.network;

import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.logging.HttpStatusText;
import com.paypal.merchant.sdk.internal.logging.StringUtils;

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
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends the request when called, delivers the result through the callback and returns the
 * response's isSuccess value. It uses the method request.getRequestMethod returns. A failed call is
 * delivered with an error.
 */
public class HttpRequestTask implements Callable<Boolean> {

    /** logging tag */
    private static final String TAG = "PPH_SDK.ServiceTask";

    /** The request to send */
    private ServiceRequest request;

    /** Callback called on success or error */
    private ResponseListener callback;

    /**
     * Nothing is sent here; the request goes out only when call() runs.
     */
    public HttpRequestTask(ServiceRequest request, ResponseListener callback) {
        this.request = request;
        this.callback = callback;
    }

    /* (non-Javadoc)
     * @see java.util.concurrent.Callable#call()
     */
    @Override
    public Boolean call() throws Exception {
        // The response object is fetched once, and the same instance is filled by send and handed
        // to deliver, so errors added below land on what the listener receives.
        ServiceResponse serviceResponse = callback.getResponse();
        try {
            send(serviceResponse);
        } catch (Exception e) {
            // Code 01038 covers any failure in building, sending or reading, including I/O errors
            // and runtime exceptions; e.toString() keeps the exception class and message as the
            // detail.
            serviceResponse.addError(new ErrorResponseException("01038", "ERROR DURING NETWORK CALL", e.toString()));
        }

        // Reached on both paths, so the listener is notified exactly once per call; the returned
        // Boolean mirrors isSuccess for the caller of call().
        callback.deliver(serviceResponse);
        return serviceResponse.isSuccess();
    }

    private void send(ServiceResponse serviceResponse) throws Exception {
        // The anonymous subclass lets a body be attached whatever the verb is, and reports the
        // ServiceRequest's enum name (such as GET or POST) as the HTTP method.
        HttpEntityEnclosingRequestBase httpRequest = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return request.getRequestMethod().name();
            }
        };
        // URI.create throws IllegalArgumentException for a malformed path, which call() records as
        // an error.
        httpRequest.setURI(URI.create(request.getPath()));
        for (Map.Entry<String, String> e : request.getHeaders().entrySet()) {
            httpRequest.addHeader(e.getKey(), e.getValue());
        }
        // When SdkCore reports no active session, a CLIENT-AUTH header with the value No Cert is
        // sent in addition to the request's own headers.
        if (!SdkCore.isSessionActive()) {
            httpRequest.addHeader("CLIENT-AUTH", "No Cert");
        }
        String body = request.getBody();
        if (body != null) {
            // StringEntity built without a charset argument encodes the body as ISO-8859-1.
            httpRequest.setEntity(new StringEntity(body));
        }

        // A new DefaultHttpClient is built for every call, with the https scheme from
        // createTrustingClient; the whole reply body is then read into a String, and a missing
        // entity counts as empty.
        HttpResponse response = createTrustingClient(new DefaultHttpClient()).execute(httpRequest);
        String responseBody = response.getEntity() == null ? "" : readStream(response.getEntity().getContent());


        Map<String, String> headers = new HashMap<String, String>();
        // Headers are flattened into a map; when a name repeats, the later value overwrites the
        // earlier one.
        for (Header e : response.getAllHeaders()) {
            headers.put(e.getName(), e.getValue());
        }

        // The choice depends only on the body, not the status code. An empty body, e.g. a 204 or a
        // bare 404, is replaced by HttpStatusText's description of the code and stored as an
        // error. Any non-empty body, even with status 500, is stored as a success with its real
        // code.
        if (StringUtils.isEmpty(responseBody)) {
            responseBody = HttpStatusText.describe(response.getStatusLine().getStatusCode());
            serviceResponse.setErrorResponse(new HttpResponseData(response.getStatusLine().getStatusCode(), responseBody.getBytes(), headers, true));
        } else {
            serviceResponse.setSuccessResponse(new HttpResponseData(response.getStatusLine().getStatusCode(), responseBody.getBytes(), headers, true));
        }
    }

    /**
     * Reuses the base client's connection manager and parameters, registering a
     * TrustingSocketFactory for https; if any step throws, the exception is swallowed and null is
     * returned.
     */
    private HttpClient createTrustingClient(HttpClient baseClient) {
        try {
            // TLS context using the platform's default trust managers
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source make JSSE fall back to its
            // defaults, so no client certificate is offered and server certificates are checked
            // against the platform's trust store.
            sslContext.init(null, null, null);
            TrustingSocketFactory sslSocketFactory = new TrustingSocketFactory(sslContext);
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            // register the scheme with new factory on https
            ClientConnectionManager clientConnectionManager = baseClient.getConnectionManager();
            SchemeRegistry schemeRegistry = clientConnectionManager.getSchemeRegistry();
            // Registering under the name https replaces any existing https scheme in this
            // registry; 443 is the port used when the URI names none.
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443)); // for SSL


            // create the client from the custom connection manager and existing base settings
            return new DefaultHttpClient(clientConnectionManager, baseClient.getParams());
        } catch (Exception e) {
            return null;
        }
    }

    private String readStream(InputStream in) {
        // The \\A delimiter matches only at the start of input, so the first token is the whole
        // stream; an empty stream has no token and yields the empty string. Bytes are decoded with
        // the platform default charset.
        Scanner s = new Scanner(in).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Socket factory that creates its sockets from a given SSL context.
     */
    public class TrustingSocketFactory extends SSLSocketFactory {

        /**
         * Field initializers run after the super constructor returns, so this fresh context exists
         * in both constructors; the SSLContext constructor then overwrites it with the given one.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        /**
         * @param truststore
         * @throws NoSuchAlgorithmException
         * @throws KeyManagementException
         * @throws KeyStoreException
         * @throws UnrecoverableKeyException
         */
        public TrustingSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Trust managers come from the given keystore via the platform default algorithm; the
            // context gets no key managers, so no client certificate is presented.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(truststore);

            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        /**
         * Constructor for trusting socket factory.
         * @param context  The customized SSL context to use, supplied by
         *                 createTrustingClient().
         * @throws NoSuchAlgorithmException
         * @throws KeyManagementException
         * @throws KeyStoreException
         * @throws UnrecoverableKeyException
         */
        public TrustingSocketFactory(SSLContext context) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
            // The parent is built with no keystores; its own context is bypassed because both
            // createSocket overrides go through sslContext.
            super(null, null, null);
            sslContext = context;
        }

        /* (non-Javadoc)
         * @see org.apache.http.conn.ssl.SSLSocketFactory#createSocket(java.net.Socket, java.lang.String, int, boolean)
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Layers TLS over an already connected socket; autoClose decides whether closing the
            // TLS socket also closes the underlying one.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        /* (non-Javadoc)
         * @see org.apache.http.conn.ssl.SSLSocketFactory#createSocket()
         */
        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket that HttpClient connects afterwards.
            return sslContext.getSocketFactory().createSocket();
        }
    }

}
