/*
 * Prepares, once per process, an Apache HttpClient SSL socket factory. The factory takes its
 * sockets from a TLS SSLContext initialised with the platform's default key and trust managers,
 * and checks host names with the browser-compatible verifier. registerHttpsScheme installs the
 * factory for https on port 443 in a client's scheme registry. It then returns a new
 * DefaultHttpClient built on the same connection manager and parameters. getInstance is
 * synchronized, so concurrent first calls share one instance.
 */
package com.dorritec.polnav.mobile.manager;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public class SslHttpClientHelper {
    private static SslHttpClientHelper instance = null;

    private SSLSocketFactory socketFactory = null;

    private SslHttpClientHelper() {
        initSsl();
    }

    public static synchronized SslHttpClientHelper getInstance() {
        if (instance == null) {
            instance = new SslHttpClientHelper();
        }
        return instance;
    }

    /**
     * Any failure is printed and leaves socketFactory null. The constructor does not throw, so
     * getInstance still returns an instance.
     */
    private void initSsl() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // default trust managers validate the server certificate chain
            context.init(null, null, null);
            socketFactory = new ContextSocketFactory(context);
            socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registering the scheme changes the connection manager of the client passed in, and the
     * returned client shares that manager. If any step throws, the exception is dropped and the
     * original client object is returned.
     */
    public HttpClient registerHttpsScheme(HttpClient client) {
        try {
            ClientConnectionManager manager = client.getConnectionManager();
            manager.getSchemeRegistry().register(new Scheme("https", socketFactory, 443));
            client = new DefaultHttpClient(manager, client.getParams());
        } catch (Exception e) {
        }
        return client;
    }

    private class ContextSocketFactory extends SSLSocketFactory {
        private SSLContext sslContext = null;

        public ContextSocketFactory(SSLContext sslContext) throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            // The base class gets no trust store; the sockets this class hands out come from
            // sslContext instead.
            super((KeyStore) null);
            SSLContext.getInstance("TLS");
            this.sslContext = sslContext;
        }

        public ContextSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);
            sslContext = SSLContext.getInstance("TLS");
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an already connected socket, then checks the host name against the
            // peer certificate. A mismatch makes verify throw IOException, so the socket is not
            // returned.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected TLS socket from the context's factory. This method does not
            // check the host name.
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
