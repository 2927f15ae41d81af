package net.pelratra.android.depart_ja;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The device: starts Main and plays a script on it. Lines: "wait <frames>" or "wait <n>ms",
 * "key <name>" (left, up, right, down, select, soft1, soft2, back, 0-9, star, pound), "tap <x> <y>",
 * "drag <x1> <y1> <x2> <y2>", "answer <yes|no|ok>" for a message box, "shot <name>" (writes
 * target/play/<name>.png), "restart" (the game ends and starts again in the same process),
 * "portal <version>" (the portal stand-in serves the run, calling version the newest; what it
 * received is listed at the end). '#' starts a comment.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    /**
     * Integer division gives 47 ms per frame, so "wait 10" runs the game for 470 ms.
     */
    private static final long FRAME_MS = 1000 / 21;
    private ActivityController<Main> controller;
    private Main main;

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The test runs in Robolectric's own class loader: the script goes there as a property.
        System.setProperty("play.script", String.join(" ", args));
        Result r = JUnitCore.runClasses(Play.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The exit status is 0 only when the run had no failures, so a calling script can check
        // it.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        String script = System.getProperty("play.script", "");
        // If the property names an existing file, that file is read line by line; any other text
        // is split on ';', since main joined the arguments with spaces. An empty script becomes
        // one empty line, which is skipped below.
        List<String> lines = new File(script).isFile() ? Files.readAllLines(new File(script).toPath())
                : java.util.Arrays.asList(script.split(";"));
        portal.PortalStandIn portal = null;
        // Portal lines are handled in a pass of their own before Main is built, so the portal
        // property is already set when the game starts; the loop below skips them.
        for (String line : lines) {
            if (line.trim().startsWith("portal ")) {
                portal = new portal.PortalStandIn(Integer.parseInt(line.trim().split("\\s+")[1]));
                System.setProperty("depart.portal", portal.address());
            }
        }
        controller = Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true);
        main = controller.get();
        for (String line : lines) {
            // Text from '#' on is dropped before splitting on whitespace, so a blank or
            // comment-only line leaves one empty word.
            String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            switch (w[0]) {
            case "wait":
                // A number ending in ms is taken as milliseconds and any other number as frames:
                // "wait 250ms" is 250 ms, while "wait 3" is 141 ms.
                idle(w[1].endsWith("ms") ? Long.parseLong(w[1].replace("ms", "")) : Long.parseLong(w[1]) * FRAME_MS);
                break;
            case "key":
                key(w[1]);
                break;
            case "tap":
                // A tap holds the touch down for two frames and waits two more after release,
                // giving the game frames in which to see both events.
                touch(MotionEvent.ACTION_DOWN, w[1], w[2]);
                idle(FRAME_MS * 2);
                touch(MotionEvent.ACTION_UP, w[1], w[2]);
                idle(FRAME_MS * 2);
                break;
            case "drag":
                drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4]));
                break;
            case "answer":
                answer(w[1]);
                break;
            case "shot":
                shot(w[1]);
                break;
            case "restart":
                // The old activity is destroyed and given four frames before a new one starts in
                // the same process.
                controller.pause().stop().destroy();
                idle(FRAME_MS * 4);
                controller = Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true);
                main = controller.get();
                break;
            case "portal":
                break;
            default:
                throw new IllegalArgumentException("unknown line: " + line);
            }
        }
        controller.pause().stop().destroy();
        idle(FRAME_MS * 4);
        if (portal != null) {
            portal.uploads.forEach((k, v) -> System.out.println("portal: " + k + " " + v.length + " bytes"));
            portal.reports.forEach(r -> System.out.println("portal: report " + r.replace('\n', ' ')));
            // Only an upload longer than 11 bytes is compared; the bytes after the first 11 are
            // checked against save records 1 to 4 of store 0.
            byte[] sent = portal.joined("save");
            if (sent.length > 11) {
                for (int r = 1; r <= 4; r++) {
                    try {
                        // A record that was never written throws StoreException and is passed
                        // over.
                        if (java.util.Arrays.equals(ralrarex.android.io.SaveStore.readRecord(0, r),
                                java.util.Arrays.copyOfRange(sent, 11, sent.length))) {
                            System.out.println("portal: the upload holds save record " + r + " whole");
                        }
                    } catch (ralrarex.android.io.StoreException empty) {
                    }
                }
            }
            portal.stop();
        }
        System.out.println("done");
    }

    /** Lets the game run for ms milliseconds, doing the UI thread's work meanwhile. */
    private void idle(long ms) throws InterruptedException {
        // Runs the looper at least once, every 5 ms, and once more after the deadline so that work
        // posted during the last sleep is done too.
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    private static int keyCode(String name) {
        switch (name) {
        case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
        case "up": return KeyEvent.KEYCODE_DPAD_UP;
        case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
        case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
        case "select": return KeyEvent.KEYCODE_DPAD_CENTER;
        case "soft1": return KeyEvent.KEYCODE_SOFT_LEFT;
        case "soft2": return KeyEvent.KEYCODE_SOFT_RIGHT;
        case "back": return KeyEvent.KEYCODE_BACK;
        case "star": return KeyEvent.KEYCODE_STAR;
        case "pound": return KeyEvent.KEYCODE_POUND;
        // Any other name must be a digit: "7" gives KEYCODE_0 + 7, relying on KEYCODE_0 to
        // KEYCODE_9 being consecutive, and a non-number throws NumberFormatException.
        default: return KeyEvent.KEYCODE_0 + Integer.parseInt(name);
        }
    }

    private void key(String name) throws InterruptedException {
        int code = keyCode(name);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle(FRAME_MS * 2);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(FRAME_MS * 2);
    }

    private View view() {
        return main.getWindow().getDecorView();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view().dispatchTouchEvent(e);
        e.recycle();
    }

    private void touch(int action, String x, String y) {
        touch(action, Float.parseFloat(x), Float.parseFloat(y));
    }

    /** Down at the start, ten moves a frame apart, up at the end. */
    private void drag(float x1, float y1, float x2, float y2) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        idle(FRAME_MS);
        for (int i = 1; i <= 10; i++) {
            // Move i lands i tenths of the way, so the tenth move reaches the end point: from (0,
            // 0) to (100, 50) the moves go (10, 5), (20, 10) and so on up to (100, 50).
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
            idle(FRAME_MS);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        idle(FRAME_MS * 2);
    }

    private void answer(String button) throws InterruptedException {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only a showing box can be answered; a script that answers when no box is open stops
        // here.
        if (d == null || !d.isShowing()) {
            throw new IllegalStateException("no message box to answer");
        }
        // Only "no" picks the negative button; "yes", "ok" and any other word pick the positive
        // one.
        d.getButton(button.equals("no") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
        idle(FRAME_MS * 2);
    }

    /** The screen as the device shows it: the activity, and a message box over it if one is open. */
    private void shot(String name) throws Exception {
        View root = view();
        // The bitmap takes the size of the activity's decor view.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(b);
        root.draw(c);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            View dv = d.getWindow().getDecorView();
            // An open box is drawn over the screen dimmed with black at alpha 96, and centred by
            // translating by half the difference in sizes.
            c.drawARGB(96, 0, 0, 0);
            c.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        // The path is relative to the working directory, and missing folders are created first.
        File f = new File("target/play/" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  wrote " + f);
    }
}
