package ralrarex.android.util;

import java.util.Locale;

/**
 * The display text of a source string, from the text table (text.txt: source, then display text),
 * and the label of a soft key from its caption (softkey.txt, the same shape). A string with no row
 * is shown as it is.
 */
public final class Localizer {
    /**
     * Empty until set, so every string is returned unchanged.
     */
    private static String[][] texts = new String[0][];
    private static String[][] softKeys = new String[0][];

    private Localizer() {
    }

    public static void setTexts(String[][] rows) {
        // The array is stored as given, not copied.
        texts = rows;
    }

    public static void setSoftKeys(String[][] rows) {
        softKeys = rows;
    }

    public static String translate(String source) {
        return lookup(texts, source);
    }

    /** How a soft key captioned caption is labelled. */
    public static String softKey(String caption) {
        return lookup(softKeys, caption);
    }

    private static String lookup(String[][] table, String source) {
        for (String[] row : table) {
            // Rows with fewer than two fields are skipped, and the first matching row wins.
            if (row.length > 1 && row[0].equals(source)) {
                return row[1];
            }
        }
        return source;
    }

    /**
     * get, text and localize all equal translate.
     */
    public static String get(String source) {
        return translate(source);
    }

    public static String text(String source) {
        return translate(source);
    }

    public static String localize(String source) {
        return translate(source);
    }

    public static boolean isChinese() {
        // Uses the default locale at the time of the call.
        return Locale.getDefault().getLanguage().equals("zh");
    }

    public static boolean isJapanese() {
        return Locale.getDefault().getLanguage().equals("ja");
    }
}
