package app.archive;

import java.io.IOException;
import java.util.Vector;

import app.AppData;
import app.game.Ticker;
import app.battle.GameMap;
import app.battle.MapCameraController;
import game.ApartArea;
import game.BattleGridCell;
import game.Customer;
import game.Customer2;
import game.GameState;
import game.Shop;
import game.StatusRecord;
import game.Visitor;
import game.Facility;
import ralrarex.android.control.ControlEvent;
import ralrarex.android.control.ControlStyle;
import ralrarex.android.geom.RectPool;
import ralrarex.android.ui.Canvas;
import ralrarex.android.util.Localizer;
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
    public int openPhase;
    /** When it opened after a running scene; select is taken only a little later. */
    public long openedAt;
    /**
     * The index of the button chosen. For questions and lists, the last index is cancel.
     */
    public int result;
    public int imageId = -1;
    public int sourceId = -1;
    public int targetId = -1;
    protected int arg;
    protected String text = "";
    protected String[] buttons = { "" };
    /** Rows of a list shown at once, and the first one shown. */
    private static final int ROWS = 7;
    /** Drawn as a list, however few its entries. */
    private boolean list;
    private int top;
    private final Vector<Dialog> next = new Vector<Dialog>();

    public Dialog(int code) {
        this(code, 0);
    }

    public Dialog(int code, int arg) {
        // 4 is the scene id of windows.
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

    /** A list to choose from; its last entry is what cancel chooses. */
    public static Dialog menu(String title, String[] entries) {
        Dialog d = create(title);
        d.mode = 1;
        d.buttons = entries;
        d.list = true;
        return d;
    }

    /** Message id of the message table (talk.txt), its <n> filled from the tab-separated args. */
    public static Dialog create(int id, String args) {
        return create(StringUtil.format(AppData.talkTexts[id], args));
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
    public boolean initialize() throws IOException {
        super.initialize();
        cursor = 0;
        // Guest windows become a question with follow and close. apply follows the guest only on
        // button 0.
        if (code == 53 || code == 54 || code == 55) {
            mode = 1;
            buttons = new String[] { "跟随", "关闭" };
        }
        if (code == 45 && targetCell != null && targetCell.holder != null) {
            java.util.Vector<String> names = new java.util.Vector<String>();
            java.util.Vector<Integer> ids = new java.util.Vector<Integer>();
            // Offers at most 5 services: those with flag 1 that are not already in one of the
            // shop's slots.
            for (int i = 0; i < game.serviceTypes.length && ids.size() < 5; i++) {
                boolean owned = false;
                for (int item : targetCell.holder.slotItems) {
                    owned |= item == i;
                }
                if (game.serviceTypes[i].hasFlag(1) && !owned) {
                    ids.add(i);
                    names.add(game.serviceTypes[i].label + " " + formatMoney("万元", game.serviceTypes[i].cost));
                }
            }
            // services is in the order of the buttons, so button i buys services[i].
            services = ids.stream().mapToInt(Integer::intValue).toArray();
            // Cancel is appended last, so a result equal to services.length buys nothing.
            names.add(AppData.labelStrings[2]);
            buttons = names.toArray(new String[names.size()]);
            text = "选择追加的服务";
            mode = 1;
        }
        setCaption(AppData.labelStrings[1], AppData.labelStrings[mode == 1 ? 2 : 0]);
        return true;
    }

    @Override
    public boolean step() throws IOException, InterruptedException {
        super.step();
        // The frame a window closes in, its key is not taken again by the window below.
        if (frameCount == 0) {
            keys.clear();
        }
        // Grows one phase per frame, so a window takes 4 frames to open. A window started at 5
        // skips the growth.
        if (openPhase < 4) {
            openPhase++;
        }
        // With openedAt left at 0, the wait passes at once.
        if (System.currentTimeMillis() - openedAt < 300) {
            return true;
        }
        if (keys.isRepeated(0x10000 | 0x20000)) {
            // Wraps around. Example: with 3 buttons, up from 0 goes to 2.
            cursor = (cursor + buttons.length - 1) % buttons.length;
        } else if (keys.isRepeated(0x40000 | 0x80000)) {
            cursor = (cursor + 1) % buttons.length;
        } else if (keys.isTriggered(0x100000) || AppData.isSoftKeyPressed(1)) {
            // A message has one button, so select closes it with 0.
            close(cursor);
        } else if (mode == 1 && AppData.isSoftKeyPressed(2)) {
            // Cancel always picks the last button.
            close(buttons.length - 1);
        }
        // Keeps the cursor within the ROWS rows shown. Example: cursor 9 with top 0 makes top 3.
        top = Math.max(0, Math.min(top, cursor));
        if (cursor >= top + ROWS) {
            top = cursor - ROWS + 1;
        }
        return true;
    }

    /** Closes with the button chosen; the windows added with addNext come up in their order. */
    protected void close(int button) {
        // result is set before apply, which reads it.
        result = button;
        apply();
        finish();
        // Each goes on top, so the last one put in is the first to come up.
        for (int i = next.size() - 1; i >= 0; i--) {
            sceneManager.push(next.get(i));
        }
    }

    @Override
    public int getProperty(int key, int arg) {
        // The high 16 bits pick the property: 0x20000 is the cursor and 0x40000 the list's top.
        // These are the keys the button hotspots and the scroll control use.
        switch (key & 0xffff0000) {
        case 0x20000:
            return cursor;
        case 0x40000:
            return top;
        default:
            return super.getProperty(key, arg);
        }
    }

    @Override
    public void setProperty(int key, int value) {
        if ((key & 0xffff0000) == 0x20000) {
            cursor = value;
        } else if ((key & 0xffff0000) == 0x40000) {
            top = value;
            // Moving the top pulls the cursor into the rows now shown.
            cursor = Math.max(top, Math.min(cursor, top + ROWS - 1));
        } else {
            super.setProperty(key, value);
        }
    }

    /** The lines the window shows. */
    protected String[] lines() {
        // The text is made once and kept in text. A code whose describe gives "" is asked again
        // each draw.
        if (code != 0 && text.length() == 0) {
            text = describe();
        }
        return StringUtil.split(StringUtil.replace(text, "<br>", "\n"), "\n", true);
    }

    private static String floor(BattleGridCell cell) {
        // Column 5 is 1F and column 4 is B1F, down to column 0 as B5F.
        return cell.col >= 5 ? (cell.col - 4) + "F" : "B" + (5 - cell.col) + "F";
    }

    private static String check(boolean done) {
        return done ? "○ " : "× ";
    }

    /** The text of the game's window of this code, from the game's state. */
    protected String describe() {
        AppData data = AppData.getInstance();
        GameState gs = GameState.getInstance();
        Shop shop = targetCell == null ? null : targetCell.holder;
        switch (code) {
        case 30:
        case 34: {
            if (shop == null) {
                return "";
            }
            Customer t = targetCell.target;
            // Levels are stored from 0, so they show one higher.
            String head = code == 34 ? t.displayName + " 升到了 Lv." + (shop.level + 1) + "！" : floor(targetCell) + " " + t.displayName + " Lv." + (shop.level + 1);
            return head + "\n品质 " + shop.getAppeal() + "  口碑 " + shop.getReputation() + "\n价格 " + shop.getPrice()
                    + "  维持费 " + shop.getUpkeep() + "\n本月销售 " + formatMoney("万元", shop.salesTable[0][data.gameData.ints[2]])
                    + "\n来客 " + shop.progress + " / " + t.curveValue(shop.level);
        }
        case 53:
        case 54:
        case 55:
        case 75: {
            Customer2 guest = data.guestSlots[arg];
            StringBuilder b = new StringBuilder(guest.title + (guest.state == 1 ? "（满意）" : ""));
            b.append("\n").append(code == 75 ? guest.message : guest.description);
            // Lists at most 3 wants; the message window 75 lists none.
            for (int i = 0; code != 75 && i < guest.ids.length && i < 3; i++) {
                b.append("\n想要: ").append(data.tenantTypes[guest.ids[i]].displayName).append(" 价格").append(guest.needs[i]).append("以上");
            }
            return b.toString();
        }
        case 69:
            return targetStaff.name + "\nLv." + targetStaff.level + "  能力 " + targetStaff.price + "\n工资 "
                    + formatMoney("万元", targetStaff.upkeep) + "/月\n" + targetStaff.note;
        case 71:
            return "店铺的用地扩大了！\n可以建造的楼层和宽度增加了。";
        case 74: {
            StringBuilder b = new StringBuilder(Localizer.translate(ApartArea.areaNames[arg]) + "来了新的客人！");
            for (int i = 0; i < unlockedGuests.size(); i++) {
                b.append("\n").append(((Customer2) unlockedGuests.elementAt(i)).title);
            }
            return b.toString();
        }
        case 25:
        case 73:
            return "投资计划的效果：\n可以建造「" + data.tenantTypes[arg].displayName + "」了！";
        case 80:
        case 81:
            return "投资计划的效果：\n" + (code == 81 ? "地区的等级上升了 " : "地区的奖励增加了 ") + arg;
        case 77:
            return "竞争店「" + Visitor.getInstance().nameText + "」\n在附近开业了！";
        case 78:
            return "竞争店「" + Visitor.getInstance().nameText + "」\n撤退了！";
        case 82: {
            StatusRecord rule = data.rooms[gs.stage];
            boolean[] met = gs.goalFlags;
            return (arg == 1 ? "升级目标（等级 " + (gs.stage + 1) + "）" : "达成了全部目标！") + "\n" + check(met[0]) + "月销售 "
                    + formatMoney("万元", rule.salesGoal) + "\n" + check(met[1]) + "店铺 " + rule.storeGoal + " 家\n" + check(met[2]) + "记录 "
                    + rule.recordGoal + " 项\n" + check(met[3]) + "开设 " + data.tenantTypes[rule.requiredTenantId].displayName;
        }
        case 15: {
            // Totals the report, then keeps and saves high scores. This runs once per window,
            // since the text is then cached.
            gs.buildReport();
            long total = 0;
            String[] rows = { "资金", "记录", "来客", "金币", "店铺" };
            StringBuilder b = new StringBuilder("15年的成绩");
            for (int i = 0; i < rows.length; i++) {
                total += gs.reportValues[i][1];
                b.append("\n").append(rows[i]).append(" ").append(gs.reportValues[i][0]).append(" → ").append(gs.reportValues[i][1]).append("P");
            }
            b.append("\n合计 ").append(total).append("P");
            keepHighScores(total, data.gameData.longs[0]);
            return b.toString();
        }
        default:
            return "";
        }
    }

    /** The best points and the best money of the finished games, with the malls that made them. */
    private static void keepHighScores(long points, long money) {
        AppData data = AppData.getInstance();
        // Only a strictly higher score replaces the holder, so a tie keeps the earlier mall.
        if (points > data.saveData.longs[0]) {
            data.saveData.longs[0] = points;
            data.saveData.strings[0] = data.gameData.strings[0];
        }
        if (money > data.saveData.longs[1]) {
            data.saveData.longs[1] = money;
            data.saveData.strings[1] = data.gameData.strings[0];
        }
        // A failed save is ignored; the new bests stay in memory until the next save.
        try {
            data.saveSystemData();
        } catch (IOException e) {
        }
    }

    /** The services window 45 offers: those available and not in the shop yet. */
    private int[] services = new int[0];

    /**
     * What closing a game window does: a guest's window can follow the guest, 45 puts the chosen
     * service in the shop, 25 and 73 (a project's facility or shop) make that tenant buildable, 71
     * makes the lot bigger.
     */
    protected void apply() {
        if ((code == 53 || code == 54 || code == 55) && result == 0) {
            MapCameraController.getInstance().selectTarget(targetHumanId);
        }
        if (code == 25 || code == 73) {
            GameState.getInstance().unlockEvent(AppData.getInstance().tenantTypes[arg]);
        }
        if (code == 45 && result < services.length) {
            Shop shop = targetCell.holder;
            game.payCost(AppData.getInstance().serviceTypes[services[result]].cost);
            // The service fills the next free slot, shop.tier, whose bit is set in itemMask before
            // tier moves on.
            shop.slotItems[shop.tier] = services[result];
            shop.slotActive[shop.tier] = true;
            shop.itemMask |= 1 << shop.tier;
            shop.tier++;
            shop.recalculate(false, null);
        }
        if (code == 71) {
            // Each enlargement adds 4, 2 and 1, capped at 28, 14 and 5. Example: seasonCount 26
            // becomes 28.
            GameState.seasonCount = Math.min(GameState.seasonCount + 4, 28);
            GameState.level = Math.min(GameState.level + 2, 14);
            GameState.rank = Math.min(GameState.rank + 1, 5);
            GameMap.getInstance().setupElevator();
            MapCameraController.getInstance().initLayout();
        }
    }

    /** Each line broken where it would run past the window's text width. */
    private static String[] wrap(Canvas g, String[] lines, float width) {
        Vector<String> out = new Vector<String>();
        for (String line : lines) {
            int start = 0;
            // Each line breaks before the first character that would pass width, and the rest is
            // measured from there. An empty line stays one empty line.
            for (int end = start + 2; end <= line.length(); end++) {
                if (g.getPaint().measureText(line.substring(start, end)) > width) {
                    out.add(line.substring(start, end - 1));
                    start = end - 1;
                }
            }
            out.add(line.substring(start));
        }
        return out.toArray(new String[out.size()]);
    }

    @Override
    public void draw(Canvas g) {
        super.draw(g);
        String[] lines = wrap(g, lines(), 180);
        // More than two buttons are always drawn as a list.
        boolean list = this.list || buttons.length > 2;
        int rows = Math.min(buttons.length, ROWS);
        // 40 pixels of frame, 16 per line, then 22 per list row or 24 for a row of buttons.
        // Example: 3 lines with 2 buttons give 40 + 48 + 24 = 112.
        int h = 40 + lines.length * 16 + (mode == 1 ? (list ? rows * 22 : 24) : 0);
        // Over phases 0 to 3 the width goes 50, 100, 150, 200, and the height grows in the same
        // quarters.
        int w = 200 * Math.min(openPhase + 1, 4) / 4;
        // Centres the 240 by 240 layout in the view.
        g.translate((renderer.width() - 240) / 2, (renderer.height() - 240) / 2);
        game.drawDialogBox(g, w, h * Math.min(openPhase + 1, 4) / 4, "");
        if (openPhase >= 4) {
            int y = 120 - h / 2 + 18;
            g.setColor(0x202020);
            for (String line : lines) {
                g.drawString(line, 30, y);
                y += 16;
            }
            if (mode == 1) {
                // Buttons in a row share 160 pixels between them.
                int bw = list ? 160 : 160 / buttons.length;
                for (int i = list ? top : 0; i < (list ? top + rows : buttons.length); i++) {
                    int bx = list ? 36 : 40 + i * bw;
                    int by = list ? y + 4 + (i - top) * 22 : y + 4;
                    g.setColor(i == cursor ? 0x3060c0 : 0x808080);
                    g.fillRect(bx + 4, by, bw - 8, 18);
                    // The hotspot key carries the button index in its low bits under 0x20000, the
                    // cursor property.
                    Ticker.addHotspot(g, 3, bx + 4, by, bw - 8, 18, 0x20000 | i, RectPool.getInstance().obtain(0, 0, 0, 0));
                    g.setColor(0xffffff);
                    g.drawString(buttons[i], bx + bw / 2, by + 2, 2);
                }
                if (buttons.length > ROWS) {
                    Ticker.drawControl(g, 15, 202, y + 4, 6, rows * 22 - 4, 0x40000,
                            ControlStyle.create(new int[] { buttons.length, ROWS, 0x20000 }));
                }
            } else {
                Ticker.drawFrame(g);
            }
        }
        g.translate(0, 0);
    }

    @Override
    public String toString() {
        return "Dialog:" + code + ":" + openPhase;
    }
}
