package ralrarex.android.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import ralrarex.android.component.Screen;
import ralrarex.android.util.Localizer;

/**
 * The view the game draws on. The game thread draws a frame into a back bitmap (beginDraw,
 * endDraw), which then becomes the one shown. Below the game area a bar can show the captions of
 * the two soft keys; touching one presses that soft key.
 */
public final class GameView extends View {
    private static GameView instance;
    private final Object lock = new Object();
    private Bitmap front;
    private Bitmap back;
    private Canvas backCanvas;
    private boolean panelReady;
    private Screen screen;
    private int background = 0xff000000;
    private String leftCaption = "";
    private String rightCaption = "";
    private int barHeight;
    private boolean barVisible;
    private final android.graphics.Paint barPaint = new android.graphics.Paint();

    private GameView(Activity activity) {
        super(activity);
        setFocusable(true);
        barPaint.setAntiAlias(true);
    }

    /** The view of a new activity; the game's screen, made once, goes on showing in it. */
    static void create(Activity activity) {
        GameView view = new GameView(activity);
        // A new activity's view keeps showing the same screen object, so the game goes on where it
        // was.
        if (instance != null) {
            view.screen = instance.screen;
        }
        instance = view;
    }

    public static GameView getInstance() {
        return instance;
    }

    /** Shows the view as the activity's content. */
    public void attach(final Activity activity) {
        // setContentView must run on the UI thread, and attach may be called from the game thread.
        activity.runOnUiThread(() -> activity.setContentView(this));
    }

    @Override
    public void setBackgroundColor(int rgb) {
        // Forced opaque: 0x336699 becomes 0xff336699.
        background = 0xff000000 | rgb;
        postInvalidate();
    }

    public Screen getScreen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public void setCaption(String left, String right) {
        // Null becomes empty, so drawing and measuring never get null.
        leftCaption = left == null ? "" : left;
        rightCaption = right == null ? "" : right;
        postInvalidate();
    }

    /** The caption of soft key 0 (left) or 1 (right). */
    public String getCaption(int side) {
        return side == 0 ? leftCaption : rightCaption;
    }

    public void requestRepaint() {
        postInvalidate();
    }

    public static void refresh() {
        instance.requestRepaint();
    }

    public static void exitApp() {
        IApplication.getInstance().quit();
    }

    /** The keys held now. */
    public int getHeldKeys() {
        return InputManager.getInstance().getKeyState();
    }

    public int getKeyState() {
        return getHeldKeys();
    }

    /** Whether digit key n went down in this frame. */
    public boolean isKeyPressed(int n) {
        // n is a bit position: 5 tests bit 0x20.
        return InputManager.getInstance().isTriggered(1 << n);
    }

    public void clearKeys() {
        InputManager.getInstance().clear();
    }

    public void clearTouches() {
        InputManager.getInstance().clearTouches();
    }

    public void clearEvents() {
        InputManager.getInstance().dropIfInputDisabled();
        InputManager.getInstance().updateInput();
    }

    public static void dropIfInputDisabled() {
        InputManager.getInstance().dropIfInputDisabled();
    }

    public void updateInput() {
        InputManager.getInstance().updateInput();
    }

    private static int viewWidth() {
        // Before layout the view is 0 wide, so the display's width is used until then.
        return instance.getWidth() > 0 ? instance.getWidth() : instance.getResources().getDisplayMetrics().widthPixels;
    }

    private static int viewHeight() {
        return instance.getHeight() > 0 ? instance.getHeight() : instance.getResources().getDisplayMetrics().heightPixels;
    }

    /** The width of the game area. */
    public static int getScreenWidth() {
        return viewWidth();
    }

    /** The height of the game area: the view less the bar when it shows. */
    public static int getScreenHeight() {
        // A visible bar that has not been measured yet is measured here.
        return viewHeight() - (instance.barVisible ? instance.getBarHeight() : 0);
    }

    public boolean isBarMeasured() {
        return barHeight > 0;
    }

    /** The bar is one line of caption text high, with a margin. */
    public int getBarHeight() {
        if (barHeight == 0) {
            // 12 design pixels scaled, so at 200 percent the text is 24 pixels.
            barPaint.setTextSize(12 * IApplication.getInstance().getScalePercent() / 100f);
            // Measured once and cached; a later change of scale keeps the first height.
            barHeight = (int) Math.ceil(barPaint.getFontSpacing() * 1.5f);
        }
        return barHeight;
    }

