/*
 * Encodes 16-bit PCM sample pairs to MP3 through native methods and returns the output in byte
 * buffers taken from a pool. The constructor passes channels, rates, bitrate and quality to native
 * init. Callers then call encode and finally flush, and give each returned buffer back through
 * returnBuffer so the pool can reuse it.
 */
package com.dorlatec.iitgo.rdesktop;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

final class Mp3Encoder {

    private final ByteBufferPool byteBufferPool = new ByteBufferPool();

    public Mp3Encoder(int outChannels, int inSampleRate, int outSampleRate, int outBitrate,
                      int quality) {
        init(outChannels, inSampleRate, outSampleRate, outBitrate, quality);
    }

    /**
     * Native code reads the backing arrays directly from each buffer's current position, so both
     * buffers must be array-backed and right must hold at least left.remaining() samples. A result
     * of zero or less becomes an IOException.
     */
    public ByteBuffer encode(ShortBuffer left, ShortBuffer right) throws IOException {
        int remaining = left.remaining();
        ByteBuffer buffer = byteBufferPool.get(getMp3BufferSize(remaining));
        int n = encode(left.array(), left.arrayOffset() + left.position(),
                right.array(), right.arrayOffset() + right.position(),
                remaining, buffer.array());
        if(n > 0) {
            ((Buffer) buffer).limit(n);
        } else {
            throw new IOException("Error #"+n);
        }
        return buffer;
    }

    public ByteBuffer flush() throws IOException{
        final ByteBuffer buffer = byteBufferPool.get(7200);
        int n = flush(buffer.array());
        if(n >= 0) {
            ((Buffer) buffer).limit(n);
        }else{
            throw new IOException("Error #"+n);
        }
        return buffer;
    }

    public void returnBuffer(ByteBuffer buffer) {
        if(buffer != null) {
            byteBufferPool.put(buffer);
        }
    }

    // Worst-case size of the MP3 output for the given number of samples
    private static int getMp3BufferSize(int numSamples) {
        // For 1152 samples this gives 7200 + 1152 * 2 * 1.25 = 10080 bytes.
        return (int) (7200 + (numSamples * 2 * 1.25));
    }

    public native void close();

    private native void init(int numChannels, int inSampleRate, int outSampleRate, int outBitrate,
                             int quality);

    private native int encode(short[] leftSamples, int leftOffset, short[] rightSamples, int rightOffset,
                              int numSamples, byte[] mp3Buff);

    private native int flush(byte[] mp3Buff);
}
