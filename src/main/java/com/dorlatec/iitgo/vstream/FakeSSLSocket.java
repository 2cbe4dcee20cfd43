/*
 * Socket facade that passes options, connection state and close to a wrapped socket, while its
 * streams are framed by FakeSSLInputStream and FakeSSLOutputStream.
 */
package com.dorlatec.iitgo.vstream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class FakeSSLSocket extends Socket {
    private Socket _sock;

    FakeSSLSocket(Socket s) {
        _sock = s;
    }

    /**
     * Each call builds a new wrapper with its own record state, so callers should keep one input
     * stream; two readers would each lose track of record boundaries.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return new FakeSSLInputStream(_sock, _sock.getInputStream());
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return new FakeSSLOutputStream(_sock.getOutputStream());
    }

    @Override
    public int getSoLinger() throws SocketException {
        return _sock.getSoLinger();
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return _sock.getTcpNoDelay();
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return _sock.getSoTimeout();
    }

    /**
     * Closes the wrapped socket, then this never-connected base Socket.
     */
    @Override
    public synchronized void close() throws IOException {
        _sock.close();
        super.close();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        _sock.setSoTimeout(timeout);
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        _sock.setTcpNoDelay(on);
    }

    @Override
    public void setSendBufferSize(int size) throws SocketException {
        _sock.setSendBufferSize(size);
    }

    @Override
    public void setReceiveBufferSize(int size) throws SocketException {
        _sock.setReceiveBufferSize(size);
    }

    /**
     * Connection state comes from the wrapped socket, which FakeSSLInputStream.available also
     * checks.
     */
    @Override
    public boolean isConnected() {
        return _sock.isConnected();
    }

    @Override
    public boolean isClosed() {
        return _sock.isClosed();
    }
}
