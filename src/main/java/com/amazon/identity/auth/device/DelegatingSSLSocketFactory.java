package com.amazon.identity.auth.device;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

/**
 * A Facade that delegates all of its decisions to another
 * {@link SSLSocketFactory}, and passes every socket it creates to
 * {@link SocketHelper#configureSocket} for additional configuration.
 *
 */
class DelegatingSSLSocketFactory extends SSLSocketFactory
{
    private static final String TAG = "com.amazon.identity.auth.device.eo";

    /**
     * createSocket() with no arguments is not overridden, so it keeps SocketFactory's behaviour of
     * throwing SocketException. A null delegate fails only on first use, with
     * NullPointerException.
     */
    private final SSLSocketFactory delegate;

    DelegatingSSLSocketFactory(final SSLSocketFactory delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Delegates to {@link SSLSocketFactory#createSocket(Socket, String, int, boolean)}, but will
     * also call {@link SocketHelper#configureSocket} to apply any
     * necessary configuration after the socket is created.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        // This wraps an already connected socket. When autoClose is true, closing the returned
        // socket also closes the one passed in.
        final Socket s = delegate.createSocket(socket, host, port, autoClose);
        // Every overload keeps the same order: create through the delegate, then configure before
        // returning, so callers never receive an unconfigured socket. A new overload must follow
        // this order too.
        SocketHelper.configureSocket(s);
        return s;
    }

    /**
     * Cipher suite lists come straight from the delegate and are not filtered here.
     */
    @Override
    public String[] getDefaultCipherSuites()
    {
        return delegate.getDefaultCipherSuites();
    }

    /**
     * This returns whatever the delegate supports, without filtering.
     */
    @Override
    public String[] getSupportedCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Delegates to {@link SSLSocketFactory#createSocket(String, int)}, but will
     * also call {@link SocketHelper#configureSocket}
     * to apply any necessary configuration after the socket is
     * created.
     */
    @Override
    public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException
    {
        final Socket s = delegate.createSocket(host, port);
        SocketHelper.configureSocket(s);
        return s;
    }

    /**
     * Delegates to {@link SSLSocketFactory#createSocket(InetAddress, int)}, but
     * will also call
     * {@link SocketHelper#configureSocket} to apply
     * any necessary configuration after the socket is created.
     */
    @Override
    public Socket createSocket(final InetAddress address, final int port) throws IOException
    {
        final Socket s = delegate.createSocket(address, port);
        SocketHelper.configureSocket(s);
        return s;
    }

    /**
     * Delegates to
     * {@link SSLSocketFactory#createSocket(String, int, InetAddress, int)},
     * but will also call
     * {@link SocketHelper#configureSocket} to apply
     * any necessary configuration after the socket is created.
     */
    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localAddress, final int localPort)
            throws IOException, UnknownHostException
    {
        final Socket s = delegate.createSocket(host, port, localAddress, localPort);
        SocketHelper.configureSocket(s);
        return s;
    }

    /**
     * Delegates to
     * {@link SSLSocketFactory#createSocket(InetAddress, int, InetAddress, int)}
     * , but will also call
     * {@link SocketHelper#configureSocket} to apply
     * any necessary configuration after the socket is created.
     */
    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress,
                               final int localPort) throws IOException
    {
        final Socket s = delegate.createSocket(address, port, localAddress, localPort);
        SocketHelper.configureSocket(s);
        return s;
    }
}
