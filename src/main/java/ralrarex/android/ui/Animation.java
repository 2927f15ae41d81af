/*
 * Loads an animation from one pack entry that is itself an archive. The archive holds two text
 * members named by the constructor: the image list and the step list. load reads both, decodes
 * each listed image and parses each step into a pair of image index and duration. getDuration sums
 * the durations. dispose frees the images.
 */
package ralrarex.android.ui;

import java.io.IOException;

import ralrarex.android.data.DataPack;
import ralrarex.android.resource.ResourceOption;
import ralrarex.android.util.Archive;
import ralrarex.android.util.StringUtil;

/**
 * A timed picture sequence kept in an archive: its image list (one PNG entry name a line) and its
 * sequence (one "image milliseconds" a line).
 */
public final class Animation {
    private final String imageInfo;
    private final String sequenceInfo;
    private Image[] images = new Image[0];
    private int[][] sequence = new int[0][];

    public Animation(String imageInfo, String sequenceInfo) {
        this.imageInfo = imageInfo;
        this.sequenceInfo = sequenceInfo;
    }

    public void load(ResourceOption where) throws IOException {
        Archive ar = new Archive(DataPack.readEntry(where.pack, where.entry));
        String[] names = StringUtil.readLines(ar, imageInfo);
        String[] steps = StringUtil.readLines(ar, sequenceInfo);
        // If either text member is missing, loading fails and the fields keep their previous
        // contents.
        if (names == null || steps == null) {
            throw new IOException("animation " + imageInfo);
        }
        images = new Image[names.length];
        for (int i = 0; i < names.length; i++) {
            // Names are trimmed, so trailing spaces or carriage returns in a line still find the
            // entry.
            images[i] = Image.create(ar.read(names[i].trim()));
        }
        sequence = new int[steps.length][2];
        for (int i = 0; i < steps.length; i++) {
            // A step line such as "2 150" becomes {2, 150}: show image 2 for 150 ms.
            String[] f = StringUtil.split(steps[i].trim(), " ", false);
            sequence[i][0] = Integer.parseInt(f[0]);
            sequence[i][1] = Integer.parseInt(f[1]);
        }
        ar.close();
    }

    /** Milliseconds the whole sequence lasts. */
    public int getDuration() {
        // For example, the steps {0, 100} and {1, 250} give 350.
        int total = 0;
        for (int[] step : sequence) {
            total += step[1];
        }
        return total;
    }

    public void dispose() {
        for (Image img : images) {
            img.dispose();
        }
        // Emptying the array makes a second dispose do nothing.
        images = new Image[0];
    }
}
