package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Drawing on a bitmap in design units. The component drawing the scenes sets a base (its screen
 * position, size and scale); setOrigin and translate then place the drawing absolutely inside it,
 * and setScale scales it in percent. Text is placed by its top edge; anchor 2 centres it and 4
 * puts its right edge at x.
 */
public final class Canvas {
    private final android.graphics.Canvas c;
    private final Paint paint = new Paint();
    private final Font font = new Font(paint.paint);
    private int baseX;
    private int baseY;
    private int baseWidth;
    private int baseHeight;
    private int originX;
    private int originY;
    private int scale = 100;
    private int baseSave;
    private final Bitmap bitmap;

    public Canvas(Bitmap bitmap) {
        this.bitmap = bitmap;
        c = new android.graphics.Canvas(bitmap);
        baseWidth = bitmap.getWidth();
        baseHeight = bitmap.getHeight();
        // A saved state with identity matrix and no clip. resetClip returns to it to drop every
        // clip and matrix pushed since.
        baseSave = c.save();
        paint.paint.setAntiAlias(true);
    }

    public Canvas(Image image) {
        this(image.bitmap);
    }

    public static int rgb(int r, int g, int b) {
        // Each part is masked to 8 bits: rgb(255, 128, 0) is 0xff8000.
        return ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
    }

    public static int getColor(int r, int g, int b) {
        return rgb(r, g, b);
    }

    /** The screen rectangle and scale the drawing goes to; origin and clip start over. */
    public void setBase(int x, int y, int width, int height, int scale) {
        baseX = x;
        baseY = y;
        baseWidth = width;
        baseHeight = height;
        this.scale = scale;
        originX = 0;
        originY = 0;
        resetClip();
    }

    /** Back to the whole bitmap at scale 100. */
    public void resetBase() {
        setBase(0, 0, bitmap.getWidth(), bitmap.getHeight(), 100);
    }

    private void applyMatrix() {
        // A design point p lands at base + (origin + p) * scale / 100. With origin x 10, scale 150
        // and base x 20, design x 0 lands at pixel 35.
        Matrix m = new Matrix();
        m.setTranslate(originX, originY);
        m.postScale(scale / 100f, scale / 100f);
        m.postTranslate(baseX, baseY);
        // The whole matrix is replaced, so a matrix from setMatrix is lost at the next origin,
        // scale or clip change.
        c.setMatrix(m);
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
        applyMatrix();
    }

    public void translate(int x, int y) {
        setOrigin(x, y);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int percent) {
        scale = percent;
        applyMatrix();
    }

    public void save() {
        c.save();
    }

    public void restore() {
        c.restore();
        // restore brings back the saved matrix, which is then replaced by the current origin and
        // scale.
        applyMatrix();
    }

    public Matrix getMatrix() {
        return c.getMatrix();
    }

    public void setMatrix(Matrix m) {
        c.setMatrix(m);
    }

    public boolean isFiltering() {
        return paint.paint.isFilterBitmap();
    }

    public void setFiltering(boolean on) {
        paint.paint.setFilterBitmap(on);
    }

    /** Clip back to the whole base rectangle. */
    public void resetClip() {
        // Drops every save made since, pushClip levels and save() included, then saves the bare
        // state again.
        c.restoreToCount(baseSave);
        baseSave = c.save();
        // The matrix is still identity here, so the base clip is in bitmap pixels, not design
        // units.
        c.clipRect(baseX, baseY, baseX + baseWidth, baseY + baseHeight);
        applyMatrix();
    }

    public void setClip(int x, int y, int w, int h) {
        resetClip();
        // Unlike the base clip, this clip is in design units under the current matrix, and it is
        // intersected with the base.
        c.clipRect(x, y, x + w, y + h);
    }

    /** Narrows the clip until the matching popClip. */
    public void pushClip(int x, int y, float w, float h) {
        c.save();
        // Intersected with the current clip, in design units.
        c.clipRect(x, y, x + w, y + h);
    }

    public void popClip() {
        c.restore();
        // The restored matrix is replaced by the current origin and scale again.
        applyMatrix();
    }

    public void setColor(int r, int g, int b) {
        setColor(rgb(r, g, b));
    }

