package app.archive;

import app.game.GameScreen;
import app.game.Ticker;

/** The window of the mall's messages: the game view it is laid out in and its shaking. */
public final class MessageWindow {
    /** The game view; the 240-wide layout is centred in it. */
    public static Display display = new Display();
    public static boolean shaking;
    public static int shakeFrames;

    private MessageWindow() {
    }

    /** The game view's size in design units. */
    public static final class Display {
        public int getWidth() {
            // Design units, so the size follows the view's scale, not its pixel count.
            return GameScreen.ticker.width();
        }

        public int getHeight() {
            return GameScreen.ticker.height();
        }

        public int getOffsetX() {
            // Left margin of the 240-wide layout in design units; a 320-wide view gives (320 -
            // 240) / 2 = 40.
            return (getWidth() - 240) / 2;
        }
    }

    /** The mall's display changed (a fever began, a new forecast): draw everything again. */
    public static void refresh() {
        FrameLimiter.getInstance().requestRedraw();
    }
}
