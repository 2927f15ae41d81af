package ralrarex.android.ui;

/** Something shown full screen whose state the main loop watches; 0 means it is running. */
public interface Screen {
    /**
     * 0 while running; any other value is for the main loop to act on.
     */
    int getState();
}
