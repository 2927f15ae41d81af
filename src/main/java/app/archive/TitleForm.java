/*
 * Runs the title menu: step moves a wrapping cursor over the six entries by key, draw paints them
 * as tappable rows, and choose starts the picked entry's job, either a new game, another scene or
 * a dialog. Continue and settings open a dialog through ask, which records which one was asked in
 * asked. The next step that finds popup set reads its result once, clears popup, and acts on it
 * according to asked. For continue, the slots array maps each listed line back to its save record.
 */
package app.archive;

import java.io.IOException;

import app.AppData;
import app.game.Ticker;
import ralrarex.android.geom.RectPool;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.SpriteSet;

/** The title screen and its menu, the first scene after the boot. */
public final class TitleForm extends BaseForm {
    /** The title's pictures: 0 the background, 1 the logo. */
    public SpriteSet sheet;
    /** The name a new mall gets. */
    public static final String MALL_NAME = "蓝湾百货";
    protected String[] entries = { "新游戏", "继续", "高分", "新闻",
            "发送存档", "设置" };

    public TitleForm() {
        super(2);
    }

    @Override
    public boolean initialize() throws IOException {
        super.initialize();
        cursor = 0;
        setCaption(AppData.labelStrings[1], AppData.labelStrings[0]);
        return true;
    }

    @Override
    public int getProperty(int key, int arg) {
        // Keys whose high half is 0x20000 stand for the cursor, the same keys the row hotspots
        // carry, so a tapped row can be compared with, and set as, the cursor.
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

    @Override
    public boolean step() throws IOException, InterruptedException {
        super.step();
        if (popup != null) {
            int result = popup.result;
            popup = null;
            // The result indexes slots; a result past the listed slots loads nothing.
            if (asked == 1 && result < slots.length) {
                game.mallScreen.loadFrom(slots[result]);
            } else if (asked == 5 && result < 4) {
                // After a setting is applied, the settings menu opens again so several can be
                // changed in turn.
                stepSetting(result);
                choose(5);
            }
            return true;
        }
        if (keys.isRepeated(0x20000)) {
            // Adding length - 1 keeps the value non-negative: from 0 the cursor wraps to (0 + 5) %
            // 6 = 5.
            cursor = (cursor + entries.length - 1) % entries.length;
        } else if (keys.isRepeated(0x80000)) {
            cursor = (cursor + 1) % entries.length;
        } else if (keys.isTriggered(0x100000) || AppData.isSoftKeyPressed(1)) {
            choose(cursor);
        }
        return true;
    }

    /** The window asked (continue or settings) and the records behind the slots it lists. */
    private int asked;
    private int[] slots = new int[0];

    /** The saved games: save slots 1 and 2, interrupt slots 1 and 2, those not empty. */
    private void askContinue() {
        java.util.Vector<String> names = new java.util.Vector<String>();
        java.util.Vector<Integer> records = new java.util.Vector<Integer>();
        String[] labels = { "存档数据1", "存档数据2", "中断数据1", "中断数据2" };
        for (int r = 1; r <= 4; r++) {
            // Records 1 and 2 read ints[6] and ints[7], records 3 and 4 read ints[8] and ints[9];
            // -1 marks an empty record.
            int date = game.saveData.ints[(r >= 3 ? 8 : 6) + (r >= 3 ? r - 3 : r - 1)];
            if (date != -1) {
                // Year and month are stored from zero: date 20305 shows year 20305 / 10000 + 1 = 3
                // and month 203 % 100 + 1 = 4.
                names.add(labels[r - 1] + " " + (date / 10000 + 1) + "年" + (date / 100 % 100 + 1) + "月");
                records.add(r);
            }
        }
        // slots keeps the same order as names, so a dialog result maps straight to a record
        // number.
        slots = records.stream().mapToInt(Integer::intValue).toArray();
        ask(1, Dialog.menu(slots.length == 0 ? "没有存档" : "继续哪个游戏？", MallScreen.withBack(names)));
    }

    private void ask(int what, Dialog d) {
        asked = what;
        popup = d;
        sceneManager.push(d);
    }

    /** Starts the job of menu entry i. */
    protected void choose(int i) throws IOException {
        switch (i) {
        case 0:
            game.mallScreen.newGame(MALL_NAME);
            break;
        case 1:
            askContinue();
            break;
        case 5:
            ask(5, Dialog.menu("设置", MallScreen.withBack(settingNames(4))));
            break;
        case 2:
            sceneManager.push(new RankForm());
            break;
        case 3:
            LineupForm.loadResources();
            sceneManager.push(new LineupForm());
            break;
        case 4:
            sceneManager.push(new ArchiveSendForm());
            break;
        default:
            break;
        }
    }

    @Override
    public void draw(Canvas g) {
        super.draw(g);
        // Centres the 240 by 240 design in the view; the background is stretched to fill it.
        g.translate((renderer.width() - 240) / 2, (renderer.height() - 240) / 2);
        g.drawImage(sheet.images[0], 0, 0, 240, 240, 0, 0, sheet.images[0].getWidth(), sheet.images[0].getHeight());
        g.drawImage(sheet.images[1], 120 - sheet.images[1].getWidth() / 2, 24);
        for (int i = 0; i < entries.length; i++) {
            // Rows are 18 high at a 22 step, so the sixth row ends at y 224.
            int y = 96 + i * 22;
            g.setColor(i == cursor ? 0xffd040 : 0x2a4a7a);
            g.fillRect(60, y, 120, 18);
            // Each row's key is 0x20000 | i. A first tap moves the cursor there, and a tap on the
            // row already under the cursor presses select.
            Ticker.addHotspot(g, 3, 60, y, 120, 18, 0x20000 | i, RectPool.getInstance().obtain(0, 0, 0, 0));
            g.setColor(i == cursor ? 0x202020 : 0xffffff);
            g.drawString(entries[i], 120, y + 3, 2);
        }
        g.translate(0, 0);
    }

    @Override
    public String toString() {
        return "TitleForm:" + cursor;
    }
}
