package ralrarex.android.component;

/** Something whose properties are read and written by key (the high 16 bits pick the property). */
public interface Updatable {
    int getProperty(int key, int arg);

    /**
     * Ticker passes a hotspot key's high half as key and its low half as value.
     */
    void setProperty(int key, int value);
}
