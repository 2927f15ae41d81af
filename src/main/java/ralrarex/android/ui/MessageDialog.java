package ralrarex.android.ui;

import android.app.AlertDialog;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * A system message box. Type 3 asks yes or no; the other types only inform. show() opens it on
 * the UI thread and waits until it is answered: 4 for yes, 8 for no, 1 for OK.
 */
public final class MessageDialog {
    public static final int BUTTON_OK = 1;
    public static final int BUTTON_YES = 4;
    public static final int BUTTON_NO = 8;
    private static volatile MessageDialog active;
    private final int type;
    private final String title;
    private String text = "";
    private volatile int result;

    public MessageDialog(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int show() {
        final CountDownLatch answered = new CountDownLatch(1);
        final IApplication app = IApplication.getInstance();
        // Preset answer for a box closed without a button: no for yes/no, OK otherwise.
        result = type == 3 ? BUTTON_NO : BUTTON_OK;
        app.runOnUiThread(() -> {
            AlertDialog.Builder b = new AlertDialog.Builder(app).setTitle(title).setMessage(text)
                    .setOnDismissListener(d -> answered.countDown());
            if (type == 3) {
                b.setPositiveButton("是", (d, w) -> result = BUTTON_YES);
                b.setNegativeButton("否", (d, w) -> result = BUTTON_NO);
            } else {
                b.setPositiveButton("确定", (d, w) -> result = BUTTON_OK);
            }
            b.show();
        });
        // Waiting here would block the thread that has to show the box, so the preset result comes
        // back at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return result;
        }
        // While set, drawActive paints this box into the game frame.
        active = this;
        try {
            answered.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns whatever result holds.
            Thread.currentThread().interrupt();
        } finally {
            active = null;
        }
        return result;
    }

    /** Draws the box being waited for, if any, in the middle of the canvas. */
    public static void drawActive(Canvas g) {
        // Read once, because show() can clear active from another thread during the draw.
        MessageDialog box = active;
        if (box != null) {
            g.setColor(0xffffff);
            g.fillRect(20, 80, 200, 80);
            g.setColor(0x202020);
            g.drawRect(20, 80, 200, 80);
            g.drawString(box.title, 120, 88, 2);
            // The text gets the inner 184 by 48 area, with at most 200 characters.
            TextBox.draw(g, box.text, 28, 108, 184, 48, 0x202020, 2, 200);
        }
    }
}
