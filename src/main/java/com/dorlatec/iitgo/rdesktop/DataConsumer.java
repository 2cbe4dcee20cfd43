/*
 * Callback that consumes one java.nio Buffer and may throw IOException.
 */
package com.dorlatec.iitgo.rdesktop;

import java.io.IOException;
import java.nio.Buffer;

@FunctionalInterface
interface DataConsumer<T extends Buffer> {
    void accept(T e) throws IOException;
}
