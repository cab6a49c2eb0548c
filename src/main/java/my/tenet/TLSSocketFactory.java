/*
 * Wraps the socket factory of a "TLS" SSLContext and forwards the cipher-suite queries and every
 * createSocket overload to it. Each socket that comes back passes through enableTLS. enableTLS
 * narrows an SSL socket's enabled protocols to the names in PROTOCOLS that the socket supports.
 * Sockets that are not SSLSockets are returned untouched.
 */
package my.tenet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory of the default TLS context whose sockets have TLS 1.2 (and 1.3) enabled, which
 * older Android versions leave off.
 */
public class TLSSocketFactory extends SSLSocketFactory {
    /**
     * Only these names are ever enabled; older protocols such as TLSv1 stay off even where the
     * socket supports them.
     */
    private static final List<String> PROTOCOLS = Arrays.asList("TLSv1.2", "TLSv1.3");
    private final SSLSocketFactory mDelegate;

    public TLSSocketFactory() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        // The nulls select the platform's default key managers, trust managers and SecureRandom.
        context.init(null, null, null);
        mDelegate = context.getSocketFactory();
    }

    private Socket enableTLS(Socket socket) {
        if (socket instanceof SSLSocket) {
            List<String> enabled = new ArrayList<>();
            // Keeps the socket's supported order and drops anything not in PROTOCOLS. For example,
            // a socket supporting TLSv1, TLSv1.1 and TLSv1.2 ends up with only TLSv1.2 enabled. If
            // it supports neither name, the enabled list is empty.
            for (String protocol : ((SSLSocket) socket).getSupportedProtocols())
                if (PROTOCOLS.contains(protocol)) enabled.add(protocol);
            ((SSLSocket) socket).setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This overload layers TLS over the already-connected socket s; autoClose decides whether
        // closing the SSL socket also closes s.
        return enableTLS(mDelegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(mDelegate.createSocket(address, port, localAddress, localPort));
    }
}
