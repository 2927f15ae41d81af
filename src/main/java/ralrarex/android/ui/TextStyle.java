package ralrarex.android.ui;

/**
 * A text style written as "size,colour,spacing": a text size (empty keeps the current one), an
 * RGB colour in hex (empty keeps the current one) and "+n" extra pixels between characters.
 */
public final class TextStyle {
    public int size;
    /**
     * -1 means no colour was given. A size of 0 likewise keeps the current one.
     */
    public int color = -1;
    public int spacing;

    public static TextStyle parse(String spec) {
        TextStyle style = new TextStyle();
        // Parsing "16,ff0000,+2" gives size 16, colour 0xff0000 and spacing 2. Parsing ",,+1"
        // gives only spacing 1.
        String[] f = ralrarex.android.util.StringUtil.split(spec, ",", true);
        if (f.length > 0 && f[0].length() > 0) {
            style.size = Integer.parseInt(f[0]);
        }
        if (f.length > 1 && f[1].length() > 0) {
            style.color = Integer.parseInt(f[1], 16);
        }
        if (f.length > 2 && f[2].length() > 0) {
            // The '+' is removed, so "+2" and "2" give the same spacing.
            style.spacing = Integer.parseInt(f[2].replace("+", ""));
        }
        return style;
    }
}
