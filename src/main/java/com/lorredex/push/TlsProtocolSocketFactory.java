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

/**
 * Wraps the platform TLS factory so every socket it hands out has TLSv1.1 and TLSv1.2 enabled;
 * cipher suites pass through unchanged.
 */
final class TlsProtocolSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    public TlsProtocolSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make the context use the platform
        // defaults.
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
        // Unconnected sockets get the protocol list too, so it is in place before connect.
        return enableTlsProtocols(delegate.createSocket());
    }

    @Override
    public final Socket createSocket(Socket socket, String str, int i,
                                     boolean z) throws IOException {
        return enableTlsProtocols(delegate.createSocket(socket, str, i, z));
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException,
            UnknownHostException {
        return enableTlsProtocols(delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(String str, int i,
                                     InetAddress inetAddress, int i2) throws IOException,
            UnknownHostException {
        return enableTlsProtocols(delegate.createSocket(str, i, inetAddress,
                i2));
    }

    @Override
    public final Socket createSocket(InetAddress inetAddress, int i)
            throws IOException {
        return enableTlsProtocols(delegate.createSocket(inetAddress, i));
    }

    @Override
    public final Socket createSocket(InetAddress inetAddress, int i,
                                     InetAddress inetAddress2, int i2) throws IOException {
        return enableTlsProtocols(delegate.createSocket(inetAddress, i,
                inetAddress2, i2));
    }

    /**
     * Only SSLSocket instances are changed; null or plain sockets come back as is.
     * setEnabledProtocols throws IllegalArgumentException if the platform lacks either version.
     */
    private static Socket enableTlsProtocols(Socket socket) {
        if (socket != null && (socket instanceof SSLSocket)) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }
}