    public boolean isBarVisible() {
        return barVisible;
    }

    public void setBarVisible(boolean visible) {
        barVisible = visible;
        // The game area's height changes with the bar, so the buffers must be made again.
        panelReady = false;
        postInvalidate();
    }

    /** Whether the drawing buffers fit the game area. */
    public boolean isPanelReady() {
        return panelReady;
    }

    /** Makes the drawing buffers the size of the game area. */
    public void preparePanel() {
        // Under the lock so that onDraw never reads a bitmap while it is being replaced.
        synchronized (lock) {
            int w = getScreenWidth();
            int h = getScreenHeight();
            if (back == null || back.getWidth() != w || back.getHeight() != h) {
                back = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                // Both buffers are made together at one size, so endDraw's copy always fits.
                front = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                backCanvas = new Canvas(back);
            }
            panelReady = true;
        }
    }

    /** The size or orientation changed: the buffers are made again before the next frame. */
    public void setChanged(boolean changed) {
        if (changed) {
            panelReady = false;
        }
    }

    /** Makes the buffers fit when the size changed since the last frame. */
    public void sync() {
        if (!panelReady) {
            preparePanel();
        }
    }

    /** The canvas of the next frame, covering the game area; null before there is one. */
    public Canvas beginDraw() {
        synchronized (lock) {
            if (back == null) {
                return null;
            }
            // Each frame starts from the whole bitmap at scale 100 with no clip left from the last
            // frame.
            backCanvas.resetBase();
            backCanvas.setColor(background & 0xffffff);
            backCanvas.fillRect(0, 0, back.getWidth(), back.getHeight());
            return backCanvas;
        }
    }

    /** Shows the frame drawn since beginDraw. */
    public void endDraw() {
        synchronized (lock) {
            // The copy happens under the lock, so onDraw shows only whole frames while the game
            // draws the next one into back.
            new android.graphics.Canvas(front).drawBitmap(back, 0, 0, null);
        }
        // postInvalidate, because endDraw runs on the game thread.
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only marks the change; the game thread remakes the buffers in sync, before its next
        // frame.
        setChanged(true);
    }

    @Override
    protected void onDraw(android.graphics.Canvas c) {
        // Covers whatever front doesn't reach, for instance before the buffers fit a new size.
        c.drawColor(background);
        synchronized (lock) {
            if (front != null) {
                c.drawBitmap(front, 0, 0, null);
            }
        }
        if (barVisible) {
            int top = getHeight() - getBarHeight();
            barPaint.setColor(0xff202020);
            c.drawRect(0, top, getWidth(), getHeight(), barPaint);
            barPaint.setColor(0xffffffff);
            // ascent is negative, so this baseline centres the text's ascent-to-descent height in
            // the bar.
            float base = top + (getBarHeight() - barPaint.ascent() - barPaint.descent()) / 2;
            String left = Localizer.softKey(leftCaption);
            String right = Localizer.softKey(rightCaption);
            // Both captions sit a third of the bar height from their edge.
            c.drawText(left, getBarHeight() / 3f, base, barPaint);
            c.drawText(right, getWidth() - getBarHeight() / 3f - barPaint.measureText(right), base, barPaint);
        }
    }

    /** Whether the touch under way went down on the soft-key bar. */
    private boolean inBar;

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        int action = e.getActionMasked();
        InputManager input = InputManager.getInstance();
        if (action == MotionEvent.ACTION_DOWN) {
            // Decided once, at the down; the moves and the up that follow go the same way.
            inBar = barVisible && y >= getHeight() - getBarHeight();
        }
        // Only a touch that went down on the bar is a soft key; a drag may end there.
        if (inBar) {
            // The left half of the bar is SOFT1 and the right half SOFT2.
            int key = x < getWidth() / 2 ? InputManager.SOFT1 : InputManager.SOFT2;
            if (action == MotionEvent.ACTION_DOWN) {
                input.keyEvent(key, true);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Both keys are released, since the finger may have slid over to the other half.
                input.keyEvent(InputManager.SOFT1 | InputManager.SOFT2, false);
            }
            return true;
        }
        input.touchEvent(action, x, y);
        return true;
    }
}
