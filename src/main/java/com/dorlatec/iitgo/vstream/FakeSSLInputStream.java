/*
 * Reads the record format written by FakeSSLOutputStream: a 5-byte header (type, 2-byte version,
 * 2-byte length), one padding-count byte, random padding, then payload. recv_padded keeps its
 * position in _recv_header, _bytes_to_receive and _padding_to_receive, so one record may be
 * consumed over many reads. Typed reads such as readInt first call read(null, 0, n) to charge n
 * bytes against the current record, then take those bytes straight from the underlying
 * DataInputStream, so they must not straddle a record boundary.
 */
package com.dorlatec.iitgo.vstream;

import android.util.Log;

import com.dorlatec.iitgo.rdesktop.Config;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Random;

public class FakeSSLInputStream extends InputStream {
    private static Random random = new Random() {
        private static final int MODULO = 10000;

        @Override
        public int nextInt() {
            int next = super.nextInt();
            if (next < 0) {
                next = -next;
            }

            return next%MODULO;
        }
    };

    private Socket _sock;
    private DataInputStream _ch;
    private byte[] _padding;
    private boolean _recv_header = false;
    private int _bytes_to_receive = -1;
    private int _padding_to_receive = 0;

    public FakeSSLInputStream(Socket sock, InputStream is) {
        _sock = sock;
        _ch = new DataInputStream(is);
        _padding = new byte[8];
    }

    @Override
    public void close() throws IOException {
        _ch.close();
    }

    /**
     * Charges one byte to the current record before reading it directly; the other typed reads
     * below follow the same pattern.
     */
    public int readUnsignedByte() throws IOException {
        read(null, 0, 1);
        return _ch.readUnsignedByte();
    }

    public byte readByte() throws IOException {
        read(null, 0, 1);
        return _ch.readByte();
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int len = recv_padded(b, 0, 1);
        if (len < 0) {
            return -1;
        }
        return b[0] & 0xff;
    }

    public short readShort() throws IOException {
        read(null, 0, 2);
        return _ch.readShort();
    }

    public int readUnsignedShort() throws IOException {
        read(null, 0, 2);
        return _ch.readUnsignedShort();
    }

    public int readInt() throws IOException {
        read(null, 0, 4);
        return _ch.readInt();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // When recv_padded returns 0, for example while padding is only partly read, this retries
        // 99 times 50 ms apart (about 5 s) and then returns -1.
        int timeout = 100;
        final long mdelay = 50;

        // retry while no data is available, up to the timeout count
        for ( ; ; ) {
            int bread = -1;
            try {
                int received = recv_padded(b, off, len);
                if (received != 0) {
                    bread = received;
                } else if (--timeout > 0) {
                    Thread.sleep(mdelay);
                    continue;
                }
            }
            catch (InterruptedException e) { }

            return bread;
        }
    }

    @Override
    public int available() throws IOException {
        // A closed or never-connected socket is reported as an IOException after closing this
        // stream, rather than as 0 available bytes.
        if (_sock != null && (!_sock.isConnected() ||
                _sock.isClosed())) {
            // socket already closed...
            close();
            throw new IOException("socket closed");
        }

        if (_ch != null) {
            return _ch.available();
        }

        return 0;
    }

    private int recv_padded(byte[] b, int off, int len) throws IOException {
        // Starts a new record. Type and version are read but not checked, and length counts the
        // count byte, the random padding and the payload, so one is taken off for the count byte
        // just read. For length 16 and count 6, 15 bytes remain, of which 5 are padding and 10
        // payload. A count below 1 or above 9 is rejected.
        if (!_recv_header) {
            int type = _ch.readUnsignedByte();
            int version = _ch.readUnsignedShort();
            int length = _ch.readUnsignedShort();
            _recv_header = true;
            _bytes_to_receive = length - 1;
            _padding_to_receive = _ch.readUnsignedByte() - 1;
            if (_padding_to_receive < 0 || _padding_to_receive > _padding.length) {
                Log.d(Config.TAG, "Error in fake SSL!!");
                throw new IOException("Error in fake SSL!!");

            }
        }
        // Padding is discarded and may arrive over several calls; until all of it is read, the
        // method returns 0.
        if (_padding_to_receive > 0) {
            int read = _ch.read(_padding, 0, _padding_to_receive);
            if (read <= 0) {
                Log.d(Config.TAG, "*** read(padding) returned "+read);
                return read;
            }
            _padding_to_receive-=read;
            _bytes_to_receive-=read;
        }
        if (_padding_to_receive == 0) {
            int read = 0, actual, to_read;
            while (len > 0) {
                to_read = Math.min(len, _bytes_to_receive);
                // With b == null the caller asked to charge more bytes than the record still
                // holds, which throws; with a buffer, the read simply stops at the end of the
                // record.
                if (to_read == 0) {
                    if (b == null) {
                        throw new IOException("Buffer underflow!");
                    }
                    break;
                }
                if (b != null) {
                    actual = _ch.read(b, off + read, to_read);
                    if (actual <= 0) {
                        Log.d(Config.TAG, "*** read(data) returned "+actual);
                        if (_bytes_to_receive == 0) {
                            _recv_header = false;
                            _bytes_to_receive = -1;
                        }
                        return read==0 ? actual : read;
                    }
                }
                else {
                    actual = to_read;
                }
                read+=actual;
                _bytes_to_receive-=actual;
                len-=actual;
            }
            // Once the payload is used up, the next call parses a fresh header.
            if (_bytes_to_receive == 0) {
                _recv_header = false;
                _bytes_to_receive = -1;
            }
            return read;
        }
        Log.d(Config.TAG, "*** end of read_padded. return -1");
        return 0;
    }
}
