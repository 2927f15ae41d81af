package ralrarex.android.util;

import java.io.ByteArrayInputStream;

/** Sequential reads over a data file's bytes (read with StreamUtil). */
public class DataReader extends ByteArrayInputStream {
    public DataReader(byte[] data) {
        super(data);
    }

    @Override
    public void close() {
    }
}
