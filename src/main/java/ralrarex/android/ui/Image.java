/*
 * Wraps an Android Bitmap, either decoded from PNG bytes or created blank in 32-bit ARGB, and
 * reports its size. After dispose recycles the bitmap, the Image can no longer be drawn.
 */
package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** A bitmap decoded from PNG bytes. */
public final class Image {
    final Bitmap bitmap;

    private Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static Image create(byte[] png) {
        // Null input and bytes that BitmapFactory cannot decode both end as a null bitmap, so both
        // raise the same UiException.
        Bitmap b = png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
        if (b == null) {
            throw new UiException("image");
        }
        return new Image(b);
    }

    /** A blank image to draw on. */
    public static Image create(int width, int height) {
        return new Image(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public void dispose() {
        bitmap.recycle();
    }
}
