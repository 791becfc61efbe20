/*
 * An Apache SSLSocketFactory that makes TLS sockets from its own SSLContext. That context's trust
 * managers come from the same key store given to the superclass, and the host name is checked with
 * the superclass verifier when an existing socket is wrapped.
 */
package com.quararex.qp.api2;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class TrustAllSSLSocketFactory extends SSLSocketFactory {
	/**
	 * Set before the constructor body runs. getInstance can throw NoSuchAlgorithmException, which
	 * is why the constructor declares it.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public TrustAllSSLSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		// server certificates are checked against the given trust store,
		// or against the system one when it is null
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(truststore);
		sslContext.init(null, tmf.getTrustManagers(), null);
	}

	@Override
	public final Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		// Layers TLS over an already open socket, and autoClose decides whether closing the TLS
		// socket also closes the socket under it.
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
				.createSocket(socket, host, port, autoClose);
		// verify throws an IOException when the certificate does not match host, so a socket that
		// fails the check is never returned.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	@Override
	public final Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
