package ralrarex.android.util;

import java.util.Vector;

/** Text helpers: literal replace and split, "<n>" templates and the lines of an archive entry. */
public final class StringUtil {
    private StringUtil() {
    }

    /** Replaces every literal occurrence of from. */
    public static String replace(String s, String from, String to) {
        // Literal text, not a regular expression.
        return s.replace(from, to);
    }

    /** Splits on the literal separator, keeping empty fields. */
    public static String[] split(String s, String sep) {
        return split(s, sep, true);
    }

    /** Splits on the literal separator; empty fields, trailing ones too, stay when keepEmpty. */
    public static String[] split(String s, String sep, boolean keepEmpty) {
        Vector<String> parts = new Vector<String>();
        int from = 0;
        while (true) {
            int at = s.indexOf(sep, from);
            // With "," as separator, "a,,b," gives a, "", b, "" when keepEmpty, and a, b
            // otherwise. An empty string gives one "" when keepEmpty and nothing otherwise.
            String part = at < 0 ? s.substring(from) : s.substring(from, at);
            if (keepEmpty || part.length() > 0) {
                parts.add(part);
            }
            if (at < 0) {
                break;
            }
            from = at + sep.length();
        }
        return parts.toArray(new String[parts.size()]);
    }

    /** A template with no arguments stays as it is. */
    public static String format(String template) {
        return format(template, null);
    }

    /** Replaces each "<n>" of the template with field n of the tab-separated args. */
    public static String format(String template, String args) {
        if (args == null) {
            return template;
        }
        // "<0> of <1>" with "2\t5" gives "2 of 5". Placeholders without a field stay. Fields are
        // substituted in order, so a field containing "<1>" is itself replaced by a later field.
        String[] fields = split(args, "\t", true);
        for (int i = 0; i < fields.length; i++) {
            template = replace(template, "<" + i + ">", fields[i]);
        }
        return template;
    }

    public static String padLeft(String s, int width, char pad) {
        StringBuilder b = new StringBuilder();
        // Longer strings stay as they are; "7" at width 3 padded with '0' gives "007".
        for (int i = s.length(); i < width; i++) {
            b.append(pad);
        }
        return b.append(s).toString();
    }

    /** The non-empty lines of an archive entry, without line ends, or null when it is missing. */
    public static String[] readLines(Archive archive, String name) {
        byte[] data;
        try {
            data = archive.read(name);
        } catch (Exception e) {
            return null;
        }
        if (data == null) {
            return null;
        }
        // '\r' is removed, so CRLF files split the same way, and blank lines are dropped.
        return split(new String(data, java.nio.charset.StandardCharsets.UTF_8).replace("\r", ""), "\n", false);
    }
}
