// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/** TLS with one key and one set of trusted certificates; its sockets enable just the suites asked for. */
public class SSLContextAdapter {
    private KeyManager[] keyManagers;
    private TrustManager[] trustManagers;

    public static SSLContextAdapter getInstance() {
        return new SSLContextAdapter();
    }

    /** "resource:name" names a class-path resource, anything else a file or URL; .jks is JKS, else PKCS12. */
    public KeyStore loadKeyStore(String url, char[] password) throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance(url.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12");
        InputStream in;
        if (url.startsWith("resource:")) {
            in = SSLContextAdapter.class.getClassLoader().getResourceAsStream(url.substring(9));
            if (in == null)
                throw new FileNotFoundException(url);
        } else
            in = url.indexOf(':') > 1 ? new URL(url).openStream() : new FileInputStream(url);
        try (in) {
            ks.load(in, password);
        }
        return ks;
    }

    public void setKey(KeyStore ks, char[] password) throws GeneralSecurityException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        keyManagers = kmf.getKeyManagers();
    }

    public void setTrust(KeyStore ks) throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        trustManagers = tmf.getTrustManagers();
    }

    private SSLContext context() throws GeneralSecurityException {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(keyManagers, trustManagers, null);
        return ctx;
    }

    public SocketFactory getSocketFactory(final String[] suites) throws GeneralSecurityException {
        final SocketFactory f = context().getSocketFactory();
        return new SocketFactory() {
            private Socket enable(Socket s) {
                ((SSLSocket) s).setEnabledCipherSuites(suites);
                return s;
            }

            public Socket createSocket(String host, int port) throws IOException {
                return enable(f.createSocket(host, port));
            }

            public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
                return enable(f.createSocket(host, port, local, localPort));
            }

            public Socket createSocket(InetAddress host, int port) throws IOException {
                return enable(f.createSocket(host, port));
            }

            public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
                return enable(f.createSocket(host, port, local, localPort));
            }
        };
    }

    /** Server sockets that also ask the peer for its certificate. */
    public ServerSocketFactory getServerSocketFactory(final String[] suites) throws GeneralSecurityException {
        final ServerSocketFactory f = context().getServerSocketFactory();
        return new ServerSocketFactory() {
            private ServerSocket enable(ServerSocket s) {
                ((SSLServerSocket) s).setEnabledCipherSuites(suites);
                ((SSLServerSocket) s).setNeedClientAuth(true);
                return s;
            }

            public ServerSocket createServerSocket(int port) throws IOException {
                return enable(f.createServerSocket(port));
            }

            public ServerSocket createServerSocket(int port, int backlog) throws IOException {
                return enable(f.createServerSocket(port, backlog));
            }

            public ServerSocket createServerSocket(int port, int backlog, InetAddress addr) throws IOException {
                return enable(f.createServerSocket(port, backlog, addr));
            }
        };
    }
}
