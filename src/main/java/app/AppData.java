package app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Vector;

import app.archive.BootForm;
import app.archive.Dialog;
import app.archive.FrameLimiter;
import app.archive.MallScreen;
import app.archive.TitleForm;
import game.ApartArea;
import game.Customer;
import game.Customer2;
import game.FlagBase;
import game.Facility;
import game.GameState;
import game.ItemRecord;
import game.Project;
import game.RouteTable;
import game.StatusRecord;
import game.TextEvent;
import game.Triangle;
import ralrarex.android.data.DataPack;
import ralrarex.android.io.Connector;
import ralrarex.android.io.SaveStore;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.AudioManager;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.InputManager;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.DataRecord;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.app.config.UrlConfig;

/**
 * What the whole game shares: the system record (save data, SaveStore record 0), the record of
 * the game being played, the data tables and sprite sheets loaded at boot, and the helpers the
 * scenes draw and compute with.
 */
public final class AppData {
    /**
     * Made on the first getInstance call; every scene shares this one object.
     */
    private static AppData instance;

    /** Soft-key captions: 0 none, 1 OK, 2 cancel, 3 back, 4 menu. */
    public static String[] labelStrings = { "", "确定", "取消", "返回", "菜单" };
    public static String stampText = "";
    /** The entries of every open data pack, [pack][entry]. */
    public static byte[][][] packEntries = DataPack.cache;
    /** Parts of the tile sheet that start in mode 0, and those that start in mode 1. */
    public static int[] tilePartsMode0 = new int[0];
    public static int[] tilePartsMode1 = new int[0];
    /** talk.txt: the advisor's words, by id. */
    public static String[] talkTexts = new String[0];

    /**
     * The game record's defaults: ints 1-4 year, month, week and ticks of the week, 7 one-time
     * hints, 10 and 11 the in-game options, 12 set after year 16; long 0 the money; string 0 the
     * mall name; blob 0 the records made, blob 1 the state of the mall.
     */
    public static final int[] defaultInts = new int[16];
    public static final boolean[] defaultFlags = new boolean[0];
    public static final long[] defaultLongs = new long[1];
    public static final String[] defaultStrings = { "" };
    public static final byte[][] defaultBlobs = { {}, {} };

    /** Show floating income over shops, speech bubbles, customer status icons. */
    public static int showIncomePopups = 1;
    public static int showBubbles = 1;
    public static int showStatusIcons = 1;
    /** Path search counters. */
    public static int pathSearchCount;
    public static int pathSearchIterations;
    public static long pathSearchMs;

    /**
     * The system record: ints 0 data version, 3 and 4 music and effect volume (0-5), 5 boots left
     * before the next version check, 6 and 7 the save slots' dates, 8 and 9 the interrupt slots',
     * 11 year 16 reached, 12 cell highlight, 13 orientation, 14 dollars, 15 keypad layout; longs 0
     * and 1 the best points and the best money; strings 0 and 1 the malls that made them, 2-9 the
     * slots' titles and money, 10 the error log; blobs 0 and 1 tenant types and services ever
     * unlocked, 2 each guest's level.
     */
    public DataRecord saveData = new DataRecord(new int[16], new boolean[0], new long[2], new String[11], new byte[3][0]);
    public DataRecord gameData;

    public Customer[] tenantTypes;
    public ItemRecord[] serviceTypes;
    public Triangle[] shopTables;
    public ApartArea[] areas;
    public Project[] projects;
    public Customer2[] guestSlots;
    public TextEvent[] customerComments;
    public Facility[] staffs;
    public StatusRecord[] rooms;
    public RouteTable[] scenes;
    public String[] manualTexts;
    public String[] eventMessages;
    public int[] newsIds;
    public String[] playerNames;
    public String[] shopNames;

    public SpriteSet fontRegular;
    public SpriteSet spriteSheet;
    public SpriteSet iconSheet;
    public SpriteSet frameSheet;
    public SpriteSet panelSheet;
    public SpriteSet stampSheet;
    public SpriteSet tileSheet;

    public TitleForm titleForm = new TitleForm();
    public Scene bootForm = new BootForm();
    public MallScreen mallScreen = new MallScreen();

    /** Effect sample ids, for AudioManager.play. */
    public Sounds sounds = new Sounds();

    /** Cached HUD texts; -1 asks for them to be made again. */
    public int cursorX = -1;
    public int cursorY = -1;
    public int scrollX = -1;
    public int scrollY = -1;
    public int elapsedMs = -1;

    /**
     * Device model and SDK level. It goes at the head of each error report.
     */
    public String platformInfo = android.os.Build.MODEL + "/" + android.os.Build.VERSION.SDK_INT;

    public static final class Sounds {
        public int[] ids = new int[10];
    }

    /**
     * The strings of the system record start as nulls. They are set to "" so that slot titles and
     * mall names can be concatenated and compared before any save exists.
     */
    private AppData() {
        for (int i = 0; i < saveData.strings.length; i++) {
            saveData.strings[i] = "";
        }
    }

