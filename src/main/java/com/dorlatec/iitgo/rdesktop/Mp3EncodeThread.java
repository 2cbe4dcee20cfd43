/*
 * Runs the MP3 encoding stage of audio capture on its own thread. A recorder enqueues PCM
 * ShortBuffers, and this thread takes each one, encodes it, passes the MP3 bytes to a
 * DataConsumer, and returns both buffers to their pools. A running latency total measures how much
 * audio is queued. close() sets isOver and interrupts the thread, which then flushes the encoder,
 * sends the tail, and closes the encoder.
 */
package com.dorlatec.iitgo.rdesktop;

import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

final class Mp3EncodeThread extends Thread {
    private final Mp3Encoder mp3Encoder;
    private final DataConsumer<ByteBuffer> out;
    private final SoundRecorder recorder;
    /**
     * An unbounded queue. Its only limit is the latency check in enqueueBuffer.
     */
    private BlockingQueue<ShortBuffer> cacheBufferList = new LinkedBlockingQueue<ShortBuffer>();
    /**
     * Milliseconds of audio waiting in the queue. It is added on enqueue and subtracted on take
     * using the same integer formula, so each buffer's share cancels out exactly.
     */
    private AtomicLong latency = new AtomicLong(0);
    private final int sampleRate;
    /**
     * Volatile, so the worker sees the flag set by close() from another thread.
     */
    private volatile boolean isOver = false;

    /**
     * The thread starts at the end of the constructor, after the encoder and the final fields are
     * assigned.
     */
    public Mp3EncodeThread(int sampleRate, DataConsumer<ByteBuffer> out, SoundRecorder recorder) {
        this.sampleRate = sampleRate;
        this.out = out;
        this.recorder = recorder;
        mp3Encoder = new Mp3Encoder(2, sampleRate, 22050, 0, 4);
        start();
    }

    /**
     * A null buffer without isOver, such as after a stray interrupt, passes through encodeToMp3
     * and sendToHost as a no-op and the loop continues.
     */
    @Override
    public void run() {
        try {
            ShortBuffer buffer;

            while (true) {
                buffer = next();
                Log.d(Config.TAG, "Mp3EncodeThread: Data processing：" + (buffer == null ? "null" : buffer.remaining()) + " latency=" + latency.get() + "ms");
                // Checked after next() so that the interrupt from close() leads to one final flush
                // and exit.
                if (isOver) {
                    ByteBuffer finalBuffer = finishEncoding();
                    sendToHost(finalBuffer);
                    Log.d(Config.TAG, "Mp3EncodeThread: finished");

                    return;
                }
                ByteBuffer mp3Buffer = encodeToMp3(buffer);
                sendToHost(mp3Buffer);
            }
        } catch (Exception e) {
            Log.e(Config.TAG, "Mp3EncodeThread: exception", e);
        } finally {
            mp3Encoder.close();
        }
    }

    /**
     * Null buffers are ignored. Dropped buffers still go back to the recorder, so its pool does
     * not shrink.
     */
    public void enqueueBuffer(ShortBuffer buffer) {
        if (buffer == null) {
            return;
        }
        // Задержка в миллисекундах = количество отсчётов * 1000 / sampleRate.
        // Если задержка превысила 5 секунд, буфер отбрасывается.
        if (latency.get() > 5000) {
            recorder.returnBuffer(buffer);

            return;
        }
        // Example: 4410 samples at 44100 Hz adds 100 ms. Integer division truncates, so 100
        // samples at 44100 Hz counts as 2 ms.
        latency.getAndAdd(buffer.remaining() * 1000 / sampleRate);
        cacheBufferList.offer(buffer);
    }

    /**
     * The interrupt breaks a blocking take() so the worker sees isOver even when no audio is
     * arriving.
     */
    public void close() {
        isOver = true;
        interrupt();
    }

    /**
     * Returns null once closed or when interrupted. Otherwise it blocks until a buffer is queued.
     */
    private ShortBuffer next() {
        try {
            if (isOver) {
                return null;
            }
            ShortBuffer shortBuffer = cacheBufferList.take();
            // Subtracts the same truncated amount that enqueueBuffer added for this buffer.
            latency.getAndAdd(shortBuffer.remaining() * -1 * 1000 / sampleRate);

            return shortBuffer;
        } catch (InterruptedException e) {
            Log.i(Config.TAG, "next: Interrupted");
        }

        return null;
    }

    /**
     * The same buffer is passed for both arguments of encode.
     */
    private ByteBuffer encodeToMp3(ShortBuffer buffer) {
        if (buffer == null)
            return null;
        ByteBuffer mp3Buffer = null;
        try {
            mp3Buffer = mp3Encoder.encode(buffer, buffer);
        } catch (IOException e) {
            Log.e(Config.TAG, "Unable to write encode to MP3", e);
        } finally {
            // The PCM buffer goes back to the recorder even if encoding fails.
            recorder.returnBuffer(buffer);
        }

        return mp3Buffer;
    }

    private ByteBuffer finishEncoding() {
        try {
            return mp3Encoder.flush();
        } catch (IOException e) {
            Log.e(Config.TAG, "Unable to flush MP3 encoder", e);
        }

        return null;
    }

    /**
     * The MP3 buffer is returned to the encoder as soon as accept finishes, so out should not keep
     * it. Send failures are logged and not rethrown, so one failed send does not stop the thread.
     */
    private void sendToHost(ByteBuffer mp3Buffer) {
        if (mp3Buffer == null)
            return;
        try {
            printBuf("mp3Buffer", mp3Buffer);
            out.accept(mp3Buffer);
        } catch (IOException e) {
            Log.e(Config.TAG, "Unable to send MP3 data to host", e);
        } finally {
            mp3Encoder.returnBuffer(mp3Buffer);
        }
    }

    private static <T extends Buffer> void printBuf(String prefix, T buffer) {
    }
}
