package app.archive;

import java.io.IOException;
import java.util.Vector;

import app.game.Ticker;
import ralrarex.android.control.ControlEvent;
import ralrarex.android.ui.Canvas;

/**
 * The mall being played (scene id 6): it runs the simulation each frame, draws the map with its
 * people and vehicles, and shows the windows the game queues for it one after the other.
 */
public final class MallScreen extends BaseForm {
    /** Map zoom in percent. */
    public static int zoomPercent = 100;
    /** The game view, with its size in design units and the pointer. */
    public static Ticker view;
    /** The part of the map on screen, in map pixels. */
    public static int screenWidth = 240;
    public static int screenHeight = 240;
    /** The game view in design units, the header included, for scrolling at the edges. */
    public static int gameWidth = 240;
    public static int gameHeight = 240;
    /** 0 browsing; 1 to 5 placing something. */
    public static int mode;
    public static boolean menuOpen;
    public static boolean draggingBuild;
    /** Frames the camera is kept inside the map after placing ends. */
    public static int frameCount3;
    /** Frames the "can level up" mark blinks. */
    public static int shopSeatIndex;
    public static int scaleFrames;
    public static boolean flashAllowed;

    /** The tenant type chosen to build. */
    public int selectedIndex;
    /** Which way a connector being built faces, 0 or 1. */
    public int buildRotation;
    private final Vector<Dialog> dialogs = new Vector<Dialog>();
    private final Vector<int[]> drawQueue = new Vector<int[]>();
    private final Vector<Integer> elevatorColumns = new Vector<Integer>();
    private String message;
    private int messageFrames;

    public MallScreen() {
        super(6);
    }

    /** The width of the map area shown, in map pixels. */
    public static int getScaledWidth() {
        return view.width() * 100 / zoomPercent;
    }

    public static int getScaledHeight() {
        return view.height() * 100 / zoomPercent;
    }

    /** The map changed where it shows: it is drawn whole next frame. */
    public static void refreshView() {
        FrameLimiter.getInstance().requestRedraw();
    }

    /** A shop opened, closed or can level up. */
    public static void notifyChange() {
        FrameLimiter.getInstance().requestRedraw();
    }

    /** A construction finished. */
    public static void refreshAll() {
        FrameLimiter.getInstance().requestRedraw();
    }

    /** A vehicle finished its run. */
    public static void resetState() {
        FrameLimiter.getInstance().requestRedraw();
    }

    /** Queues a window; it comes up when no other window is open. */
    public void addDialog(Dialog d) {
        dialogs.add(d);
    }

    @Override
    public boolean handleEvent(ControlEvent e) {
        addDialog((Dialog) e);
        return true;
    }

    /** Whether a window is open over the mall or waiting. */
    public boolean hasDialog() {
        return !dialogs.isEmpty() || hud.top() != this;
    }

    /** Leaves the own menu and placing. */
    public void closeAll() {
        menuOpen = false;
        mode = 0;
        draggingBuild = false;
    }

    /** Queues a drawing: type, id, layer, three values, and screen x, y. */
    public void drawSprite(int type, int id, int layer, int a, int b, int c, int x, int y) {
        drawQueue.add(new int[] { type, id, layer, a, b, c, x, y });
    }

    public void showMessage(String text) {
        showMessage(text, 60);
    }

    public void showMessage(String text, int frames) {
        message = text;
        messageFrames = frames;
    }

    public void showNotice(String text, int frames) {
        showMessage(text, frames);
    }

    /** Remembers an elevator's column. */
    public void reserveElevatorRows(int column) {
        if (!elevatorColumns.contains(column)) {
            elevatorColumns.add(column);
        }
    }

    @Override
    public boolean update() throws IOException {
        super.update();
        view = renderer;
        return true;
    }

    @Override
    public boolean step() throws IOException, InterruptedException {
        super.step();
        if (!dialogs.isEmpty() && hud.top() == this) {
            hud.push(dialogs.remove(0));
        }
        return true;
    }

    @Override
    public void draw(Canvas g) {
        super.draw(g);
    }

    @Override
    public String toString() {
        return "MallScreen:" + mode;
    }
}
