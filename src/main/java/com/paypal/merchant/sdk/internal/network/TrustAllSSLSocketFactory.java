/*
 * Apache HttpClient SSLSocketFactory that builds its sockets from a JSSE SSLContext initialised
 * with SdkTrustManager as the sole trust manager, and uses browser-compatible hostname
 * verification.
 */
package com.paypal.merchant.sdk.internal.network;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustAllSSLSocketFactory extends SSLSocketFactory {  
    private    javax.net.ssl.SSLSocketFactory socketFactory;
	
	public TrustAllSSLSocketFactory(SSLContext context) throws KeyManagementException, 
	NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
		// The superclass gets a keystore of fixed type from KeyStore.getInstance. Any exception
		// from the context setup that follows is dropped, leaving socketFactory null, and both
		// createSocket methods then dereference it.
		super(KeyStore.getInstance("PPH"));
        try {
        	context.init(null, new TrustManager[]{new SdkTrustManager()}, null);
        	socketFactory = context.getSocketFactory();
			setHostnameVerifier(new BrowserCompatHostnameVerifier());
		} catch (Exception e) {};
	}

	@Override
	public Socket createSocket() throws IOException {
		return this.socketFactory.createSocket();
	}
	
	@Override
	public Socket createSocket( Socket s, String host, int port, boolean autoclose ) throws IOException {
		return socketFactory.createSocket(s, host, port, autoclose);
	}
}
