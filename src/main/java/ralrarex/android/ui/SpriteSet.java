package ralrarex.android.ui;

import android.graphics.Rect;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.util.Archive;
import ralrarex.android.util.StringUtil;

/**
 * A sprite sheet: a ZIP of images "0.png", "1.png", ... and "sprite.txt", which describes the
 * animations and the number of parts. In sprite.txt "anim" starts an animation, "cell" one of its
 * frames, and a line "image sx sy w h dx dy" adds a piece of that image to the frame, drawn with
 * its top left at (x + dx, y + dy); "parts n" gives the parts count; '#' starts a comment.
 */
public final class SpriteSet {
    public Image[] images = new Image[0];
    public Anim[] animations = new Anim[0];
    /**
     * The same array as animations; load sets both again.
     */
    public Anim[] frames = animations;
    public Part[] parts = new Part[0];

    /** One animation: its frames, each a list of image pieces. */
    public static final class Anim {
        /**
         * One entry per frame. Each piece is {image, sx, sy, w, h, dx, dy}.
         */
        private final Vector<int[][]> cells = new Vector<int[][]>();
        /** The sheet the animation belongs to. */
        public final SpriteSet sheet;

        Anim(SpriteSet sheet) {
            this.sheet = sheet;
        }

        /** The box the pieces of frame cell cover, relative to where it is drawn. */
        public Rect bounds(int cell) {
            // Starts empty, so a frame with no pieces gives (0, 0, 0, 0). A 16 by 24 piece at dx
            // -4, dy -8 gives (-4, -8, 12, 16).
            Rect r = new Rect();
            for (int[] p : cells.elementAt(cell)) {
                r.union(p[5], p[6], p[5] + p[3], p[6] + p[4]);
            }
            return r;
        }

        public int frameCount() {
            return cells.size();
        }

        /** Frame cell at (x, y), each piece from the image it names. */
        public void draw(Canvas g, float x, float y, Image[] images, int cell) {
            for (int[] p : cells.elementAt(cell)) {
                g.drawRegion(images[p[0]], x + p[5], y + p[6], p[1], p[2], p[3], p[4]);
            }
        }

        /** Frame cell at (x, y), every piece taken from img. */
        public void draw(Canvas g, float x, float y, Image img, int cell) {
            // p[0] is ignored here; every piece comes from img.
            for (int[] p : cells.elementAt(cell)) {
                g.drawRegion(img, x + p[5], y + p[6], p[1], p[2], p[3], p[4]);
            }
        }
    }

    /** A part of the sheet with its play mode. */
    public static final class Part {
        private int mode;
        private int frame;

        public void reset() {
            frame = 0;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }
    }

    public void load(byte[] zip) throws IOException {
        Archive ar = new Archive(zip);
        Vector<Image> imgs = new Vector<Image>();
        // Images are read from 0.png upwards until the first missing number, so a gap ends the
        // list.
        for (byte[] png; (png = ar.read(imgs.size() + ".png")) != null;) {
            // An image that does not decode throws UiException and stops the whole load.
            imgs.add(Image.create(png));
        }
        images = imgs.toArray(new Image[imgs.size()]);
        Vector<Anim> anims = new Vector<Anim>();
        Vector<int[]> pieces = null;
        String[] lines = StringUtil.readLines(ar, "sprite.txt");
        // Without sprite.txt there are no animations, and parts stays as it was.
        for (String line : lines == null ? new String[0] : lines) {
            // Text after '#' is dropped; with empty fields discarded, runs of spaces act as one.
            String[] f = StringUtil.split(line.replaceAll("#.*", "").trim(), " ", false);
            if (f.length == 0) {
                continue;
            }
            if (f[0].equals("anim")) {
                anims.add(new Anim(this));
            } else if (f[0].equals("cell")) {
                // A cell line must follow an anim line. The new frame starts with no pieces and a
                // fresh piece list.
                anims.lastElement().cells.add(new int[0][]);
                pieces = new Vector<int[]>();
            } else if (f[0].equals("parts")) {
                // A parts line replaces any earlier one with n new parts.
                parts = new Part[Integer.parseInt(f[1])];
                for (int i = 0; i < parts.length; i++) {
                    parts[i] = new Part();
                }
            } else {
                // Any other line is a piece and must follow a cell line. It needs at least seven
                // integers, and extra fields are ignored.
                int[] p = new int[7];
                for (int i = 0; i < 7; i++) {
                    p[i] = Integer.parseInt(f[i]);
                }
                pieces.add(p);
                Vector<int[][]> cells = anims.lastElement().cells;
                // The frame's array is rebuilt after each piece, so it always holds every piece
                // read so far.
                cells.set(cells.size() - 1, pieces.toArray(new int[pieces.size()][]));
            }
        }
        animations = anims.toArray(new Anim[anims.size()]);
        frames = animations;
        // Drops the archive bytes; the images are already decoded.
        ar.close();
    }

    public void dispose() {
        for (Image img : images) {
            img.dispose();
        }
        // Animations stay, but nothing is left to draw them with until load runs again.
        images = new Image[0];
    }
}
