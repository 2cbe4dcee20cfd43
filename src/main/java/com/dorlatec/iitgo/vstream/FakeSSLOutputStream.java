/*
 * Wraps outgoing bytes in TLS-style application-data records of at most 65527 payload bytes, each
 * padded with 1 to 8 bytes so that the record body length is a multiple of 8. The stream flushes
 * after every record.
 */
package com.dorlatec.iitgo.vstream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

public class FakeSSLOutputStream extends OutputStream {
    private static final int MAX_FAKE_SSL_BUF = 65527;
    private static final int SIZE_OF_AN_INT_IN_BYTES = 4;
    private static final int NUMBER_OF_BITS_IN_A_BYTE = 8;
    private static final short MASK_TO_BYTE = 0xff;

    private OutputStream _ch;
    private byte[] _header;

    private Random _generator;

    public FakeSSLOutputStream(OutputStream os) {
        _ch = os;
        // The 13 bytes are 5 record-header bytes, one padding-count byte and up to 7 random bytes;
        // the first three are fixed here and the rest are rewritten for each record.
        _header = new byte[13];
        _header[0] = 0x17; // application data
        _header[1] = 0x03; // version
        _header[2] = 0x01; // version (tls 1.0)
        _generator = new Random();
    }

    @Override
    public void close() throws IOException {
        _ch.close();
    }

    @Override
    public void flush() throws IOException {
        _ch.flush();
    }


    @Override
    public void write(byte[] b) throws IOException {
        send_padded(b, 0, b.length);
    }


    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        send_padded(b, off, len);
    }

    /**
     * Sends only the low-order byte of b, as a one-byte record.
     */
    @Override
    public void write(int b) throws IOException {
        byte[] xb = new byte[SIZE_OF_AN_INT_IN_BYTES];
        writeInt(xb, b);
        send_padded(xb, 0, 1);
    }

    private void send_padded(byte[] b, int off, int len) throws IOException {
        int offset = off, padding;
        // Long input is split into chunks. For example, 10 bytes give padding 6 and length 16, and
        // the record is 11 header bytes (5 header, the count byte, 5 random) followed by the 10
        // data bytes.
        while (len > 0) {
            int data = Math.min(MAX_FAKE_SSL_BUF, len);
            int mod = data % 8;
            padding = 8 - mod;
            if (padding == 0)
                padding = 8;
            int length = data+padding;
            _header[3] = (byte) ((length >> 8) &MASK_TO_BYTE);
            _header[4] = (byte) (length &MASK_TO_BYTE);
            _header[5] = (byte) (padding &MASK_TO_BYTE);
            for (int i = 0; i < padding - 1; ++i) {
                _header[6 + i] = (byte) _generator.nextInt();
            }
            _ch.write(_header, 0, padding + 5);
            _ch.write(b, offset, data);
            _ch.flush();
            len -= data;
            offset+=data;
        }
    }

    /**
     * Stores val little-endian in four bytes, of which write(int) sends only dest[0].
     */
    private static void writeInt(byte[] dest, int val) {
       dest[0] = (byte)(val & MASK_TO_BYTE);
       val >>= NUMBER_OF_BITS_IN_A_BYTE;
       dest[1] = (byte)(val & MASK_TO_BYTE);
       val >>= NUMBER_OF_BITS_IN_A_BYTE;
       dest[2] = (byte)(val & MASK_TO_BYTE);
       dest[3] = (byte)((val >> NUMBER_OF_BITS_IN_A_BYTE) & MASK_TO_BYTE);
    }

    /**
     * Rebuilds a little-endian int from four bytes, the inverse of writeInt.
     */
    private static int readInt(byte[] src) {
		int x, y;

		x = (((int) src[0] & MASK_TO_BYTE)) | 
			(((int) src[1] & MASK_TO_BYTE) << NUMBER_OF_BITS_IN_A_BYTE) |
			(((int) src[2] & MASK_TO_BYTE) << (NUMBER_OF_BITS_IN_A_BYTE << 1));

		y = ((int) src[3] & MASK_TO_BYTE) << (NUMBER_OF_BITS_IN_A_BYTE*3);
		x |= y;

		return x;
	}
}
