/*
 * A ByteArrayOutputStream whose only addition is a constructor that passes the starting buffer
 * size on to its superclass.
 */
package app.buffer;

import java.io.ByteArrayOutputStream;

/**
 * Keeps what is written to it; toString() gives those bytes as text.
 */
public class ByteCapture extends ByteArrayOutputStream {

    public ByteCapture(int initialCapacity) {
        super(initialCapacity);
    }
}
