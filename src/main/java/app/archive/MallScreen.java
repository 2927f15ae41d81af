package app.archive;

import java.io.IOException;
import java.util.Vector;

import app.AppData;
import app.battle.BattleManager;
import app.battle.GameMap;
import app.battle.MapCameraController;
import app.battle.UnitManager;
import app.game.Ticker;
import app.battle.GridManager;
import game.ApartArea;
import game.BattleGridCell;
import game.Customer;
import game.Project;
import game.Customer2;
import game.GameState;
import game.Visitor;
import ralrarex.android.control.ControlEvent;
import ralrarex.android.io.ByteBuilder;
import ralrarex.android.io.SaveStore;
import ralrarex.android.ui.Canvas;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.DataRecord;

/**
 * The mall being played (scene id 6): it runs the simulation each frame, draws the map with its
 * people and vehicles, and shows the windows the game queues for it one after the other.
 */
public final class MallScreen extends BaseForm {
    /** Clock ticks a frame; a week is 10800 ticks. */
    public static final int TICKS = 20;
    /** The money a new game starts with, in 10,000 yen. */
    public static final int START_MONEY = 3000;
    /** Frames a tenant takes to build. */
    public static final int CONSTRUCTION = 60;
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
    public static int keepInsideFrames;
    /** Frames the "can level up" mark blinks. */
    public static int levelUpBlinkFrames;
    public static int scaleFrames;
    public static boolean flashAllowed;

    /** The tenant type chosen to build. */
    public int selectedIndex;
    /** Which way a connector being built faces, 0 or 1. */
    public int buildRotation;
    /**
     * Windows waiting for the mall; step opens one at a time.
     */
    private final Vector<Dialog> dialogs = new Vector<Dialog>();
    private final Vector<int[]> drawQueue = new Vector<int[]>();
    private final Vector<Integer> elevatorColumns = new Vector<Integer>();
    private String message;
    private int messageFrames;
    /** The pointer while the map is dragged, and its last move. */
    private int dragX;
    private int dragY;
    private int dragDX;
    private int dragDY;
    /** The window the mall waits an answer from, and what the answer is for. */
    private Dialog asked;
    private int askedFor;
    /** Choices behind the entries of the window asked. */
    private int[] choices = new int[0];
    /** The cell a line being laid starts at, or null. */
    private int[] lineStart;
    /** The cell a demolition waits to be confirmed for. */
    private int[] demolishCell;
    /**
     * What the window asked was for; answer branches on it.
     */
    private static final int MENU = 1;
    private static final int BUILD = 2;
    private static final int STAFF_SLOT = 3;
    private static final int STAFF = 4;
    private static final int ADVERTS = 5;
    private static final int PROMOTION = 6;
    private static final int INVEST = 7;
    private static final int SAVE = 8;
    private static final int SETTINGS = 9;
    private static final int TO_TITLE = 10;
    private static final int DEMOLISH = 11;
    /** Placing modes: a tenant at the cursor, a line of floor or an elevator, demolishing. */
    public static final int PLACE = 1;
    public static final int LINE = 2;
    public static final int REMOVE = 3;
    /** Sales promotions: addPopularity type and value, cost in 10,000 yen, name. */
    static final String[][] PROMOTIONS = { { "0", "-1", "100", "换季大甩卖" }, { "2", "0", "200", "抽奖活动" },
            { "3", "0", "300", "中元年末商战" }, { "4", "1", "150", "会员感谢日" }, { "5", "0", "80", "试吃试用会" },
            { "6", "0", "500", "感谢祭" } };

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

    /**
     * Starts a new game in a mall called name: a fresh game record, the game state, districts,
     * guests and rival reset, the starting floors, shops and entrances; then the mall is the only
     * scene.
     */
    public void newGame(String name) {
        MapCameraController camera = MapCameraController.getInstance();
        AppData data = AppData.getInstance();
        data.gameData = new DataRecord(AppData.defaultInts, AppData.defaultFlags, AppData.defaultLongs,
                AppData.defaultStrings, AppData.defaultBlobs);
        data.gameData.strings[0] = name;
        // The starting money is in the same unit as costs, 10,000 yen.
        data.gameData.longs[0] = START_MONEY;
        // The old mall is cleared before the state is reset and the new floors are laid.
        clearMall();
        GameState gs = GameState.getInstance();
        GameState.popularity = 0;
        GameState.phase = 0;
        GameState.phaseTimer = 0;
        // What a game before in this process left: menu entries, adverts, the promotion wait, books.
        gs.menuFlags = 0;
        gs.cooldown = 0;
        java.util.Arrays.fill(gs.adActive, false);
        gs.ledger = new int[2][6][12][2];
        gs.monthValues = new int[12];
        gs.visitCount = 0;
        gs.totalMoney = 0;
        // Runs after the fields above are reset.
        gs.initialize();
        gs.collectItems();
        for (ApartArea area : data.areas) {
            area.reset();
        }
        for (Customer2 guest : data.guestSlots) {
            guest.resetState();
            guest.reset();
        }
        Visitor.getInstance().reset();
        // Ends on the last tenant type with rentRate 1, a type that answer builds as a line.
        for (int i = 0; i < data.tenantTypes.length; i++) {
            if (data.tenantTypes[i].rentRate == 1) {
                selectedIndex = i;
            }
        }
        // The entrances go on the empty ground first; the floor laid after keeps them.
        GameMap.getInstance().setupElevator();
        GameMap.getInstance().initLevel();
        camera.initLayout();
        // The first goals are announced at once; later ones after each rank-up's wait.
        gs.promoFlags = true;
        addDialog(new Dialog(82, 1));
        // The mall becomes the only scene, so no title or window is left under it.
        FrameLimiter.getInstance().keepOnly(this);
    }

