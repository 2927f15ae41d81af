/*
 * Draws a string in lines that each fit width w, one line per font spacing plus lineGap, until the
 * text ends or the next line would pass height h.
 */
package ralrarex.android.ui;

/** Text wrapped into a box, line after line, with no more than maxChars characters shown. */
public final class TextBox {
    private TextBox() {
    }

    public static void draw(Canvas g, String s, float x, float y, float w, float h, int color, int lineGap, int maxChars) {
        if (s.length() > maxChars) {
            s = s.substring(0, maxChars - 1) + "\u2026";
        }
        g.setColor(color);
        Paint p = g.getPaint();
        float lineHeight = p.paint.getFontSpacing() + lineGap;
        int start = 0;
        for (float top = y; start < s.length() && top + lineHeight - lineGap <= y + h + 1; top += lineHeight) {
            int end = start + p.paint.breakText(s, start, s.length(), true, w, null);
            // A width too narrow for even one character still moves on one character per line, so
            // the loop cannot stall.
            if (end == start) {
                end = start + 1;
            }
            g.drawString(s.substring(start, end), x, top);
            start = end;
        }
    }
}