    public static AppData getInstance() {
        if (instance == null) {
            instance = new AppData();
        }
        return instance;
    }

    public static int clamp(int v, int lo, int hi) {
        // lo is tested first, so lo is returned whenever v < lo, even if lo > hi.
        return v < lo ? lo : (v > hi ? hi : v);
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    /** Whether the box (x1, y1)-(x2, y2) overlaps the screen 0..w by 0..h. */
    public static boolean inRange(int x1, int y1, int x2, int y2, int w, int h) {
        // Touching an edge counts as overlap: x2 == 0 is in range, x1 == w is not.
        return x2 >= 0 && y2 >= 0 && x1 < w && y1 < h;
    }

    /** "a,b,c" as ints; "" gives none. */
    public static int[] parseIntList(String s) {
        // Each field is trimmed. A field that is not a number throws NumberFormatException.
        if (s.length() == 0) {
            return new int[0];
        }
        String[] f = StringUtil.split(s, ",", true);
        int[] v = new int[f.length];
        for (int i = 0; i < f.length; i++) {
            v[i] = Integer.parseInt(f[i].trim());
        }
        return v;
    }

    /** Rows split on '&', values on ','; "" gives no rows. */
    public static int[][] parseIntGrid(String s) {
        if (s.length() == 0) {
            return new int[0][];
        }
        String[] rows = StringUtil.split(s, "&", true);
        int[][] grid = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            grid[i] = parseIntList(rows[i]);
        }
        return grid;
    }

    /** The records placed by id: record r goes to index r.id - first. */
    public static Object[] indexById(FlagBase[] records, int first) {
        // last starts at first - 1, so an empty input gives an array of length 0.
        int last = first - 1;
        for (FlagBase r : records) {
            last = Math.max(last, r.id);
        }
        // The array has the records' own component type, so the result can be cast back to that
        // array type. Example: ids 3 and 5 with first 3 give length 3, with [1] left null. Among
        // duplicate ids the later record wins. An id below first throws.
        Object[] byId = (Object[]) Array.newInstance(records.getClass().getComponentType(), last - first + 1);
        for (FlagBase r : records) {
            byId[r.id - first] = r;
        }
        return byId;
    }

    /** A list of int arrays: the count, then each array's length and values. */
    public static Vector readIntArrays(InputStream in) throws IOException {
        Vector list = new Vector();
        // The layout is a short count, then per array a short length and int values. It must stay
        // the mirror of writeIntArrays.
        for (int n = StreamUtil.readShort(in); n > 0; n--) {
            int[] a = new int[StreamUtil.readShort(in)];
            for (int i = 0; i < a.length; i++) {
                a[i] = StreamUtil.readInt(in);
            }
            list.addElement(a);
        }
        return list;
    }

    public static void writeIntArrays(OutputStream out, Vector list) throws IOException {
        StreamUtil.writeShort(out, list.size());
        for (int k = 0; k < list.size(); k++) {
            int[] a = (int[]) list.elementAt(k);
            StreamUtil.writeShort(out, a.length);
            for (int v : a) {
                StreamUtil.writeInt(out, v);
            }
        }
    }

    /** Whether the soft key captioned labelStrings[k] was pressed in this frame. */
    public static boolean isSoftKeyPressed(int k) {
        InputManager keys = InputManager.getInstance();
        GameView view = GameView.getInstance();
        // A soft key counts only while its on-screen caption is exactly the label asked for,
        // checked on either key.
        return keys.isTriggered(InputManager.SOFT1) && labelStrings[k].equals(view.getCaption(0))
                || keys.isTriggered(InputManager.SOFT2) && labelStrings[k].equals(view.getCaption(1));
    }

    public static boolean isTopScene(Scene scene) {
        return FrameLimiter.getInstance().top() == scene;
    }

    /** Frame `frame` of the animation with every piece taken from img. */
    public static void drawFrameSpritesWithImage(Canvas g, int x, int y, SpriteSet.Anim animation, Image img, int frame) {
        animation.draw(g, x, y, img, frame);
    }

    /**
     * A number with its prefix and suffix, in the colour of the digit set: 21 gains (green), 25
     * losses (red), others white; anchor 2 centres it at x, 4 ends it at x.
     */
    public void drawNumber(Canvas g, int digits, String prefix, int value, String suffix, int x, int y, int spacing, int anchor) {
        String s = prefix + value + suffix;
        // A black copy one pixel down and right goes first as a shadow. The coloured text goes
        // over it.
        g.setColor(0x000000);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(digits == 21 ? 0x40ff40 : (digits == 25 ? 0xff5050 : 0xffffff));
        g.drawString(s, x, y, anchor);
    }

    /** A window of width w and height h centred in the 240 by 240 layout, with its title on top. */
    public void drawDialogBox(Canvas g, int w, int h, String title) {
        // The window is centred on (120, 120) and the frame image is stretched to w by h. The
        // title is centred (anchor 2) two pixels below the top.
        int x = 120 - w / 2;
        int y = 120 - h / 2;
        g.drawImage(frameSheet.images[0], x, y, w, h, 0, 0, frameSheet.images[0].getWidth(), frameSheet.images[0].getHeight());
        g.setColor(0xffffff);
        g.drawString(title, 120, y + 2, 2);
    }

