package ralrarex.android.ui;

/** A failure of the drawing layer; lastInfo tells what it was loading or drawing. */
public class UiException extends RuntimeException {
    /**
     * Shared by all instances, so it holds the info of the latest exception constructed.
     */
    private static String info = "";

    public UiException(String info) {
        super(info);
        UiException.info = info;
    }

    public static String lastInfo() {
        return info;
    }
}
