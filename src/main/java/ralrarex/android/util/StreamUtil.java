/*
 * Reads and writes big-endian primitives over plain streams. Every read is built on readByte,
 * which turns end of stream into EOFException, and every int write is built on writeShort and
 * single-byte writes. Strings are UTF-8 bytes after an int length, so readString reverses
 * writeString.
 */
package ralrarex.android.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Big-endian reads and writes of the values a save holds. Strings and byte arrays carry an int
 * length first; a null is written as empty.
 */
public final class StreamUtil {
    private StreamUtil() {
    }

    public static byte readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return (byte) b;
    }

    public static boolean readBoolean(InputStream in) throws IOException {
        return readByte(in) != 0;
    }

    public static short readShort(InputStream in) throws IOException {
        // Masking each byte with 0xff stops its sign from spreading; bytes 0x12 and 0x34 give
        // 0x1234.
        return (short) (((readByte(in) & 0xff) << 8) | (readByte(in) & 0xff));
    }

    public static int readInt(InputStream in) throws IOException {
        // Java evaluates the left readShort first, so the first two bytes become the high half.
        return ((readShort(in) & 0xffff) << 16) | (readShort(in) & 0xffff);
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        byte[] b = new byte[readInt(in)];
        for (int i = 0; i < b.length; i++) {
            b[i] = readByte(in);
        }
        return b;
    }

    public static String readString(InputStream in) throws IOException {
        return new String(readBytes(in), "UTF-8");
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Stops at end of stream, when read returns -1.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void writeByte(OutputStream out, int v) throws IOException {
        out.write(v);
    }

    public static void writeBoolean(OutputStream out, boolean v) throws IOException {
        out.write(v ? 1 : 0);
    }

    public static void writeShort(OutputStream out, int v) throws IOException {
        // OutputStream.write keeps only the low 8 bits, so no masking is needed; 0x1234 writes
        // 0x12 and then 0x34.
        out.write(v >> 8);
        out.write(v);
    }

    public static void writeInt(OutputStream out, int v) throws IOException {
        writeShort(out, v >> 16);
        writeShort(out, v);
    }

    /** With withLength the array is preceded by its length, so readBytes can read it back. */
    public static void writeBytes(OutputStream out, byte[] b, boolean withLength) throws IOException {
        // A null array is written as an empty one, so it reads back as a zero-length array, not
        // null.
        if (b == null) {
            b = new byte[0];
        }
        if (withLength) {
            writeInt(out, b.length);
        }
        out.write(b);
    }

    public static void writeString(OutputStream out, String s) throws IOException {
        writeBytes(out, s == null ? null : s.getBytes("UTF-8"), true);
    }
}
