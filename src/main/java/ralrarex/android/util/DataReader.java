package ralrarex.android.util;

import java.io.ByteArrayInputStream;

/** Sequential reads over a data file's bytes (read with StreamUtil). */
public class DataReader extends ByteArrayInputStream {
    public DataReader(byte[] data) {
        super(data);
    }

    /** The text up to the next line end, or null at the end. */
    public String readLine() {
        if (pos >= count) {
            return null;
        }
        int start = pos;
        // Only '\n' ends a line, so a '\r' stays in the text.
        while (pos < count && buf[pos] != '\n') {
            pos++;
        }
        String line = new String(buf, start, pos - start, java.nio.charset.StandardCharsets.UTF_8);
        if (pos < count) {
            // Steps past the '\n', so a final line end does not yield an extra empty line.
            pos++;
        }
        return line;
    }

    @Override
    public void close() {
    }
}
