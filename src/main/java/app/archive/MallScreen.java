package app.archive;

import java.io.IOException;
import java.util.Vector;

import app.AppData;
import app.battle.BattleManager;
import app.battle.GameMap;
import app.battle.MapCameraController;
import app.battle.UnitManager;
import app.game.Ticker;
import game.ApartArea;
import game.Customer2;
import game.GameState;
import game.Visitor;
import ralrarex.android.control.ControlEvent;
import ralrarex.android.ui.Canvas;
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
    /** The pointer while the map is dragged, and its last move. */
    private int dragX;
    private int dragY;
    private int dragDX;
    private int dragDY;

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
        AppData data = AppData.getInstance();
        data.gameData = new DataRecord(AppData.defaultSaveData, AppData.defaultFlags, AppData.defaultLongs,
                AppData.defaultStrings, AppData.dataBlobs);
        data.gameData.strings[0] = name;
        data.gameData.longs[0] = START_MONEY;
        GameState gs = GameState.getInstance();
        gs.visitors.removeAllElements();
        gs.queueList.removeAllElements();
        GameState.popularity = 0;
        GameState.phase = 0;
        GameState.phaseTimer = 0;
        gs.initialize();
        gs.collectItems();
        for (ApartArea area : data.areaScenes) {
            area.reset();
        }
        for (Customer2 guest : data.guestSlots) {
            guest.resetState();
            guest.reset();
        }
        Visitor.getInstance().reset();
        for (int i = 0; i < data.events.length; i++) {
            if (data.events[i].rentRate == 1) {
                selectedIndex = i;
            }
        }
        MapCameraController camera = MapCameraController.getInstance();
        GameMap.getInstance().initLevel();
        GameMap.getInstance().setupElevator();
        camera.initLayout();
        // The first goals are announced at once; later ones after each rank-up's wait.
        gs.promoFlags = true;
        addDialog(new Dialog(82, 1));
        FrameLimiter.getInstance().remove(this);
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
        view.takeRelease();
        setCaption(AppData.labelStrings[0], AppData.labelStrings[0]);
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
                if (!MapCameraController.panning) {
                    MapCameraController.panning = true;
                    MapCameraController.recentering = false;
                } else {
                    dragDX = view.posX - dragX;
                    dragDY = view.posY - dragY;
                    MapCameraController.cameraPos.x -= dragDX * 100 / zoomPercent;
                    MapCameraController.cameraPos.y += dragDY * 100 / zoomPercent;
                }
            }
            dragX = view.posX;
            dragY = view.posY;
        }
        int released = view.takeRelease();
        if (released != 0) {
            if ((released & 0x10) == 0) {
                MapCameraController.targetPos.x = view.posX * 100 / zoomPercent - 120 + MapCameraController.cameraPos.x;
                MapCameraController.targetPos.y = 120 + MapCameraController.cameraPos.y - view.posY * 100 / zoomPercent;
                camera.tileCoords = GameMap.getInstance().screenToCell(MapCameraController.targetPos.x,
                        MapCameraController.targetPos.y, camera.tileCoords);
                MapCameraController.highlightTimer = MapCameraController.highlightDuration;
                keys.setKeyMask(0x100000);
            } else if (MapCameraController.panning) {
                MapCameraController.panning = false;
                MapCameraController.recentering = true;
                MapCameraController.flinging = true;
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
                    continue;
                }
                date[3] = 0;
            }
        }
        if (year) {
            gs.rollOverSales();
        }
        if (month) {
            gs.startMonth();
            gs.rollWeather();
            gs.checkRankEvents();
            Visitor.getInstance().advanceDay();
            checkRankUp(gs, prevMonth);
        }
        if (week) {
            gs.updateEconomy();
            gs.checkUnlocks();
            for (ApartArea area : game.areaScenes) {
                area.startNextProject();
            }
        }
    }

    /** After the first goals were announced, meeting all four goals in a month ranks the mall up. */
    void checkRankUp(GameState gs, int month) {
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
        gs.rankUp(d);
        addDialog(d);
        java.util.Arrays.fill(gs.goalFlags, false);
    }

    @Override
    public boolean step() throws IOException, InterruptedException {
        super.step();
        measure();
        GameState gs = GameState.getInstance();
        MapCameraController camera = MapCameraController.getInstance();
        handleTouch(camera);
        camera.handleInput();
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
        for (ApartArea area : game.areaScenes) {
            area.advance(TICKS);
        }
        if (messageFrames > 0) {
            messageFrames--;
        }
        if (!dialogs.isEmpty() && hud.top() == this) {
            hud.push(dialogs.remove(0));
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
    private void drawQueue(Canvas g, boolean over) {
        Vector<int[]> part = new Vector<int[]>();
        for (int[] e : drawQueue) {
            if ((e[2] >= 300) == over) {
                part.add(e);
            }
        }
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
        g.setScale(scale * zoomPercent / 100);
        map.drawScene(g);
        vehicles.drawBallShadows(g);
        units.tickUnits();
        units.renderUnits();
        map.drawCells(g);
        vehicles.drawBallMarkers();
        drawQueue(g, false);
        units.sortQueue();
        units.render(g);
        drawQueue(g, true);
        drawQueue.removeAllElements();
        MapCameraController.getInstance().render(g);
        gs.drawEffects(g);
        g.setScale(scale);
        map.drawHeader(g);
        drawHud(g, gs);
        gs.drawPopularityPopups(g);
        if (!map.tryShowMessage()) {
            drawMessage(g, map.message);
        } else if (messageFrames > 0) {
            drawMessage(g, message);
        }
    }

    /** The top strip: date, money and popularity. */
    private void drawHud(Canvas g, GameState gs) {
        int w = view.width();
        int[] date = game.gameData.ints;
        g.setColor(0x182848);
        g.fillRect(0, 0, w, 22);
        g.setColor(0xffffff);
        g.drawString(localizeFormat("<0>年<1>月<2>周", (date[1] + 1) + "\t" + (date[2] + 1) + "\t" + (date[3] + 1)), 3, 1);
        g.setColor(0xffe070);
        g.drawString(formatMoney("万元", game.gameData.longs[0]), w - 3, 1, 4);
        int cap = gs.getPopularityCap();
        g.setColor(0x404040);
        g.fillRect(3, 16, w - 6, 4);
        g.setColor(GameState.phase == 1 ? 0xff6040 : 0x60e060);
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
