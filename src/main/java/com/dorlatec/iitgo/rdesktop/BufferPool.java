/*
 * Recycles NIO buffers: get reuses a queued buffer whose capacity covers the request or asks the
 * subclass to create one, and put clears a buffer and queues it for reuse.
 */
package com.dorlatec.iitgo.rdesktop;

import java.nio.Buffer;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

abstract class BufferPool<T extends Buffer> {

    private final Queue<T> queue = new LinkedBlockingQueue<>();
    private final AtomicInteger count = new AtomicInteger(0);

    public final T get(final int size) {
        int tries = count.get();
        T buffer;
        while( (buffer = queue.poll()) != null ) {
            if(buffer.capacity() >= size) {
                count.getAndDecrement();
                return buffer;
            } else {
                queue.offer(buffer);
            }

            // The budget read from count at entry bounds the scan, so undersized buffers that were
            // re-queued are not polled endlessly.
            if(tries-- <= 0)
                break;
        }

        return createNew(size);
    }

    public final void put(final T buffer) {
        buffer.clear();

        queue.offer(buffer);

        count.getAndIncrement();
    }

    protected abstract T createNew(final int size);
}
