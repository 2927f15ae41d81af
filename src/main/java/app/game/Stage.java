package app.game;

import android.view.MotionEvent;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.component.Component;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.InputManager;
import ralrarex.android.util.DataReader;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.StringUtil;

/**
 * The keypad below the game view: buttons for the cursor keys, select and the two soft keys, laid
 * out in a 320 by 160 design (system.dat). Mode 0 shows it whole, mode 1 squeezed into the
 * height it is given, mode 2 not at all.
 */
public final class Stage extends Component {
    /** Buttons: key bit, x, y, w, h, then the label. */
    private static final Vector<String[]> buttons = new Vector<String[]>();
    public boolean visible = true;
    private int mode;
    private int keypadHeight;
    private int pressedBit;

    private Stage() {
    }

    /** Reads the buttons, one "bit x y w h label" line each, to the end of system.dat. */
    public static void load(DataReader reader) throws IOException {
        buttons.clear();
        for (String line; (line = reader.readLine()) != null;) {
            if (line.trim().length() > 0) {
                buttons.add(StringUtil.split(line.trim(), " ", false));
            }
        }
    }

    public static Stage create() {
        return new Stage();
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        // Mode 2 hides the keypad and stops it from taking touches.
        visible = mode != 2;
    }

    /** Sets the height of the keypad at the bottom, in screen pixels. */
    public void setKeypadHeight(int height) {
        keypadHeight = height;
    }

    /** The button under (x, y) of the component, as {bit, x, y, w, h} in pixels, or null. */
    private int[] buttonAt(int x, int y) {
        for (String[] b : buttons) {
            int[] r = place(b);
            if (x >= r[1] && y >= r[2] && x < r[1] + r[3] && y < r[2] + r[4]) {
                return r;
            }
        }
        return null;
    }

    private int[] place(String[] b) {
        int top = height - keypadHeight;
        // Hundredths of a pixel per design unit. A 640-pixel width gives 200, so design x 160
        // lands at pixel 320.
        int w = width * 100 / 320;
        // Design y runs from 0 to 160 over the keypad's height, starting at its top; y 80 with a
        // 240-pixel keypad lands 120 below the top.
        return new int[] { Integer.parseInt(b[0]), Integer.parseInt(b[1]) * w / 100,
                top + Integer.parseInt(b[2]) * keypadHeight / 160, Integer.parseInt(b[3]) * w / 100,
                Integer.parseInt(b[4]) * keypadHeight / 160 };
    }

    @Override
    public void draw(Canvas g) {
        // There is nothing to draw when the keypad is hidden or has been given no height.
        if (!visible || keypadHeight <= 0) {
            return;
        }
        g.setScale(100);
        g.setColor(0x303038);
        g.fillRect(0, height - keypadHeight, width, keypadHeight);
        for (String[] b : buttons) {
            int[] r = place(b);
            // pressedBit holds 1 << bit, so the button whose shifted bit matches it is the one
            // held down.
            g.setColor(1 << r[0] == pressedBit ? 0x8090ff : 0x5a5a70);
            g.fillRect(r[1] + 2, r[2] + 2, r[3] - 4, r[4] - 4);
            g.setColor(0xffffff);
            // The soft keys show the captions the bar shows when the keypad is hidden.
            String label = r[0] == 21 || r[0] == 22 ? Localizer.softKey(GameView.getInstance().getCaption(r[0] - 21)) : b[5];
            g.drawString(label, r[1] + r[3] / 2, r[2] + r[4] / 2 - 7, 2);
        }
    }

    /** A press on a button holds its key until the pointer is lifted. */
    @Override
    public boolean onTouch(int action, int x, int y) {
        // Touches above the keypad return false, so Screen offers them to the components below.
        if (!visible || y < height - keypadHeight) {
            return false;
        }
        InputManager input = InputManager.getInstance();
        if (action == MotionEvent.ACTION_DOWN) {
            int[] b = buttonAt(x, y);
            if (b != null) {
                // The bit is kept so that the lift releases the same key even if the pointer slid
                // off the button.
                pressedBit = 1 << b[0];
                input.keyEvent(pressedBit, true);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A lift with no button pressed sends no release.
            if (pressedBit != 0) {
                input.keyEvent(pressedBit, false);
            }
            pressedBit = 0;
        }
        // Every touch inside the keypad counts as used, even one between buttons.
        return true;
    }
}
