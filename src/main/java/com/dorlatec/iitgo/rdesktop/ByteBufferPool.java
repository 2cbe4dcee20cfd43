/*
 * Supplies the pool with heap byte buffers of exactly the requested capacity.
 */
package com.dorlatec.iitgo.rdesktop;

import java.nio.ByteBuffer;

final class ByteBufferPool extends BufferPool<ByteBuffer> {

    @Override
    protected ByteBuffer createNew(int size) {
        return ByteBuffer.allocate(size);
    }
}
