/*
 * Holds five typed value arrays and turns them to and from a flat big-endian form through
 * StreamUtil. Each group is written as its count followed by its values, in the order ints, flags,
 * longs, strings, blobs, and load reads them back in that same order.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.io.ByteBuilder;

/**
 * A record of ints, flags, longs, strings and byte blobs, each group starting from the defaults it
 * was made with. load fills the arrays in place, so other references to them stay valid.
 */
public class DataRecord {
    public int[] ints;
    public boolean[] flags;
    public long[] longs;
    public String[] strings;
    public byte[][] blobs;

    /**
     * Each array, and every blob inside it, is cloned, so later changes to the arrays passed in do
     * not reach this record.
     */
    public DataRecord(int[] ints, boolean[] flags, long[] longs, String[] strings, byte[][] blobs) {
        this.ints = ints.clone();
        this.flags = flags.clone();
        this.longs = longs.clone();
        this.strings = strings.clone();
        this.blobs = new byte[blobs.length][];
        for (int i = 0; i < blobs.length; i++) {
            this.blobs[i] = blobs[i].clone();
        }
    }

    /** Reads what toBytes wrote; values past the lengths this record has are skipped. */
    public void load(byte[] data) throws IOException {
        InputStream in = new ByteArrayInputStream(data);
        // Every stored value is read even past this record's length, so the stream stays aligned
        // for the next group. Slots the data does not reach keep their defaults.
        for (int i = 0, n = StreamUtil.readInt(in); i < n; i++) {
            int v = StreamUtil.readInt(in);
            if (i < ints.length) {
                ints[i] = v;
            }
        }
        for (int i = 0, n = StreamUtil.readInt(in); i < n; i++) {
            boolean v = StreamUtil.readBoolean(in);
            if (i < flags.length) {
                flags[i] = v;
            }
        }
        for (int i = 0, n = StreamUtil.readInt(in); i < n; i++) {
            // A long is two ints, high half first. The low half is masked so its sign does not
            // fill the upper 32 bits: high 1 and low -1 give 0x1FFFFFFFF.
            long v = ((long) StreamUtil.readInt(in) << 32) | (StreamUtil.readInt(in) & 0xffffffffL);
            if (i < longs.length) {
                longs[i] = v;
            }
        }
        for (int i = 0, n = StreamUtil.readInt(in); i < n; i++) {
            String v = StreamUtil.readString(in);
            if (i < strings.length) {
                strings[i] = v;
            }
        }
        for (int i = 0, n = StreamUtil.readInt(in); i < n; i++) {
            byte[] v = StreamUtil.readBytes(in);
            if (i < blobs.length) {
                blobs[i] = v;
            }
        }
    }

    public byte[] toBytes() throws IOException {
        ByteBuilder out = new ByteBuilder();
        StreamUtil.writeInt(out, ints.length);
        for (int v : ints) {
            StreamUtil.writeInt(out, v);
        }
        StreamUtil.writeInt(out, flags.length);
        for (boolean v : flags) {
            StreamUtil.writeBoolean(out, v);
        }
        StreamUtil.writeInt(out, longs.length);
        for (long v : longs) {
            StreamUtil.writeInt(out, (int) (v >> 32));
            StreamUtil.writeInt(out, (int) v);
        }
        StreamUtil.writeInt(out, strings.length);
        for (String v : strings) {
            StreamUtil.writeString(out, v);
        }
        StreamUtil.writeInt(out, blobs.length);
        for (byte[] v : blobs) {
            // Blobs carry their length so readBytes in load can size them; a null blob is written
            // as empty and reads back as a zero-length array.
            StreamUtil.writeBytes(out, v, true);
        }
        return out.toByteArray();
    }
}
