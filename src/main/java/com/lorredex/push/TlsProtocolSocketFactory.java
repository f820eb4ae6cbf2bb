/*
 * Supplies SSL sockets from a TLS context that uses the platform's default key managers, trust
 * managers and random source, and limits each socket it hands out to TLSv1.1 and TLSv1.2. Every
 * createSocket overload asks that context's factory for the socket and passes it through
 * enableTlsProtocols before returning it. The cipher-suite queries pass straight through
 * unchanged.
 */
package com.lorredex.push;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class TlsProtocolSocketFactory extends SSLSocketFactory {

    /**
     * Set once in the constructor; every socket and cipher-suite list comes from it.
     */
    private SSLSocketFactory delegate;

    public TlsProtocolSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null arguments make the context use the installed default key managers, trust managers
        // and SecureRandom.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public final Socket createSocket() throws IOException {
        return enableTlsProtocols(delegate.createSocket());
    }

    @Override
    public final Socket createSocket(Socket socket, String host, int port,
                                     boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; with autoClose true, closing the returned
        // socket also closes the given one.
        return enableTlsProtocols(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException,
            UnknownHostException {
        return enableTlsProtocols(delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(String host, int port,
                                     InetAddress localHost, int localPort) throws IOException,
            UnknownHostException {
        return enableTlsProtocols(delegate.createSocket(host, port, localHost,
                localPort));
    }

    @Override
    public final Socket createSocket(InetAddress host, int port)
            throws IOException {
        return enableTlsProtocols(delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(InetAddress address, int port,
                                     InetAddress localAddress, int localPort) throws IOException {
        return enableTlsProtocols(delegate.createSocket(address, port,
                localAddress, localPort));
    }

    /**
     * Any SSLSocket, connected or not, gets exactly the two listed protocols enabled, replacing
     * the delegate's default list; anything else, including null, is returned unchanged.
     */
    private static Socket enableTlsProtocols(Socket socket) {
        if (socket != null && (socket instanceof SSLSocket)) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }
}
