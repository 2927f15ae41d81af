package ralrarex.android.io;

import java.io.ByteArrayOutputStream;

/** A byte buffer that hands out any part of what was written. */
public class ByteBuilder extends ByteArrayOutputStream {
    public byte[] toBytes(int begin, int length) {
        byte[] part = new byte[length];
        // Copies straight from the stream's internal buffer, with no copy of everything written
        // first.
        System.arraycopy(buf, begin, part, 0, length);
        return part;
    }
}
