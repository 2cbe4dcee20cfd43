/*
 * Supplies BufferPool with heap-backed ShortBuffers of the requested capacity through createNew.
 */
package com.dorlatec.iitgo.rdesktop;

import java.nio.ShortBuffer;

final class ShortBufferPool extends BufferPool<ShortBuffer> {
   @Override
   protected ShortBuffer createNew(final int size) {
      return ShortBuffer.allocate(size);
   }
}