    /** Takes away what a game before left in the mall: tenants, floors, paths, people, camera, windows. */
    private void clearMall() {
        GameMap map = GameMap.getInstance();
        // Walks the whole 30 by 20 grid. For a tenant, command 1 (the tenant) runs before command
        // 0 (the floor), as in demolish.
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 30; x++) {
                BattleGridCell cell = map.cells[y][x];
                if (cell.target != null) {
                    cell.onCommand(1, x, y);
                }
                cell.onCommand(0, x, y);
                cell.renderer.flags = 0;
                cell.delayTicks = 0;
            }
        }
        for (int i = 0; i < UnitManager.getInstance().units.length; i++) {
            UnitManager.getInstance().units[i].state = 0;
        }
        MapCameraController camera = MapCameraController.getInstance();
        camera.state = 5;
        MapCameraController.scopeTarget = null;
        MapCameraController.cameraPos.set(0, MapCameraController.mapMinY + 400, 0);
        MapCameraController.targetPos.set(0, MapCameraController.mapMinY + 400, 0);
        GameState gs = GameState.getInstance();
        gs.visitors.removeAllElements();
        gs.queueList.removeAllElements();
        // The starting lot. Window 71 raises these values by 4, 2 and 1.
        GameState.seasonCount = 10;
        GameState.level = 4;
        GameState.rank = 0;
        dialogs.removeAllElements();
        elevatorColumns.removeAllElements();
        closeAll();
    }

    /**
     * Saves the game to record 1 or 2 (save slots) or 3 or 4 (interrupt slots): the game record,
     * its blob 1 holding every part of the mall in turn; the slot's date, title and money go to
     * the system record.
     */
    public void saveTo(int record) throws IOException {
        ByteBuilder out = new ByteBuilder();
        // This order is the save format. loadFrom reads it back in the same order, so change both
        // together.
        GameState.getInstance().save(out);
        GameMap.getInstance().saveState(out);
        UnitManager.getInstance().save(out);
        BattleManager.getInstance().writeState(out);
        MapCameraController.writeState(out);
        Visitor.getInstance().writeState(out);
        for (ApartArea area : game.areas) {
            area.save(out);
        }
        for (Customer2 guest : game.guestSlots) {
            guest.writeState(out);
        }
        game.gameData.blobs[1] = out.toByteArray();
        SaveStore.writeRecord(0, record, game.gameData.toBytes());
        // Records 1 and 2 are save slots, 3 and 4 interrupt slots; n is 0 or 1 within the pair.
        // Example: record 4 writes the date to ints[9], the title to strings[7] and the money to
        // strings[9].
        boolean suspend = record >= 3;
        int n = record - (suspend ? 3 : 1);
        int[] date = game.gameData.ints;
        // Year, month and week packed as decimal digits. Example: year 3, month 11, week 2 give
        // 31102.
        game.saveData.ints[(suspend ? 8 : 6) + n] = date[1] * 10000 + date[2] * 100 + date[3];
        game.saveData.strings[(suspend ? 6 : 2) + n] = game.gameData.strings[0];
        game.saveData.strings[(suspend ? 8 : 4) + n] = String.valueOf(game.gameData.longs[0]);
        game.saveSystemData();
    }

    /** Plays on from a saved record: every part reads back what saveTo wrote, in its order. */
    public void loadFrom(int record) throws IOException {
        AppData data = AppData.getInstance();
        MapCameraController.getInstance();
        // The old mall is cleared before each part reads its state over it.
        clearMall();
        DataRecord saved = new DataRecord(AppData.defaultInts, AppData.defaultFlags, AppData.defaultLongs,
                AppData.defaultStrings, AppData.defaultBlobs);
        saved.load(SaveStore.readRecord(0, record));
        data.gameData = saved;
        java.io.InputStream in = new java.io.ByteArrayInputStream(saved.blobs[1]);
        GameState gs = GameState.getInstance();
        gs.load(in);
        GameMap.getInstance().loadState(in);
        UnitManager.getInstance().load(in);
        BattleManager.getInstance().readState(in);
        MapCameraController.readState(in);
        Visitor.getInstance().readState(in);
        for (ApartArea area : data.areas) {
            area.load(in);
        }
        for (Customer2 guest : data.guestSlots) {
            guest.readState(in);
        }
        // Runs after every part is loaded.
        gs.collectItems();
        gs.clearEffects();
        FrameLimiter.getInstance().keepOnly(this);
    }

    /** Queues a window; it comes up when no other window is open. */
    public void addDialog(Dialog d) {
        dialogs.add(d);
    }

    @Override
    public boolean handleEvent(ControlEvent e) {
        // Every event handed here must be a Dialog, or the cast throws.
        addDialog((Dialog) e);
        return true;
    }

    /** Whether a window is open over the mall or waiting. */
    public boolean hasDialog() {
        // Counts both queued windows and any scene above the mall.
        return !dialogs.isEmpty() || sceneManager.top() != this;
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
        // Each column is kept only once.
        if (!elevatorColumns.contains(column)) {
            elevatorColumns.add(column);
        }
    }

    /** Opens a window whose chosen entry comes back to answer(what, entry). */
    private void ask(int what, Dialog d, int[] behind) {
        // step later hands the window's result to answer with the same what.
        asked = d;
        askedFor = what;
        choices = behind;
        sceneManager.push(d);
    }

    static String[] withBack(java.util.List<String> entries) {
        // Adds back as the last entry, so an entry equal to choices.length means back. The list
        // passed in is changed.
        entries.add(AppData.labelStrings[3]);
        return entries.toArray(new String[entries.size()]);
    }

    /** The mall's menu: build, demolish and manage, save, settings, back to the title. */
    void openMenu() {
        GameState gs = GameState.getInstance();
        java.util.Vector<String> names = new java.util.Vector<String>();
        java.util.Vector<Integer> what = new java.util.Vector<Integer>();
        String[] all = { "建造", "拆除", "员工", "宣传", "促销", "投资", "存档", "设置", "返回标题" };
        int[] kinds = { BUILD, DEMOLISH, STAFF_SLOT, ADVERTS, PROMOTION, INVEST, SAVE, SETTINGS, TO_TITLE };
        for (int i = 0; i < all.length; i++) {
            // Promotion shows only with menu flag 4, and investment only with flag 1.
            if (kinds[i] == PROMOTION && !BitFlags.has(gs.menuFlags, 4) || kinds[i] == INVEST && !BitFlags.has(gs.menuFlags, 1)) {
                continue;
            }
            names.add(all[i]);
            what.add(kinds[i]);
        }
        menuOpen = true;
        list(MENU, "菜单", names, what);
    }

    /** A window of entries with what stands behind each; the last is back. */
    private void list(int what, String title, java.util.Vector<String> names, java.util.Vector<Integer> ids) {
        ask(what, Dialog.menu(title, withBack(names)), ids.stream().mapToInt(Integer::intValue).toArray());
    }

    /** What a chosen entry of the window asked does. */
    void answer(int what, int entry) throws IOException {
        GameState gs = GameState.getInstance();
        // TO_TITLE and DEMOLISH pass no choices, so every entry reads as back there. They test
        // entry == 0, the OK button, instead.
        boolean back = entry >= choices.length;
        int choice = back ? -1 : choices[entry];
        menuOpen = false;
        if (what == MENU && !back) {
            openItem(choice);
        } else if (what == BUILD && !back) {
            selectedIndex = choice;
            Customer t = game.tenantTypes[choice];
            buildRotation = 0;
            // Floor (rentRate 1) and the elevator (id 4) are laid as lines from a start cell to an
            // end cell.
            mode = t.rentRate == 1 || t.id == 4 ? LINE : PLACE;
            lineStart = null;
            setCaption(AppData.labelStrings[0], AppData.labelStrings[2]);
            showMessage("选择建造的地点", 60);
        } else if (what == STAFF_SLOT && !back) {
            askStaff(choice);
        } else if (what == STAFF && !back) {
            // Example: slot 2 with staff 5 comes as 0x205. 0xff in the low byte means fire.
            int slot = choice >> 8;
            int staff = choice & 0xff;
            if (staff == 0xff) {
                gs.hiredStaff[slot] = -1;
                UnitManager.getInstance().units[slot].state = 0;
            } else {
                UnitManager.getInstance().assignUnit(slot, game.staffs[staff]);
            }
        } else if (what == ADVERTS && !back) {
            gs.adActive[choice] = !gs.adActive[choice];
            // The list reopens so the toggled mark shows.
            openItem(ADVERTS);
        } else if (what == PROMOTION && !back) {
            String[] p = PROMOTIONS[choice];
            // Example: month index 7 gives 7 / 3 = 2.
            int value = p[1].equals("-1") ? game.gameData.ints[2] / 3 : Integer.parseInt(p[1]);
            game.payCost(Integer.parseInt(p[2]));
            gs.addExpense(Integer.parseInt(p[2]), 4, false);
            gs.addPopularity(Integer.parseInt(p[0]), value);
            // No further promotion can start until this counts down.
            gs.cooldown = 4;
            showMessage(p[3] + "开始了！", 60);
        } else if (what == INVEST && !back) {
            ApartArea area = game.areas[choice];
            Project project = (Project) area.projects.elementAt(area.currentIndex);
            game.payCost(project.cost);
            gs.addExpense(project.cost, 4, false);
            // The project runs for its duration. Only areas in state 0 are offered again.
            area.timer = project.duration;
            area.state = 1;
            showMessage(project.title + "开始了", 60);
        } else if (what == SAVE && !back) {
            // choice is the record number, 1 to 4.
            saveTo(choice);
            showMessage("保存了", 60);
        } else if (what == SETTINGS && !back) {
            stepSetting(choice);
            openItem(SETTINGS);
        } else if (what == TO_TITLE && entry == 0) {
            sceneManager.keepOnly(game.titleForm);
        } else if (what == DEMOLISH && entry == 0) {
            demolish(demolishCell[0], demolishCell[1]);
        }
    }

    /** Opens what the menu entry stands for. */
    private void openItem(int item) {
        GameState gs = GameState.getInstance();
        java.util.Vector<String> names = new java.util.Vector<String>();
        java.util.Vector<Integer> ids = new java.util.Vector<Integer>();
        switch (item) {
        case BUILD:
            for (int i = 0; i < gs.queueList.size(); i++) {
                int id = ((Integer) gs.queueList.elementAt(i)).intValue();
                Customer t = game.tenantTypes[id];
                // queueList can name a type more than once; it is listed once. Types with rentRate
                // 5 are never offered.
                if (!ids.contains(id) && t.rentRate != 5 && gs.isAvailable(id)) {
                    ids.add(id);
                    names.add(t.displayName + " " + formatMoney("万元", t.cost));
                }
            }
            list(BUILD, "建造什么？", names, ids);
            break;
        case DEMOLISH:
            mode = REMOVE;
            setCaption(AppData.labelStrings[0], AppData.labelStrings[2]);
            showMessage("选择拆除的地点", 60);
            break;
        case STAFF_SLOT:
            String[] times = { "下午", "上午", "早上", "晚上" };
            for (int slot = 0; slot < 4; slot++) {
                int staff = gs.hiredStaff[slot];
                names.add(times[slot] + ": " + (staff == -1 ? "（空）" : game.staffs[staff].name));
                ids.add(slot);
            }
            list(STAFF_SLOT, "员工的班次", names, ids);
            break;
        case ADVERTS:
            for (int i = 0; i < GameState.adNames.length; i++) {
                names.add((gs.adActive[i] ? "● " : "○ ") + GameState.adNames[i] + " " + formatMoney("万元", GameState.adTable[i][5]));
                ids.add(i);
            }
            list(ADVERTS, "宣传（每月第2周付费）", names, ids);
            break;
        case PROMOTION:
            if (gs.cooldown > 0) {
                addDialog(Dialog.create("促销还要等" + gs.cooldown + "周"));
                return;
            }
            for (int i = 0; i < PROMOTIONS.length; i++) {
                names.add(PROMOTIONS[i][3] + " " + formatMoney("万元", Integer.parseInt(PROMOTIONS[i][2])));
                ids.add(i);
            }
            list(PROMOTION, "开始促销", names, ids);
            break;
        case INVEST:
            for (int i = 0; i < game.areas.length; i++) {
                ApartArea area = game.areas[i];
                if (area.state == 0) {
                    Project project = (Project) area.projects.elementAt(area.currentIndex);
                    names.add(project.title + " " + formatMoney("万元", project.cost));
                    ids.add(i);
                }
            }
            // With no areas free, the list holds only back.
            list(INVEST, names.isEmpty() ? "没有投资计划" : "投资", names, ids);
            break;
        case SAVE:
            String[] slots = { "存档数据1", "存档数据2", "中断数据1", "中断数据2" };
            for (int i = 0; i < slots.length; i++) {
                names.add(slots[i]);
                // The ids are the record numbers that saveTo takes.
                ids.add(i + 1);
            }
            list(SAVE, "保存到哪里？", names, ids);
            break;
        case SETTINGS:
            ask(SETTINGS, Dialog.menu("设置", withBack(settingNames(5))), new int[] { 0, 1, 2, 3, 4 });
            break;
        case TO_TITLE:
            ask(TO_TITLE, Dialog.create("回到标题画面吗？\n没有保存的进度会消失。", "确定\t取消"), new int[0]);
            break;
        default:
            break;
        }
    }

    /** The staff who can work slot: the unlocked ones, and firing whoever works it. */
    private void askStaff(int slot) {
        GameState gs = GameState.getInstance();
        java.util.Vector<String> names = new java.util.Vector<String>();
        java.util.Vector<Integer> ids = new java.util.Vector<Integer>();
        for (int i = 0; i < game.staffs.length; i++) {
            if (gs.staffUnlocked[i]) {
                names.add(game.staffs[i].name + " " + formatMoney("万元", game.staffs[i].upkeep) + "/月");
                ids.add(slot << 8 | i);
            }
        }
        if (gs.hiredStaff[slot] != -1) {
            names.add("解雇");
            ids.add(slot << 8 | 0xff);
        }
        list(STAFF, "雇用员工", names, ids);
    }

    /** A select in a placing mode: build at the cursor, lay a line, or demolish there. */
    private void placeAt(int x, int y) {
        // A cursor off the map, below 0, is ignored.
        if (x < 0 || y < 0) {
            return;
        }
        if (mode == REMOVE) {
            BattleGridCell cell = GameMap.getInstance().cells[y][x];
            demolishCell = new int[] { x, y };
            // Connectors, and cells where checkBuildCell gives 1 (a tenant, as demolish reads it),
            // ask first. Anything else goes at once.
            if (cell.secondaryTarget != null || GameMap.getInstance().checkBuildCell(x, y) == 1) {
                Customer t = cell.secondaryTarget != null ? cell.secondaryTarget : cell.target;
                ask(DEMOLISH, Dialog.create("拆除" + t.displayName + "吗？", "确定\t取消"), new int[0]);
            } else {
                demolish(x, y);
            }
            return;
        }
        Customer t = game.tenantTypes[selectedIndex];
        // The first select only marks the start of the line.
        if (mode == LINE && lineStart == null) {
            if (!GameMap.isBuildable(x, y)) {
                GameMap.getInstance().setMessage("区域之外啦");
                return;
            }
            lineStart = new int[] { x, y };
            showMessage("选择终点", 60);
            return;
        }
        String refused = mode == LINE ? layLine(t, lineStart[0], lineStart[1], x, y) : build(t, x, y);
        // The start is dropped even after a refusal, so the line must be started again.
        lineStart = null;
        if (refused != null) {
            GameMap.getInstance().setMessage(refused);
        }
    }

    /** Builds tenant t with its bottom-left cell at (x, y); the reason when it can't. */
    String build(Customer t, int x, int y) {
        GameMap map = GameMap.getInstance();
        if (!GameMap.canPlace(t, x, y)) {
            return "区域之外啦";
        }
        boolean connector = t.rentRate == 2 || t.rentRate == 3;
        // Connectors are checked over 2 rows, other tenants over startDay rows. Every cell needs
        // floor, but only the bottom row must be free of a tenant.
        for (int dy = 0; dy < (connector ? 2 : t.startDay); dy++) {
            for (int dx = 0; dx < t.count; dx++) {
                BattleGridCell cell = map.cells[y + dy][x + dx];
                if (!cell.hasTarget) {
                    return "没有地板";
                }
                if (dy == 0 && (connector ? cell.secondaryTarget != null : cell.target != null)) {
                    return "已经有租户了";
                }
            }
        }
        // Money is checked only after the place passed.
        if (game.gameData.longs[0] < t.cost) {
            return "资金不足";
        }
        for (int dy = 0; dy < t.startDay; dy++) {
            for (int dx = 0; dx < t.count; dx++) {
                BattleGridCell cell = map.cells[y + dy][x + dx];
                cell.setTarget(t, x, y, t.count, t.startDay);
                if (!connector) {
                    // Connectors are ready at once; other tenants take CONSTRUCTION.
                    cell.delayTicks = CONSTRUCTION;
                }
            }
        }
        if (connector) {
            GridManager.connectCells(t, x, y, buildRotation);
        }
        paid(t, 1);
        return null;
    }

    /** Lays floor, or an elevator, from one cell to another; the reason when it can't. */
    String layLine(Customer t, int x0, int y0, int x1, int y1) {
        GameMap map = GameMap.getInstance();
        // An elevator is always vertical. Otherwise the longer axis wins, and a tie goes
        // horizontal. Example: (2, 3) to (5, 4) lays a row at y 3.
        boolean vertical = t.id == 4 || Math.abs(x1 - x0) < Math.abs(y1 - y0);
        if (vertical) {
            x1 = x0;
        } else {
            y1 = y0;
        }
        int cells = 0;
        for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
            for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
                if (!GameMap.isBuildable(x, y)) {
                    return "区域之外啦";
                }
                BattleGridCell cell = map.cells[y][x];
                // An elevator goes through floor and air but not through a tenant; one there is kept.
                if (t.id == 4 && cell.target != null && cell.target.rentRate != 4) {
                    return "已经有租户了";
                }
                // Only cells still needing building are counted and paid for.
                if (t.id == 4 ? cell.target == null : !cell.hasTarget) {
                    cells++;
                }
            }
        }
        // An elevator must span at least two rows.
        if (cells == 0 || t.id == 4 && y0 == y1) {
            return t.id == 4 ? "电梯要跨两层以上" : "已经有地板了";
        }
        // The multiply is done in long.
        if (game.gameData.longs[0] < (long) t.cost * cells) {
            return "资金不足";
        }
        map.placeLine(t, x0, y0, x1, y1);
        if (t.id == 4) {
            reserveElevatorRows(x0);
            GridManager.sealColumn(x0);
        }
        paid(t, cells);
        return null;
    }

    /** After building: pay, take it off the build list if it goes once, and redo paths and reach. */
    private void paid(Customer t, int times) {
        GameState gs = GameState.getInstance();
        game.payCost(t.cost * times);
        gs.addExpense(t.cost * times, 3, false);
        gs.removeEvent(t);
        refreshMall();
    }

    /**
     * Cell flags, the path graph and the reach are redone in this order before the totals read
     * them.
     */
    private static void refreshMall() {
        GameMap map = GameMap.getInstance();
        map.updateCellFlags();
        GridManager.rebuildGraph();
        map.refreshReach();
        GameState.getInstance().updateTotals();
        GameState.getInstance().countBuildings();
        refreshView();
    }

    /** Demolishes what stands on (x, y): a connector first, then a tenant, then the floor. */
    void demolish(int x, int y) {
        GameMap map = GameMap.getInstance();
        BattleGridCell cell = map.cells[y][x];
        if (cell.secondaryTarget != null) {
            // Index 1 of a cell's origin and size arrays is its connector and index 0 its tenant.
            BattleGridCell origin = map.cells[cell.targetY[1]][cell.targetX[1]];
            GridManager.finalizeNode(origin.renderer);
            Customer c = cell.secondaryTarget;
            for (int dx = 0; dx < origin.sizeW[1]; dx++) {
                for (int dy = 0; dy < origin.offsets[1]; dy++) {
                    map.cells[origin.targetY[1] + dy][origin.targetX[1] + dx].onCommand(2, origin.targetX[1] + dx, origin.targetY[1] + dy);
                }
            }
            // A connector with queueMode 2 becomes buildable again when torn down.
            if (c.queueMode == 2) {
                GameState.getInstance().unlockEvent(c);
            }
        } else {
            int answer = map.checkBuildCell(x, y);
            // Answer 3 leaves the cell as it is.
            if (answer == 3) {
                return;
            }
            if (answer == 1) {
                int ax = cell.targetX[0];
                int ay = cell.targetY[0];
                int w = cell.sizeW[0];
                int h = cell.offsets[0];
                if (cell.target.rentRate == 4) {
                    // An elevator's rows are unsealed before its cells are cleared.
                    GridManager.unsealRange(ax, ay, ay + h - 1);
                }
                for (int dy = 0; dy < h; dy++) {
                    for (int dx = 0; dx < w; dx++) {
                        map.cells[ay + dy][ax + dx].onCommand(1, ax + dx, ay + dy);
                    }
                }
            } else {
                cell.onCommand(0, x, y);
            }
        }
        refreshMall();
    }

    /** Leaves placing: the camera is kept inside the lot for a while. */
    private void endPlacing() {
        mode = 0;
        lineStart = null;
        draggingBuild = false;
        // Keeps the camera inside the lot for 10 frames.
        keepInsideFrames = 10;
        setCaption(AppData.labelStrings[4], AppData.labelStrings[0]);
    }

    @Override
    public boolean initialize() throws IOException {
        super.initialize();
        view = renderer;
        // Drops a release left over from before the mall opened.
        view.takeRelease();
        setCaption(AppData.labelStrings[4], AppData.labelStrings[0]);
        return true;
    }

    /** Sizes of the map area for the current view and zoom. */
    private void measure() {
        screenWidth = getScaledWidth();
        screenHeight = getScaledHeight();
        gameWidth = view.width();
        gameHeight = view.height();
    }

    /** A tap puts the cursor there and selects; a drag pans the map, which springs back inside. */
    private void handleTouch(MapCameraController camera) {
        if (view.checkFlag(1)) {
            if (view.checkFlag(0x10) && !draggingBuild) {
                // The first frame of a drag only starts panning, so a stale dragX gives no jump.
                if (!MapCameraController.panning) {
                    MapCameraController.panning = true;
                    MapCameraController.recentering = false;
                } else {
                    dragDX = view.posX - dragX;
                    dragDY = view.posY - dragY;
                    // Screen pixels become map pixels through the zoom; y is added because screen
                    // y runs down. Example: at zoom 200, a 10 pixel drag moves 5.
                    MapCameraController.cameraPos.x -= dragDX * 100 / zoomPercent;
                    MapCameraController.cameraPos.y += dragDY * 100 / zoomPercent;
                }
            }
            dragX = view.posX;
            dragY = view.posY;
        }
        int released = view.takeRelease();
        if (released != 0) {
            // A release without flag 0x10 is a tap.
            if ((released & 0x10) == 0) {
                // Maps the tap into map pixels around the 120-pixel centre of the view.
                MapCameraController.targetPos.x = view.posX * 100 / zoomPercent - 120 + MapCameraController.cameraPos.x;
                MapCameraController.targetPos.y = 120 + MapCameraController.cameraPos.y - view.posY * 100 / zoomPercent;
                camera.tileCoords = GameMap.getInstance().screenToCell(MapCameraController.targetPos.x,
                        MapCameraController.targetPos.y, camera.tileCoords);
                MapCameraController.highlightTimer = MapCameraController.highlightDuration;
                // A tap chooses what is under it, as an arrow key lets go of the guest picked before.
                if (camera.state == 5) {
                    MapCameraController.scopeTarget = null;
                }
                // The tap is handed on as a select key, so it takes the same path as the key.
                keys.tapKeys(0x100000);
            } else if (MapCameraController.panning) {
                MapCameraController.panning = false;
                MapCameraController.recentering = true;
                MapCameraController.flinging = true;
                // The fling keeps the last frame's drag as its speed.
                MapCameraController.flingVelX = dragDX;
                MapCameraController.flingVelY = dragDY;
                MapCameraController.clampCameraSpring();
            }
        }
    }

    /** Moves the clock by d ticks and runs what each new week, month and year brings. */
    void advanceClock(int d) {
        GameState gs = GameState.getInstance();
        int[] date = game.gameData.ints;
        int prevMonth = date[2];
        gs.advanceTime(d);
        date[4] += d;
        boolean week = false;
        boolean month = false;
        boolean year = false;
        // Loops so a step of more than a week still counts each week. Example: 10790 + 20 leaves
        // 10 ticks and adds a week.
        while (date[4] >= 10800) {
            date[3]++;
            date[4] -= 10800;
            week = true;
            if (date[3] >= 4) {
                date[2]++;
                month = true;
                if (date[2] >= 12) {
                    date[2] = 0;
                    date[1]++;
                    date[3] = 0;
                    year = true;
                    // Week and month are already reset; a new year skips the week reset below.
                    continue;
                }
                date[3] = 0;
            }
        }
        // Year, then month, then week work, in that order.
        if (year) {
            gs.rollOverSales();
        }
        if (month) {
            gs.startMonth();
            gs.rollWeather();
            gs.checkRankEvents();
            Visitor.getInstance().advanceDay();
            // Judged on the month that just ended.
            checkRankUp(gs, prevMonth);
        }
        if (week) {
            gs.updateEconomy();
            gs.checkUnlocks();
            for (ApartArea area : game.areas) {
                area.startNextProject();
            }
        }
    }

    /** After the first goals were announced, meeting all four goals in a month ranks the mall up. */
    void checkRankUp(GameState gs, int month) {
        // No rank-up before the first goals are shown or past stage 5.
        if (!gs.promoFlags || gs.stage >= 5) {
            return;
        }
        boolean[] goals = gs.checkGoals(0, month);
        for (boolean met : goals) {
            if (!met) {
                return;
            }
        }
        Dialog d = new Dialog(82, 0);
        // The window lists the goals just met, before the rank and the goals move on.
        d.text = d.describe();
        gs.rankUp(d);
        addDialog(d);
        // The goal marks restart for the next rank.
        java.util.Arrays.fill(gs.goalFlags, false);
    }

    @Override
    public boolean step() throws IOException, InterruptedException {
        super.step();
        measure();
        GameState gs = GameState.getInstance();
        MapCameraController camera = MapCameraController.getInstance();
        if (asked != null) {
            Dialog d = asked;
            // Cleared before answer, which can open the next window itself.
            asked = null;
            answer(askedFor, d.result);
        }
        handleTouch(camera);
        // The frame a window closes in, its key is not taken again by the mall.
        if (frameCount == 0) {
            keys.clear();
        }
        if (mode == 0) {
            camera.handleInput();
            // The menu opens only while browsing with no window up.
            if (AppData.isSoftKeyPressed(4) && !hasDialog()) {
                openMenu();
            }
        } else if (!hasDialog()) {
            if (AppData.isSoftKeyPressed(2)) {
                endPlacing();
            } else if (keys.isTriggered(0x100000)) {
                placeAt(camera.tileCoords[0], camera.tileCoords[1]);
            } else if (keys.isTriggered(1 << 10)) {
                // Key bit 10 turns a connector between its two ways.
                buildRotation = 1 - buildRotation;
            }
        }
        camera.update();
        advanceClock(TICKS);
        gs.update(TICKS);
        gs.updatePopups();
        for (int i = 0; i < gs.effects.length; i++) {
            gs.effects[i].advance();
        }
        GameMap map = GameMap.getInstance();
        map.updateCells();
        map.updateAnimations();
        UnitManager.getInstance().update();
        BattleManager.getInstance().update();
        Visitor.getInstance().tick(TICKS);
        for (ApartArea area : game.areas) {
            area.advance(TICKS);
        }
        if (messageFrames > 0) {
            messageFrames--;
        }
        // At most one queued window opens per frame, and only with the mall on top.
        if (!dialogs.isEmpty() && sceneManager.top() == this) {
            sceneManager.push(dialogs.remove(0));
        }
        return true;
    }

    /** One entry of the draw queue, as the art is laid out for each type. */
    private void drawQueued(Canvas g, int[] e) {
        UnitManager units = UnitManager.getInstance();
        int a = e[3];
        int b = e[4];
        int c = e[5];
        int x = e[6];
        int y = e[7];
        switch (e[0]) {
        case 2:
            AppData.drawFrameSpritesWithImage(g, x, y, game.iconSheet.animations[b], game.iconSheet.images[a], c);
            break;
        case 3:
            AppData.drawFrameSpritesWithImage(g, x, y, game.fontRegular.animations[b], game.fontRegular.images[a], c);
            break;
        case 5:
            g.drawImage(game.fontRegular.images[a], x, y);
            break;
        case 6:
            g.drawImage(game.spriteSheet.images[a], x, y);
            break;
        case 7:
        case 1000:
            AppData.drawFrameSpritesWithImage(g, x, y, game.spriteSheet.animations[a], game.spriteSheet.images[b], c);
            break;
        case 9:
            units.units[e[1]].drawHealthBar(g, x, y);
            break;
        case 10:
            units.units[e[1]].drawScorePopup(g, x, y);
            break;
        case 11:
            g.setBlend(1, 80, 175);
            g.setColor(0xffff80);
            g.fillRect(x, y - 32, 32, 32);
            g.setBlend(0, 255, 0);
            break;
        default:
            break;
        }
    }

    /** Draws the queued entries under the people (layers below 300) or over them, by layer. */
    private void drawQueuePart(Canvas g, boolean over) {
        Vector<int[]> part = new Vector<int[]>();
        for (int[] e : drawQueue) {
            // Layers below 300 go under the people and 300 and up over them.
            if ((e[2] >= 300) == over) {
                part.add(e);
            }
        }
        // List.sort is stable, so entries on the same layer keep the order they were queued in.
        part.sort((p, q) -> p[2] - q[2]);
        for (int[] e : part) {
            drawQueued(g, e);
        }
    }

    @Override
    public void draw(Canvas g) {
        super.draw(g);
        measure();
        GameState gs = GameState.getInstance();
        GameMap map = GameMap.getInstance();
        UnitManager units = UnitManager.getInstance();
        BattleManager vehicles = BattleManager.getInstance();
        int scale = g.getScale();
        // The map is drawn at the zoom; the scale is set back before the header and HUD.
        g.setScale(scale * zoomPercent / 100);
        map.drawScene(g);
        vehicles.drawBallShadows(g);
        units.tickUnits();
        units.renderUnits();
        map.drawCells(g);
        vehicles.drawBallMarkers();
        drawQueuePart(g, false);
        units.sortQueue();
        units.render(g);
        drawQueuePart(g, true);
        // The queue is emptied every frame, so drawings must be queued again each frame.
        drawQueue.removeAllElements();
        MapCameraController.getInstance().render(g);
        if (mode != 0) {
            drawPlacing(g);
        }
        gs.drawEffects(g);
        g.setScale(scale);
        map.drawHeader(g);
        drawHud(g, gs);
        gs.drawPopularityPopups(g);
        // The map's message is drawn when tryShowMessage gives false; otherwise the mall's own
        // message shows while its frames last.
        if (!map.tryShowMessage()) {
            drawMessage(g, map.message);
        } else if (messageFrames > 0) {
            drawMessage(g, message);
        }
    }

    /** Where the tenant chosen would go, or what would be demolished, at the cursor. */
    private void drawPlacing(Canvas g) {
        int[] cell = MapCameraController.getInstance().tileCoords;
        // gridToScreen gives a cell's bottom left; the markers are drawn down from the cell's top.
        int[] at = GameMap.getInstance().gridToScreen(new int[] { cell[0], cell[1] });
        at[1] -= MapCameraController.tileHeight + MapCameraController.tileSize;
        if (mode == REMOVE) {
            BattleGridCell.drawMarker(g, at[0], at[1], 0);
            return;
        }
        Customer t = game.tenantTypes[selectedIndex];
        boolean ok = GameMap.canPlace(t, cell[0], cell[1]);
        BattleGridCell.drawTypeIcon(g, t, at[0], at[1]);
        for (int dx = 0; dx < t.count; dx++) {
            // Marker 1 instead of 0 when the tenant can't go here; 2 marks a line's start.
            BattleGridCell.drawMarker(g, at[0] + dx * MapCameraController.tileWidth, at[1], ok ? 0 : 1);
        }
        if (lineStart != null) {
            int[] from = GameMap.getInstance().gridToScreen(new int[] { lineStart[0], lineStart[1] });
            BattleGridCell.drawMarker(g, from[0], from[1] - MapCameraController.tileHeight - MapCameraController.tileSize, 2);
        }
        g.setColor(0xffffff);
        g.drawString(t.displayName + (t.rentRate == 2 || t.rentRate == 3 ? (buildRotation == 0 ? " ↗" : " ↖") : ""), 3, view.height() - 34);
    }

    /** The top strip: date, money and popularity. */
    private void drawHud(Canvas g, GameState gs) {
        int w = view.width();
        int[] date = game.gameData.ints;
        g.setColor(0x182848);
        g.fillRect(0, 0, w, 22);
        g.setColor(0xffffff);
        // Year, month and week are stored from 0 and shown from 1.
        g.drawString(localizeFormat("<0>年<1>月<2>周", (date[1] + 1) + "\t" + (date[2] + 1) + "\t" + (date[3] + 1)), 3, 1);
        g.setColor(0xffe070);
        g.drawString(formatMoney("万元", game.gameData.longs[0]), w - 3, 1, 4);
        int cap = gs.getPopularityCap();
        g.setColor(0x404040);
        g.fillRect(3, 16, w - 6, 4);
        g.setColor(GameState.phase == 1 ? 0xff6040 : 0x60e060);
        // Example: width 240, popularity 50, cap 200 give 234 * 50 / 200 = 58 pixels. max keeps a
        // cap of 0 from dividing by zero.
        g.fillRect(3, 16, (w - 6) * Math.min(GameState.popularity, cap) / Math.max(cap, 1), 4);
    }

    /** A line of text at the bottom of the view. */
    private void drawMessage(Canvas g, String text) {
        if (text == null) {
            return;
        }
        int h = view.height();
        g.setBlend(1, 200, 55);
        g.setColor(0x000000);
        g.fillRect(0, h - 18, view.width(), 18);
        g.setBlend(0, 255, 0);
        g.setColor(0xffffff);
        g.drawString(text, view.width() / 2, h - 16, 2);
    }

    @Override
    public String toString() {
        return "MallScreen:" + mode;
    }
}
