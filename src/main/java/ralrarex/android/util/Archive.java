package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** A ZIP archive held in memory: its entries by name. */
public class Archive {
    /**
     * A later entry with the same name replaces an earlier one.
     */
    private HashMap<String, byte[]> entries = new HashMap<String, byte[]>();

    public Archive(byte[] zip) throws IOException {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        try {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                // Only file entries are kept.
                if (!e.isDirectory()) {
                    // readAll stops at the end of the current entry, because ZipInputStream reads
                    // only that entry.
                    entries.put(e.getName(), StreamUtil.readAll(in));
                }
            }
        } finally {
            in.close();
        }
    }

    /** The bytes of the entry, or null when the archive has none of that name. */
    public byte[] read(String name) {
        return entries.get(name);
    }

    /**
     * Unlike read, a missing entry throws here instead of returning null.
     */
    public InputStream open(String name) throws IOException {
        byte[] data = read(name);
        if (data == null) {
            throw new IOException("no entry " + name);
        }
        return new ByteArrayInputStream(data);
    }

    public void close() {
        // Afterwards every read returns null.
        entries.clear();
    }
}