    /** The inner panel of a window, from (x1, y1) to (x2, y2). */
    public void drawPanel(Canvas g, int x1, int y1, int x2, int y2) {
        g.drawImage(frameSheet.images[1], x1, y1, x2 - x1, y2 - y1, 0, 0, frameSheet.images[1].getWidth(), frameSheet.images[1].getHeight());
    }

    /** The best points of a finished game. */
    public long getBestPoints() {
        return saveData.longs[0];
    }

    /** The most money a finished game had. */
    public long getBestMoney() {
        return saveData.longs[1];
    }

    public int getPopularity() {
        return GameState.popularity;
    }

    /** Weeks played in the current game. */
    public int getWeekCount() {
        // Example: year 2, month 3, week 1 gives (2 * 12 + 3) * 4 + 1 = 109. With no game loaded
        // it gives 0.
        return gameData == null ? 0 : (gameData.ints[1] * 12 + gameData.ints[2]) * 4 + gameData.ints[3];
    }

    public void addMoney(int amount) {
        gameData.longs[0] += amount;
    }

    public void subtractMoney(int amount) {
        gameData.longs[0] -= amount;
    }

    public void payCost(int amount) {
        subtractMoney(amount);
    }

    public void playBgm(int track) {
        AudioManager.getInstance().playMusic(track);
    }

    /** Records made in this game: each "id\targs". */
    public Vector<String> records() {
        Vector<String> list = new Vector<String>();
        String text = new String(gameData.blobs[0], java.nio.charset.StandardCharsets.UTF_8);
        for (String line : StringUtil.split(text, "\n", false)) {
            list.add(line);
        }
        return list;
    }

    /** Makes record id of the mall, with its message (evtmsgs.txt) filled from args. */
    public void runEvent(int id, String args) {
        mallScreen.addDialog(makeRecord(id, args));
    }

    /** The same, the record's message shown after dialog. */
    public void addRecord(int id, String args, Dialog dialog) {
        dialog.addNext(makeRecord(id, args));
    }

    private Dialog makeRecord(int id, String args) {
        // The newline ends the record and the tab splits id from args. A newline inside args would
        // read back as two records.
        String line = id + "\t" + args + "\n";
        byte[] old = gameData.blobs[0];
        byte[] add = line.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // The whole blob is copied on each record, so the cost grows with the records already
        // made.
        byte[] all = new byte[old.length + add.length];
        System.arraycopy(old, 0, all, 0, old.length);
        System.arraycopy(add, 0, all, old.length, add.length);
        gameData.blobs[0] = all;
        return Dialog.createText(StringUtil.format(eventMessages[id], args));
    }

    /** Reads the system record; false when there is none yet or it can't be read. */
    public boolean loadSystemData() {
        try {
            // Any failure counts as no record, a parse error as much as a missing one.
            saveData.load(SaveStore.readRecord(0, 0));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The system record of a first run. */
    public void initSaveData() {
        java.util.Arrays.fill(saveData.ints, 0);
        // Both volumes start at 3 of 0-5, and 30 boots pass before the first version check.
        saveData.ints[3] = 3;
        saveData.ints[4] = 3;
        saveData.ints[5] = 30;
        saveData.ints[13] = -1;
        // -1 is a date saveTo never writes, since its date formula is never negative.
        for (int i = 6; i <= 9; i++) {
            saveData.ints[i] = -1;
        }
        java.util.Arrays.fill(saveData.longs, 0);
        java.util.Arrays.fill(saveData.strings, "");
        for (int i = 0; i < saveData.blobs.length; i++) {
            saveData.blobs[i] = new byte[0];
        }
    }

    public void saveSystemData() throws IOException {
        SaveStore.open(0).write(0, saveData.toBytes());
        // The store is closed right after the write.
        SaveStore.close();
    }

    /** The version check: the portal's reply, lines of which the second is the newest version. */
    public static byte[] fetchVersionInfo(String file, String index) throws IOException {
        // ver=109 is also sent with error reports; keep the two the same.
        return Connector.request(UrlConfig.saveUrl + "&ver=109&file=" + file + "&index=" + index, null, false);
    }

    public static String getNetworkError() {
        return "通信失败。请确认网络连接。";
    }

    /** Sends an error report to the portal; a failure is ignored. */
    public void sendErrorReport(String report) {
        try {
            // The report is the device line, the version line, the stored error log, then the
            // report itself, sent as UTF-8.
            String notes = "dev=" + platformInfo + "\nver109\nerr=" + saveData.strings[10] + "\n" + report;
            Connector.request(UrlConfig.saveUrl + "&ver=109&file=err&index=0", notes.getBytes("UTF-8"), true);
        } catch (Exception ignore) {
        }
    }
}
