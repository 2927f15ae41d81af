package ralrarex.android.io;

import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.StreamUtil;

/** The app's assets: a file by name, or entry e of pack p, which is the asset "data<p>/<e>.dat". */
public final class ResourceLoader {
    private ResourceLoader() {
    }

    public static byte[] open(String name) throws IOException {
        // The application instance must already exist.
        InputStream in = IApplication.getInstance().getAssets().open(name);
        try {
            return StreamUtil.readAll(in);
        } finally {
            in.close();
        }
    }

    public static byte[] open(int pack, int entry) throws IOException {
        // Pack 3, entry 12 reads the asset "data3/12.dat".
        return open("data" + pack + "/" + entry + ".dat");
    }
}