    public void setColor(int rgb) {
        // Keeps the alpha set by setBlend; Paint.setColor alone would overwrite it.
        int alpha = paint.paint.getAlpha();
        // The top byte of rgb is ignored, so translucency comes only from setBlend.
        paint.paint.setColor(0xff000000 | rgb);
        paint.paint.setAlpha(alpha);
    }

    public void setColorValue(int rgb) {
        setColor(rgb);
    }

    /** Mode 1 draws with source alpha srcA over the rest; mode 0 draws opaque again. */
    public void setBlend(int mode, int srcA, int dstA) {
        // Only srcA counts, clamped to 0..255 (300 becomes 255).
        paint.paint.setAlpha(mode == 0 ? 255 : Math.max(0, Math.min(255, srcA)));
    }

    public Paint getPaint() {
        return paint;
    }

    public Font getFont() {
        return font;
    }

    public void fillRect(float x, float y, float w, float h) {
        paint.paint.setStyle(android.graphics.Paint.Style.FILL);
        c.drawRect(x, y, x + w, y + h, paint.paint);
    }

    public void drawRect(float x, float y, float w, float h) {
        paint.paint.setStyle(android.graphics.Paint.Style.STROKE);
        // Inset by half a pixel so a one-pixel stroke stays inside the w by h area.
        c.drawRect(x + 0.5f, y + 0.5f, x + w - 0.5f, y + h - 0.5f, paint.paint);
        paint.paint.setStyle(android.graphics.Paint.Style.FILL);
    }

    public void drawLine(float x1, float y1, float x2, float y2) {
        // The half-pixel shift puts a one-pixel line on pixel centres.
        c.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint.paint);
    }

    public void drawImage(Image img, float x, float y) {
        if (img != null) {
            c.drawBitmap(img.bitmap, x, y, paint.paint);
        }
    }

    /** The part (sx, sy, sw, sh) of the image, unscaled, at (x, y). */
    public void drawRegion(Image img, float x, float y, int sx, int sy, int sw, int sh) {
        // The destination has the source's size, so nothing is stretched.
        drawImage(img, x, y, sw, sh, sx, sy, sw, sh);
    }

    /** The part (sx, sy, sw, sh) of the image stretched over (dx, dy, dw, dh). */
    public void drawImage(Image img, float dx, float dy, float dw, float dh, int sx, int sy, int sw, int sh) {
        if (img != null) {
            c.drawBitmap(img.bitmap, new Rect(sx, sy, sx + sw, sy + sh), new RectF(dx, dy, dx + dw, dy + dh), paint.paint);
        }
    }

    public void drawString(String s, float x, float y) {
        drawString(s, x, y, 0);
    }

    public void drawString(String s, float x, float y, int anchor) {
        if (s == null) {
            return;
        }
        float w = paint.measureText(s);
        // When both bits are set, centring wins.
        if ((anchor & 2) != 0) {
            x -= w / 2;
        } else if ((anchor & 4) != 0) {
            x -= w;
        }
        paint.paint.setStyle(android.graphics.Paint.Style.FILL);
        // ascent is negative, so the baseline falls below y and y becomes the text's top edge.
        c.drawText(s, x, y - paint.paint.ascent(), paint.paint);
    }

    public void drawText(String s, float x, float y) {
        drawString(s, x, y, 0);
    }

    public void drawAnchored(String s, float x, float y, int anchor) {
        drawString(s, x, y, anchor);
    }

    public void drawTextAnchored(String s, float x, float y, int anchor) {
        drawString(s, x, y, anchor);
    }

    /** Text in the given style; the size and colour it sets last only for this call. */
    public void drawStyled(TextStyle style, String s, float x, float y) {
        int size = paint.getTextSize();
        int color = paint.paint.getColor();
        // A size of 0 or less keeps the current size, and a negative colour keeps the current
        // colour.
        if (style.size > 0) {
            paint.setTextSize(style.size);
        }
        if (style.color >= 0) {
            setColor(style.color);
        }
        // Drawn one character at a time so that spacing can go after each character.
        for (int i = 0; i < s.length(); i++) {
            String ch = s.substring(i, i + 1);
            drawString(ch, x, y);
            x += paint.measureText(ch) + style.spacing;
        }
        paint.setTextSize(size);
        // Restores the colour together with the alpha it had.
        paint.paint.setColor(color);
    }
}
