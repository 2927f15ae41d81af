/*
 * Stores numbered byte records as files named "<record>.rec" in a folder "store<id>" under the
 * app's files directory. Instance methods work on one opened store. The static readRecord and
 * writeRecord open a store, perform a single access and then close it. The static current field
 * holds the store opened last, until close clears it.
 */
package ralrarex.android.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.StreamUtil;

/**
 * Numbered records kept as files in the app's private storage, one folder a store. Store 0 holds
 * record 0 (system data), 1 and 2 (save slots) and 3 and 4 (interrupt slots).
 */
public final class SaveStore {
    private static SaveStore current;
    private final File dir;

    private SaveStore(int id) {
        dir = new File(IApplication.getInstance().getFilesDir(), "store" + id);
        // The folder is created on first open, so reads and writes need no setup.
        dir.mkdirs();
    }

    public static SaveStore open(int id) {
        current = new SaveStore(id);
        return current;
    }

    public static void close() {
        current = null;
    }

    private File file(int record) {
        return new File(dir, record + ".rec");
    }

    /** One more than the highest record written. */
    public int count() {
        int n = 0;
        // Each file name in the folder must be a number followed by .rec; for example, files 0.rec
        // and 3.rec give 4, and an empty folder gives 0.
        for (String name : dir.list()) {
            n = Math.max(n, Integer.parseInt(name.replace(".rec", "")) + 1);
        }
        return n;
    }

    public int sizeOf(int record) {
        // File.length is 0 for a record never written.
        return (int) file(record).length();
    }

    public byte[] read(int record) throws StoreException {
        try {
            FileInputStream in = new FileInputStream(file(record));
            try {
                return StreamUtil.readAll(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // The IOException becomes a StoreException whose message, also kept for
            // StoreException.lastInfo, names the operation and record.
            throw new StoreException("read " + record);
        }
    }

    public void write(int record, byte[] data) throws StoreException {
        try {
            FileOutputStream out = new FileOutputStream(file(record));
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new StoreException("write " + record);
        }
    }

    public static byte[] readRecord(int store, int record) throws StoreException {
        try {
            return open(store).read(record);
        } finally {
            // The finally block clears the current store whether the read succeeds or throws.
            close();
        }
    }

    public static void writeRecord(int store, int record, byte[] data) throws StoreException {
        try {
            open(store).write(record, data);
        } finally {
            close();
        }
    }

    /** Puts a save received from elsewhere into save slot 1 (record 1). */
    public static void restore(byte[] data) throws StoreException {
        writeRecord(0, 1, data);
    }
}
