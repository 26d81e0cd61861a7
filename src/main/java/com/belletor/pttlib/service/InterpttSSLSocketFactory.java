/*
 * Creates TLS sockets from its own SSLContext, built from a client key store and a trust store.
 * The constructor passes the same stores to the superclass and then builds sslContext separately.
 * Both createSocket overrides take their sockets from sslContext's factory.
 */
package com.belletor.pttlib.service;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSL factory that loads client certificates into its key managers.
 */
@SuppressWarnings("deprecation")
public class InterpttSSLSocketFactory extends SSLSocketFactory {

    private SSLContext sslContext;

    public InterpttSSLSocketFactory(KeyStore clientCertificates, KeyStore trustedCertificates)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
            UnrecoverableKeyException {
        super(clientCertificates, null, trustedCertificates);

        sslContext = SSLContext.getInstance("TLS");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null trustedCertificates makes the default TrustManagerFactory fall back to the
        // platform's default trust store.
        tmf.init(trustedCertificates);

        // km stays null when there are no client certificates, and SSLContext.init then uses no
        // client key material.
        KeyManager[] km = null;
        if (clientCertificates != null) {
            Log.i("pttlib", "Loaded " + clientCertificates.size() + " client certificate(s).");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The null password means the keys must be readable without one; otherwise init throws
            // UnrecoverableKeyException, which the constructor declares.
            kmf.init(clientCertificates, null);
            km = kmf.getKeyManagers();
        }

        sslContext.init(km, tmf.getTrustManagers(), new SecureRandom());
    }


    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        // This wraps an already connected socket in TLS, and autoClose closes the underlying
        // socket when the TLS socket is closed.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
