package ralrarex.android.control;

/** An event a form hands to handleEvent, such as a dialog it opens. */
public interface ControlEvent {
}
