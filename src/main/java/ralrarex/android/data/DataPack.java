package ralrarex.android.data;

import java.io.IOException;

import ralrarex.android.io.ResourceLoader;

/**
 * A pack of numbered entries, read whole into memory when it is opened. The entries of every open
 * pack stay in cache[pack][entry] until closeAll.
 */
public final class DataPack {
    /**
     * Four packs, indices 0 to 3; any other index throws.
     */
    public static final byte[][][] cache = new byte[4][][];
    private final int pack;
    private int position;

    private DataPack(int pack) {
        this.pack = pack;
    }

    /** Forgets every pack read so far. */
    public static void init() {
        closeAll();
    }

    public static DataPack open(int pack) {
        if (cache[pack] == null) {
            java.util.Vector<byte[]> entries = new java.util.Vector<byte[]>();
            try {
                // Entries are read in order until the loader throws; the first failure is taken as
                // the end of the pack.
                while (true) {
                    entries.add(ResourceLoader.open(pack, entries.size()));
                }
            } catch (IOException end) {
            }
            cache[pack] = entries.toArray(new byte[entries.size()][]);
        }
        return new DataPack(pack);
    }

    public static void closeAll() {
        for (int i = 0; i < cache.length; i++) {
            cache[i] = null;
        }
    }

    /** Entry e of pack p, from the cache when the pack is open. */
    public static byte[] readEntry(int p, int e) throws IOException {
        // Past the cached entries, or when the pack is closed, the entry is read straight from the
        // loader.
        if (cache[p] != null && e < cache[p].length) {
            return cache[p][e];
        }
        return ResourceLoader.open(p, e);
    }

    public byte[] read(int entry) throws IOException {
        return readEntry(pack, entry);
    }

    /** The next entry in order, or null after the last. */
    public byte[] next() {
        // Needs the cache that open filled; after closeAll, cache[pack] is null.
        return position < cache[pack].length ? cache[pack][position++] : null;
    }
}
