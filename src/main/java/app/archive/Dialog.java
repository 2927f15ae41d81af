package app.archive;

import java.io.IOException;
import java.util.Vector;

import app.AppData;
import app.game.Ticker;
import game.BattleGridCell;
import game.Facility;
import ralrarex.android.control.ControlEvent;
import ralrarex.android.geom.RectPool;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.util.StringUtil;

/**
 * A window over the scenes (scene id 4): a message, a question with buttons, or one of the game's
 * windows chosen by its code. It closes with select (or a tap on a button), leaving the chosen
 * button in result, and the windows added with addNext follow it.
 */
public class Dialog extends BaseForm implements ControlEvent {
    /** The records counted by loadResults. */
    public static Vector results = new Vector();
    /** Guests a district project brought, for window 74. */
    public static Vector unlockedGuests = new Vector();
    /** The customer or staff member the info windows are about. */
    public static int targetHumanId = -1;
    public static Facility targetStaff;
    /** The cell the tenant windows are about. */
    public static BattleGridCell targetCell;
    public static int shakeX;
    public static int shakeY;
    public static int shakeFrames;

    /** The window: 0 a text, others a game window. */
    public int code;
    /** 0 a message, 1 a question. */
    public int mode;
    /** The opening phase: 0 to 3 growing, 4 open; 5 opens at once. */
    public int state;
    /** When it opened after a running scene; select is taken only a little later. */
    public long openedAt;
    public int result;
    public int imageId = -1;
    public int sourceId = -1;
    public int targetId = -1;
    protected int arg;
    protected String text = "";
    protected String[] buttons = { "" };
    private final Vector<Dialog> next = new Vector<Dialog>();

    public Dialog(int code) {
        this(code, 0);
    }

    public Dialog(int code, int arg) {
        super(4);
        this.code = code;
        this.arg = arg;
    }

    /** A message that closes with OK. */
    public static Dialog create(String text) {
        Dialog d = new Dialog(0);
        d.text = text;
        return d;
    }

    /** A question; keys are the button labels, tab separated. result is the button chosen. */
    public static Dialog create(String text, String keys) {
        Dialog d = create(text);
        d.mode = 1;
        d.buttons = StringUtil.split(keys, "\t", false);
        return d;
    }

    /** Message id of the message table (talk.txt), its <n> filled from the tab-separated args. */
    public static Dialog create(int id, String args) {
        return create(StringUtil.format(AppData.pendingStrings[id], args));
    }

    /** A message given as text; id -1 is not from the table. */
    public static Dialog createMessage(int id, String text, String keys) {
        return keys.length() == 0 ? create(text) : create(text, keys);
    }

    public static Dialog createText(String text) {
        return create(text);
    }

    /** Fills results: kind 2 is the records made in the current game. */
    public static void loadResults(int kind) {
        results = new Vector(AppData.getInstance().records());
    }

    /** The windows about a tenant are about this cell. */
    public static void focusCell(BattleGridCell cell) {
        targetCell = cell;
    }

    /** Shown when this one closes. */
    public void addNext(Dialog d) {
        next.add(d);
    }

    @Override
    public boolean update() throws IOException {
        super.update();
        cursor = 0;
        setCaption(AppData.labelStrings[1], AppData.labelStrings[mode == 1 ? 2 : 0]);
        return true;
    }

    @Override
    public boolean step() throws IOException, InterruptedException {
        super.step();
        if (state < 4) {
            state++;
        }
        if (System.currentTimeMillis() - openedAt < 300) {
            return true;
        }
        if (keys.isRepeated(0x10000 | 0x20000)) {
            cursor = (cursor + buttons.length - 1) % buttons.length;
        } else if (keys.isRepeated(0x40000 | 0x80000)) {
            cursor = (cursor + 1) % buttons.length;
        } else if (keys.isTriggered(0x100000) || AppData.isAllowed(1)) {
            close(cursor);
        } else if (mode == 1 && AppData.isAllowed(2)) {
            close(buttons.length - 1);
        }
        return true;
    }

    /** Closes with the button chosen; the windows added with addNext come up in their order. */
    protected void close(int button) {
        result = button;
        finish();
        Scene anchor = this;
        for (Dialog d : next) {
            hud.insertAfter(anchor, d);
            anchor = d;
        }
    }

    @Override
    public int getProperty(int key, int arg) {
        return (key & 0xffff0000) == 0x20000 ? cursor : super.getProperty(key, arg);
    }

    @Override
    public void setProperty(int key, int value) {
        if ((key & 0xffff0000) == 0x20000) {
            cursor = value;
        } else {
            super.setProperty(key, value);
        }
    }

    /** The lines the window shows. */
    protected String[] lines() {
        return StringUtil.split(StringUtil.replace(text, "<br>", "\n"), "\n", true);
    }

    @Override
    public void draw(Canvas g) {
        super.draw(g);
        String[] lines = lines();
        int h = 40 + lines.length * 16 + (mode == 1 ? 24 : 0);
        int w = 200 * Math.min(state + 1, 4) / 4;
        g.translate((renderer.width() - 240) / 2, (renderer.height() - 240) / 2);
        game.drawDialogBox(g, w, h * Math.min(state + 1, 4) / 4, "");
        if (state >= 4) {
            int y = 120 - h / 2 + 18;
            g.setColor(0x202020);
            for (String line : lines) {
                g.drawString(line, 30, y);
                y += 16;
            }
            if (mode == 1) {
                int bw = 160 / buttons.length;
                for (int i = 0; i < buttons.length; i++) {
                    int bx = 40 + i * bw;
                    g.setColor(i == cursor ? 0x3060c0 : 0x808080);
                    g.fillRect(bx + 4, y + 4, bw - 8, 18);
                    Ticker.addHotspot(g, 3, bx + 4, y + 4, bw - 8, 18, 0x20000 | i, RectPool.getInstance().obtain(0, 0, 0, 0));
                    g.setColor(0xffffff);
                    g.drawString(buttons[i], bx + bw / 2, y + 6, 2);
                }
            } else {
                Ticker.drawFrame(g);
            }
        }
        g.translate(0, 0);
    }

    @Override
    public String toString() {
        return "Dialog:" + code + ":" + state;
    }
}
