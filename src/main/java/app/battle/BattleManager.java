/*
 * Drives three small pools of animated actors on the battle grid: two unit slots, two foe slots
 * and three ball slots, each kept as parallel arrays indexed by slot. The spawn methods fill a
 * slot in ring order and leave it parked, restartUnits launches every active slot, and update
 * advances each slot one tick through its phase machine: it stops near a grid column or row,
 * pauses, then leaves and calls MallScreen.resetState. When an actor stops, the grid cell it
 * serves is checked, and if that cell's target is blocked UnitManager is asked to spawn from the
 * matching side. The draw methods and the lane status queries read the same arrays, and readState
 * and writeState persist them. The static stageMode and specialMode flags gate which extra lane
 * icons drawIcon shows.
 */
package app.battle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.AppData;
import app.archive.MallScreen;
import game.BattleGridCell;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;

/**
 * Holds all actor state in public parallel arrays, so other classes can read or change slots
 * directly; every loop here assumes the pool sizes of 2, 2 and 3 set in the constructor.
 */
public final class BattleManager {

    private static BattleManager instance = null;

    /**
     * Created on the first call and reused afterwards; the constructor stays public, so a
     * separately built manager would hold its own slots while the static mode flags stay shared.
     */
    public static BattleManager getInstance() {
        if (instance == null) {
            instance = new BattleManager();
        }
        return instance;
    }

    public static int fieldSpacing = 20;

    /**
     * Set to 1 by spawnUnit for lane 5 and restored by readState; while it is 0, drawIcon also
     * draws the extra images for unit codes 2, 3 and 4.
     */
    public static int stageMode = 0;

    private final int limitA = 50;

    private final int limitB = 50;

    private final int limitC = 50;

    public static int waveSizeA = 8;

    public static int laneCountA = 5;

    public static int waveSizeB = 10;

    public static int spawnDelayA = 20;

    public static int spawnDelayB = 60;

    public static int spawnDelayC = 60;

    public static int waveSizeC = 8;

    public static int spawnDelayD = 60;

    /**
     * Set by spawnFoe (1 for lane 5, else 0) and cleared by update whenever an active foe sits
     * outside lane 5; gates foe codes 12, 13 and 14 in drawIcon the way stageMode gates unit
     * codes.
     */
    public static int specialMode = 0;

    private final int stateIdle = 0;

    private final int stateActive = 1;

    private final int stateHold = 2;

    private final int stateDone = 3;

    /**
     * Frame counter advanced once per update; drawBallMarkers derives animation frames from it.
     */
    private int tick;

    private final int unitSize = 3;

    private final float rowStep = 30.0F;

    private final float rowOffset = -20.0F;

    /**
     * Reused as the output vector of GameMap.cellToPos, the left one in the unit path and the
     * right one in the foe path.
     */
    private Vec3 leftPathCache = new Vec3();

    private Vec3 rightPathCache = new Vec3();

    /**
     * Screen-point buffers handed to MapCameraController.worldToScreenInto; the returned array is
     * read as the projected point, and each draw pass uses its own buffer.
     */
    private int[] projectionBufA = new int[2];

    private int[] projectionBufB = new int[2];

    private int[] projectionBufC = new int[2];

    /**
     * Kept as two separate buffers because drawBallShadows holds the cell's and the ball's
     * projected points at the same time.
     */
    private int[] labelPosBufA = new int[2];

    private int[] labelPosBufB = new int[2];

    private Vec3 labelPoint = new Vec3();

    private int[] projectionBufD = new int[2];

    /**
     * Per-unit result of the visibility pass in drawUnitHover: the slot's lane when its marker box
     * passed AppData.inRange, otherwise -1; its two entries match the two unit slots.
     */
    private int[] hitLaneA = new int[2];

    private int[] projectionBufE = new int[2];

    /**
     * Same role as hitLaneA, filled by drawFoeHover for the two foe slots.
     */
    private int[] hitLaneB = new int[2];

    /**
     * Supplies the sprite sheet images and mallScreen used by every draw method.
     */
    public AppData board;

    /**
     * Unit slot arrays indexed by slot 0 or 1: position, per-tick velocity and per-tick
     * acceleration in world units; unitActive marks which slots are in use.
     */
    public Vec3[] unitPos;

    public Vec3[] unitVel;

    public Vec3[] unitAcc;

    public boolean[] unitActive;

    /**
     * The lane sets the world y of the unit's path; the unit halts once its cell column equals
     * unitCol + 1.
     */
    public int[] unitLane;

    public int[] unitCol;

    /**
     * Column and row from GameMap.posToCell, refreshed while moving; element 0 is the column
     * compared against unitCol.
     */
    public int[][] unitCell;

    /**
     * 0 parked (update skips the slot), 1 arriving, 2 pausing for 50 ticks, 3 departing; spawnUnit
     * sets 0 and restartUnits sets 1, so a newly spawned unit moves only after a restart.
     */
    private int[] unitPhase;

    private int[] unitTimer;

    /**
     * Next unit slot to fill; it cycles 0, 1, 0, so a third spawn overwrites the first.
     */
    public int slotIndex;

    public Vec3[] foePos;

    public Vec3[] foeVel;

    public Vec3[] foeAcc;

    public boolean[] foeActive;

    public int[] foeLane;

    public int[] foeCol;

    public int[][] foeCell;

    /**
     * Same meaning as unitPhase for foes: 0 parked, 1 arriving, 2 pausing, 3 departing.
     */
    private int[] foeState;

    private int[] foeTimer;

    /**
     * Next foe slot to fill, cycling 0, 1 like slotIndex.
     */
    public int foeIndex;

    public Vec3[] ballPos;

    /**
     * Position before the latest phase-1 step, so the crossing tests can tell whether the target
     * was reached or passed.
     */
    public Vec3[] ballPrevPos;

    /**
     * Point the current leg heads for: the approach point during phase 1, and the exit point
     * chosen at the end of phase 2.
     */
    public Vec3[] ballTarget;

    /**
     * Position captured when phase 3 begins; the rise speed and the height in phase 3 are measured
     * from it.
     */
    public Vec3[] ballHome;

    public Vec3[] ballStep;

    public Vec3[] ballHold;

    public boolean[] ballActive;

    /**
     * 0 when moving toward smaller x or after a pause, 1 when moving toward larger x;
     * drawBallMarkers adds it to 34 to choose the sprite.
     */
    public int[] ballFacing;

    /**
     * Cell from posToCell, refreshed at the end of each update for every active ball;
     * drawBallShadows indexes the map with its column.
     */
    public int[][] ballCell;

    /**
     * Element 0 is the column and element 1 the row given to spawnBall; together they choose the
     * approach point, the entry row (row + 3) and the map cell checked when the ball stops.
     */
    public int[][] ballGridPos;

    /**
     * 0 parked, 1 approaching, 2 pausing for 50 ticks, 3 leaving; ballSubPhase orders the legs
     * within phases 1 and 3.
     */
    public int[] ballPhase;

    public int[] ballTimer;

    public int[] ballSubPhase;

    /**
     * Next ball slot, cycling 0, 1, 2, so a fourth ball replaces the first.
     */
    public int ballIndex;

    /**
     * Every Vec3 slot is created once here and afterwards updated through set, add and copyFrom
     * rather than replaced.
     */
    public BattleManager() {
        this.board = AppData.getInstance();
        this.unitPos = new Vec3[2];
        this.unitVel = new Vec3[2];
        this.unitAcc = new Vec3[2];
        this.unitActive = new boolean[2];
        this.unitLane = new int[2];
        this.unitCol = new int[2];
        this.unitCell = new int[2][2];
        this.unitPhase = new int[2];
        this.unitTimer = new int[2];
        for (int i = 0; i < 2; ++i) {
            this.unitPos[i] = new Vec3();
            this.unitVel[i] = new Vec3();
            this.unitAcc[i] = new Vec3();
            this.unitActive[i] = false;
        }
        this.slotIndex = 0;
        this.foePos = new Vec3[2];
        this.foeVel = new Vec3[2];
        this.foeAcc = new Vec3[2];
        this.foeActive = new boolean[2];
        this.foeLane = new int[2];
        this.foeCol = new int[2];
        this.foeCell = new int[2][2];
        this.foeState = new int[2];
        this.foeTimer = new int[2];
        for (int i = 0; i < 2; ++i) {
            this.foePos[i] = new Vec3();
            this.foeVel[i] = new Vec3();
            this.foeAcc[i] = new Vec3();
            this.foeActive[i] = false;
        }
        this.foeIndex = 0;
        this.ballPos = new Vec3[3];
        this.ballPrevPos = new Vec3[3];
        this.ballTarget = new Vec3[3];
        this.ballHome = new Vec3[3];
        this.ballStep = new Vec3[3];
        this.ballHold = new Vec3[3];
        this.ballActive = new boolean[3];
        this.ballFacing = new int[3];
        this.ballCell = new int[3][2];
        this.ballGridPos = new int[3][2];
        this.ballPhase = new int[3];
        this.ballTimer = new int[3];
        this.ballSubPhase = new int[3];
        for (int i = 0; i < 3; ++i) {
            this.ballPos[i] = new Vec3();
            this.ballPrevPos[i] = new Vec3();
            this.ballTarget[i] = new Vec3();
            this.ballHome[i] = new Vec3();
            this.ballStep[i] = new Vec3();
            this.ballHold[i] = new Vec3();
            this.ballActive[i] = false;
        }
        this.ballIndex = 0;
    }

    /**
     * Clears every active unit in the lane, which can be both slots; slot data and slotIndex are
     * left as they are, so the next spawn still fills slots in ring order.
     */
    public final void removeUnitsInLane(int lane) {
        for (int i = 0; i < 2; ++i) {
            if (this.unitActive[i] && lane == this.unitLane[i]) {
                this.unitActive[i] = false;
            }
        }
    }

    /**
     * Fills the slot at slotIndex whatever it held and parks it in phase 0 at x = -5000 with speed
     * 25; for lane 2 the y is minWorldY + 2 * stepY.
     */
    public final void spawnUnit(int col, int lane) {
        this.unitActive[this.slotIndex] = true;
        this.unitPos[this.slotIndex].set(-5000.0F, MapCameraController.minWorldY + MapCameraController.stepY * lane, 0.0F);
        this.unitVel[this.slotIndex].set(25.0F, 0.0F, 0.0F);
        this.unitAcc[this.slotIndex].set(0.0F, 0.0F, 0.0F);
        this.unitLane[this.slotIndex] = lane;
        this.unitCol[this.slotIndex] = col;
        this.unitPhase[this.slotIndex] = 0;
        this.unitTimer[this.slotIndex] = 0;
        this.slotIndex = (this.slotIndex + 1) % 2;
        // A lane-5 unit sets stageMode to 1; no code here sets it back to 0 apart from readState.
        if (lane == 5) {
            stageMode = 1;
        }
    }

    /**
     * Reads fields in exactly the order writeState writes them: the two mode ints, then for each
     * slot a flag followed by that slot's fields only when the flag is true. Slots read as
     * inactive keep the values they held before, and slotIndex, foeIndex, ballIndex and tick are
     * not in the stream, so they keep their current values.
     */
    public final void readState(InputStream s) throws IOException {
        stageMode = StreamUtil.readInt(s);
        specialMode = StreamUtil.readInt(s);
        int i;
        for (i = 0; i < 2; i++) {
            this.unitActive[i] = StreamUtil.readBoolean(s);
            if (this.unitActive[i]) {
                // Floats are stored as raw IEEE bits, so positions and speeds come back bit for
                // bit, including the sign of zero and non-finite values.
                this.unitPos[i].x = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.unitPos[i].y = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.unitPos[i].z = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.unitVel[i].x = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.unitVel[i].y = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.unitVel[i].z = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.unitAcc[i].x = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.unitAcc[i].y = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.unitAcc[i].z = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.unitLane[i] = StreamUtil.readInt(s);
                this.unitCol[i] = StreamUtil.readInt(s);
                this.unitCell[i][0] = StreamUtil.readInt(s);
                this.unitCell[i][1] = StreamUtil.readInt(s);
                this.unitPhase[i] = StreamUtil.readInt(s);
                this.unitTimer[i] = StreamUtil.readInt(s);
            }
        }
        for (i = 0; i < 2; i++) {
            this.foeActive[i] = StreamUtil.readBoolean(s);
            if (this.foeActive[i]) {
                this.foePos[i].x = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.foePos[i].y = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.foePos[i].z = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.foeVel[i].x = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.foeVel[i].y = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.foeVel[i].z = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.foeAcc[i].x = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.foeAcc[i].y = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.foeAcc[i].z = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.foeLane[i] = StreamUtil.readInt(s);
                this.foeCol[i] = StreamUtil.readInt(s);
                this.foeCell[i][0] = StreamUtil.readInt(s);
                this.foeCell[i][1] = StreamUtil.readInt(s);
                this.foeState[i] = StreamUtil.readInt(s);
                this.foeTimer[i] = StreamUtil.readInt(s);
            }
        }
        for (i = 0; i < 3; i++) {
            this.ballActive[i] = StreamUtil.readBoolean(s);
            if (this.ballActive[i]) {
                this.ballPos[i].x = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.ballPos[i].y = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.ballPos[i].z = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.ballPrevPos[i].x = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.ballPrevPos[i].y = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.ballPrevPos[i].z = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.ballTarget[i].x = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.ballTarget[i].y = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.ballTarget[i].z = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.ballHome[i].x = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.ballHome[i].y = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.ballHome[i].z = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.ballStep[i].x = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.ballStep[i].y = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.ballStep[i].z = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.ballHold[i].x = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.ballHold[i].y = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.ballHold[i].z = Float.intBitsToFloat(StreamUtil.readInt(s));
                this.ballFacing[i] = StreamUtil.readInt(s);
                this.ballCell[i][0] = StreamUtil.readInt(s);
                this.ballCell[i][1] = StreamUtil.readInt(s);
                this.ballGridPos[i][0] = StreamUtil.readInt(s);
                this.ballGridPos[i][1] = StreamUtil.readInt(s);
                this.ballPhase[i] = StreamUtil.readInt(s);
                this.ballTimer[i] = StreamUtil.readInt(s);
                this.ballSubPhase[i] = StreamUtil.readInt(s);
            }
        }
    }

    /**
     * Mirror of readState; a new field must go in the same position in both methods, or later
     * loads will read every following value misaligned.
     */
    public final void writeState(OutputStream s) throws IOException {
        StreamUtil.writeInt(s, stageMode);
        StreamUtil.writeInt(s, specialMode);
        int i;
        for (i = 0; i < 2; i++) {
            StreamUtil.writeBoolean(s, this.unitActive[i]);
            // An inactive slot costs one boolean, so a stream with all slots idle holds two ints
            // and seven booleans.
            if (this.unitActive[i]) {
                StreamUtil.writeInt(s, Float.floatToIntBits(this.unitPos[i].x));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.unitPos[i].y));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.unitPos[i].z));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.unitVel[i].x));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.unitVel[i].y));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.unitVel[i].z));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.unitAcc[i].x));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.unitAcc[i].y));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.unitAcc[i].z));
                StreamUtil.writeInt(s, this.unitLane[i]);
                StreamUtil.writeInt(s, this.unitCol[i]);
                StreamUtil.writeInt(s, this.unitCell[i][0]);
                StreamUtil.writeInt(s, this.unitCell[i][1]);
                StreamUtil.writeInt(s, this.unitPhase[i]);
                StreamUtil.writeInt(s, this.unitTimer[i]);
            }
        }
        for (i = 0; i < 2; i++) {
            StreamUtil.writeBoolean(s, this.foeActive[i]);
            if (this.foeActive[i]) {
                StreamUtil.writeInt(s, Float.floatToIntBits(this.foePos[i].x));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.foePos[i].y));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.foePos[i].z));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.foeVel[i].x));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.foeVel[i].y));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.foeVel[i].z));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.foeAcc[i].x));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.foeAcc[i].y));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.foeAcc[i].z));
                StreamUtil.writeInt(s, this.foeLane[i]);
                StreamUtil.writeInt(s, this.foeCol[i]);
                StreamUtil.writeInt(s, this.foeCell[i][0]);
                StreamUtil.writeInt(s, this.foeCell[i][1]);
                StreamUtil.writeInt(s, this.foeState[i]);
                StreamUtil.writeInt(s, this.foeTimer[i]);
            }
        }
        for (i = 0; i < 3; i++) {
            StreamUtil.writeBoolean(s, this.ballActive[i]);
            if (this.ballActive[i]) {
                StreamUtil.writeInt(s, Float.floatToIntBits(this.ballPos[i].x));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.ballPos[i].y));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.ballPos[i].z));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.ballPrevPos[i].x));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.ballPrevPos[i].y));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.ballPrevPos[i].z));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.ballTarget[i].x));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.ballTarget[i].y));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.ballTarget[i].z));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.ballHome[i].x));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.ballHome[i].y));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.ballHome[i].z));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.ballStep[i].x));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.ballStep[i].y));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.ballStep[i].z));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.ballHold[i].x));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.ballHold[i].y));
                StreamUtil.writeInt(s, Float.floatToIntBits(this.ballHold[i].z));
                StreamUtil.writeInt(s, this.ballFacing[i]);
                StreamUtil.writeInt(s, this.ballCell[i][0]);
                StreamUtil.writeInt(s, this.ballCell[i][1]);
                StreamUtil.writeInt(s, this.ballGridPos[i][0]);
                StreamUtil.writeInt(s, this.ballGridPos[i][1]);
                StreamUtil.writeInt(s, this.ballPhase[i]);
                StreamUtil.writeInt(s, this.ballTimer[i]);
                StreamUtil.writeInt(s, this.ballSubPhase[i]);
            }
        }
    }

    /**
     * Runs two passes over the unit slots: the first decides which markers fit the scaled screen,
     * the second draws three copies of image 49 above each unit that fits and is not parked.
     */
    public final void drawUnitHover(Canvas g) {
        int i;
        for (i = 0; i < this.hitLaneA.length; i++) {
            // Reset on every call, so a slot that has since become inactive does not keep an old
            // lane.
            this.hitLaneA[i] = -1;
        }
        for (i = 0; i < 2; i++) {
            if (this.unitActive[i]) {
                int[] pos = MapCameraController.worldToScreenInto(this.unitPos[i], this.projectionBufD);
                Image img = this.board.spriteSheet.images[49];
                int imgW = img.getWidth();
                int imgH = img.getHeight();
                // The tested box spans three image widths left of the projected x and sits
                // tileSize + 4 pixels above the projected y, the band the copies are drawn in.
                if (AppData.inRange(pos[0] - imgW * 3, pos[1] - imgH - MapCameraController.tileSize - 4,
                        pos[0], pos[1] - MapCameraController.tileSize - 4,
                        MallScreen.getScaledWidth(), MallScreen.getScaledHeight())) {
                    this.hitLaneA[i] = this.unitLane[i];
                }
            }
        }
        for (i = 0; i < 2; i++) {
            if (this.unitActive[i] && this.hitLaneA[i] != -1 && this.unitPhase[i] != 0) {
                int[] pos = MapCameraController.worldToScreenInto(this.unitPos[i], this.projectionBufA);
                Image img = this.board.spriteSheet.images[49];
                int imgW = img.getWidth();
                int imgH = img.getHeight();
                // Each copy starts imgW - 6 pixels right of the previous one, so neighbours
                // overlap by 6 pixels; with imgW 10 and projected x 100 they start at 82, 86 and
                // 90.
                g.drawImage(this.board.spriteSheet.images[49], pos[0] - imgW - imgW * 2 + 12, pos[1] - imgH - MapCameraController.tileSize - 4);
                g.drawImage(this.board.spriteSheet.images[49], pos[0] - imgW - imgW * 1 + 6, pos[1] - imgH - MapCameraController.tileSize - 4);
                g.drawImage(this.board.spriteSheet.images[49], pos[0] - imgW - imgW * 0, pos[1] - imgH - MapCameraController.tileSize - 4);
            }
        }
    }

    /**
     * Draws the icon for a status code from getLaneStatus (0 to 4) or getFoeStatus (10 to 14) at
     * x, y; the two ranges differ in the base sprite for codes 2 and 12 and in which flag gates
     * the extra images.
     */
    public final void drawIcon(Canvas g, int behavior, int x, int y) {
        // Codes 10 and 0 draw nothing and 11 and 1 always draw. Codes 12 and 2 always draw their
        // base image, plus image 51 one tileHeight lower while the flag is 0. Codes 13/3 and 14/4
        // draw only while the flag is 0, and any other code draws nothing.
        if (behavior >= 10) {
            if (behavior == 10) {
                return;
            }
            if (behavior == 11) {
                g.drawImage(this.board.spriteSheet.images[54], x, y);
            } else if (behavior == 12) {
                g.drawImage(this.board.spriteSheet.images[108], x, y);
                if (specialMode == 0) {
                    g.drawImage(this.board.spriteSheet.images[51], x, MapCameraController.tileHeight + y);
                }
            } else if (behavior == 13) {
                if (specialMode == 0) {
                    g.drawImage(this.board.spriteSheet.images[53], x, y);
                }
            } else if (behavior == 14 && specialMode == 0) {
                g.drawImage(this.board.spriteSheet.images[52], x, y);
            }
            return;
        }
        if (behavior != 0) {
            if (behavior == 1) {
                g.drawImage(this.board.spriteSheet.images[54], x, y);
            } else if (behavior == 2) {
                g.drawImage(this.board.spriteSheet.images[50], x, y);
                if (stageMode == 0) {
                    g.drawImage(this.board.spriteSheet.images[51], x, MapCameraController.tileHeight + y);
                }
            } else if (behavior == 3) {
                if (stageMode == 0) {
                    g.drawImage(this.board.spriteSheet.images[53], x, y);
                }
            } else if (behavior == 4 && stageMode == 0) {
                g.drawImage(this.board.spriteSheet.images[52], x, y);
            }
        }
    }

    /**
     * Advances every slot by one tick: units, then foes, then balls. Slots in phase or state 0 do
     * not move, but active balls still get ballCell refreshed.
     */
    public final void update() {
        // Keeps the counter non-negative: at Integer.MAX_VALUE - 1 the sum is MAX_VALUE, whose
        // remainder is 0, so the int never overflows.
        this.tick = (this.tick + 1) % Integer.MAX_VALUE;
        for (int i = 0; i < 2; i++) {
            if (this.unitActive[i] && this.unitPhase[i] != 0) {
                if (this.unitPhase[i] == 1) {
                    // Arriving: brake as the unit approaches the column before its target.
                    GameMap.getInstance();
                    this.unitCell[i] = GameMap.posToCell(this.unitPos[i], this.unitCell[i]);
                    // The braking window covers cells col - 1 and col. The target speed comes from
                    // interpolateClamped given the x offset from cell col - 1, the range 0 to 2 *
                    // stepX and the speeds 25 and 2.5. Acceleration -1 is applied only while the
                    // unit is faster than that target.
                    if (this.unitCell[i][0] >= this.unitCol[i] - 1 && this.unitCell[i][0] <= this.unitCol[i]) {
                        GameMap.getInstance();
                        Vec3 cellPos = GameMap.cellToPos(this.unitCol[i] - 1, this.unitLane[i], this.leftPathCache);
                        float vel = MathUtil.interpolateClamped(this.unitPos[i].x - cellPos.x, 0.0F, 2.0F * MapCameraController.stepX, 25.0F, 2.5F, true);
                        if (this.unitVel[i].x > vel) {
                            this.unitAcc[i].x = -1.0F;
                        } else {
                            this.unitAcc[i].x = 0.0F;
                        }
                    }
                    // Velocity is updated before position, so an acceleration set this tick
                    // already affects this tick's move.
                    this.unitVel[i].add(this.unitAcc[i]);
                    this.unitPos[i].add(this.unitVel[i]);
                    GameMap.getInstance();
                    this.unitCell[i] = GameMap.posToCell(this.unitPos[i], this.unitCell[i]);
                    // The stop test is an exact column match on col + 1; the unit then stands
                    // still in phase 2 until its 50-tick pause ends.
                    if (this.unitCell[i][0] == this.unitCol[i] + 1) {
                        this.unitAcc[i].set(0.0F, 0.0F, 0.0F);
                        this.unitVel[i].set(0.0F, 0.0F, 0.0F);
                        this.unitPhase[i] = 2;
                        // The cell at [lane][col] names its first target through targetX[0] and
                        // targetY[0]; UnitManager spawns from the bottom at the unit's column and
                        // lane only when that target cell is blocked.
                        BattleGridCell gc = GameMap.getInstance().cells[this.unitLane[i]][this.unitCol[i]];
                        if (GameMap.getInstance().cells[gc.targetY[0]][gc.targetX[0]].blocked) {
                            UnitManager.getInstance().spawnFromBottom(this.unitCol[i], this.unitLane[i]);
                        }
                    }
                } else if (this.unitPhase[i] == 2) {
                    // Counts 50 ticks, then switches to phase 3 with the timer back at 0 for the
                    // next pause.
                    this.unitTimer[i]++;
                    if (this.unitTimer[i] >= 50) {
                        this.unitTimer[i] = 0;
                        this.unitPhase[i] = 3;
                    }
                } else if (this.unitPhase[i] == 3) {
                    // Departing: accelerate away and reset once off screen.
                    GameMap.getInstance();
                    this.unitCell[i] = GameMap.posToCell(this.unitPos[i], this.unitCell[i]);
                    // Acceleration is +1 while the unit is slower than a target speed taken from
                    // the offset past cell col + 1, over 0 to 2 * stepX with speeds 2.5 and 25.
                    // Outside cells col + 1 to col + 2 the last acceleration stays in effect.
                    if (this.unitCell[i][0] >= this.unitCol[i] + 1 && this.unitCell[i][0] <= this.unitCol[i] + 2) {
                        GameMap.getInstance();
                        Vec3 cellPos = GameMap.cellToPos(this.unitCol[i] + 1, this.unitLane[i], this.leftPathCache);
                        float vel = MathUtil.interpolateClamped(this.unitPos[i].x - cellPos.x, 0.0F, 2.0F * MapCameraController.stepX, 2.5F, 25.0F, true);
                        if (this.unitVel[i].x < vel) {
                            this.unitAcc[i].x = 1.0F;
                        } else {
                            this.unitAcc[i].x = 0.0F;
                        }
                    }
                    this.unitVel[i].add(this.unitAcc[i]);
                    this.unitPos[i].add(this.unitVel[i]);
                    // Past x = 6000 the unit is parked again at x = -5000 in phase 0 and
                    // MallScreen.resetState runs; the slot stays active, so restartUnits can
                    // launch it again.
                    if (this.unitPos[i].x > 6000.0F) {
                        this.unitPos[i].x = -5000.0F;
                        this.unitPhase[i] = 0;
                        MallScreen.resetState();
                    }
                }
            }
        }
        for (int i = 0; i < 2; i++) {
            if (this.foeActive[i]) {
                // Any active foe outside lane 5 clears specialMode, even when the other slot holds
                // a lane-5 foe.
                if (this.foeLane[i] != 5) {
                    specialMode = 0;
                }
                // Foes follow the same arrive, pause and depart motion as units, using
                // rightPathCache; they differ in the cell checked on stopping and the spawn
                // direction.
                if (this.foeState[i] != 0) {
                    if (this.foeState[i] == 1) {
                        GameMap.getInstance();
                        this.foeCell[i] = GameMap.posToCell(this.foePos[i], this.foeCell[i]);
                        if (this.foeCell[i][0] >= this.foeCol[i] - 1 && this.foeCell[i][0] <= this.foeCol[i]) {
                            GameMap.getInstance();
                            Vec3 cellPos = GameMap.cellToPos(this.foeCol[i] - 1, this.foeLane[i], this.rightPathCache);
                            float vel = MathUtil.interpolateClamped(this.foePos[i].x - cellPos.x, 0.0F, 2 * MapCameraController.stepX, 25.0F, 2.5F, true);
                            if (this.foeVel[i].x > vel) {
                                this.foeAcc[i].x = -1.0F;
                            } else {
                                this.foeAcc[i].x = 0.0F;
                            }
                        }
                        this.foeVel[i].add(this.foeAcc[i]);
                        this.foePos[i].add(this.foeVel[i]);
                        GameMap.getInstance();
                        this.foeCell[i] = GameMap.posToCell(this.foePos[i], this.foeCell[i]);
                        if (this.foeCell[i][0] == this.foeCol[i] + 1) {
                            this.foeAcc[i].set(0.0F, 0.0F, 0.0F);
                            this.foeVel[i].set(0.0F, 0.0F, 0.0F);
                            this.foeState[i] = 2;
                            // Unlike the unit path, the checked cell is one column further on,
                            // [lane][col + 1], and a blocked target triggers spawnFromLeft.
                            BattleGridCell gc = GameMap.getInstance().cells[this.foeLane[i]][this.foeCol[i] + 1];
                            if (GameMap.getInstance().cells[gc.targetY[0]][gc.targetX[0]].blocked) {
                                UnitManager.getInstance().spawnFromLeft(this.foeCol[i], this.foeLane[i]);
                            }
                        }
                    } else if (this.foeState[i] == 2) {
                        // 50-tick pause, then state 3 with the timer cleared.
                        this.foeTimer[i]++;
                        if (this.foeTimer[i] >= 50) {
                            this.foeTimer[i] = 0;
                            this.foeState[i] = 3;
                        }
                    } else if (this.foeState[i] == 3) {
                        GameMap.getInstance();
                        this.foeCell[i] = GameMap.posToCell(this.foePos[i], this.foeCell[i]);
                        if (this.foeCell[i][0] >= this.foeCol[i] + 1 && this.foeCell[i][0] <= this.foeCol[i] + 2) {
                            GameMap.getInstance();
                            Vec3 cellPos = GameMap.cellToPos(this.foeCol[i] + 1, this.foeLane[i], this.rightPathCache);
                            float vel = MathUtil.interpolateClamped(this.foePos[i].x - cellPos.x, 0.0F, 2.0F * MapCameraController.stepX, 2.5F, 25.0F, true);
                            if (this.foeVel[i].x < vel) {
                                this.foeAcc[i].x = 1.0F;
                            } else {
                                this.foeAcc[i].x = 0.0F;
                            }
                        }
                        this.foeVel[i].add(this.foeAcc[i]);
                        this.foePos[i].add(this.foeVel[i]);
                        // Past x = 6000 the foe is parked at x = -5000 in state 0 and stays
                        // active, as units do.
                        if (this.foePos[i].x > 6000.0F) {
                            this.foePos[i].x = -5000.0F;
                            this.foeState[i] = 0;
                            MallScreen.resetState();
                        }
                    }
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            if (this.ballActive[i]) {
                if (this.ballPhase[i] != 0) {
                    if (this.ballPhase[i] == 1) {
                        // Remember the position before moving to detect passing the target.
                        this.ballPrevPos[i].copyFrom(this.ballPos[i]);
                        float vel;
                        if (this.ballSubPhase[i] == 0) {
                            // Horizontal leg: the speed comes from interpolateClamped given |dx|
                            // to the target, over stepX down to 0, with speeds 30 and 3. It is
                            // negated when the target lies to the left, which also sets facing 0.
                            vel = MathUtil.interpolateClamped(Math.abs(this.ballPos[i].x - this.ballTarget[i].x),
                                    MapCameraController.stepX, 0.0F, 30.0F, 3.0F, true);
                            if (this.ballPos[i].x > this.ballTarget[i].x) {
                                vel = -vel;
                                this.ballFacing[i] = 0;
                            } else {
                                this.ballFacing[i] = 1;
                            }
                            this.ballStep[i].set(vel, 0.0F, 0.0F);
                            this.ballPos[i].add(this.ballStep[i]);
                            // The product of the offsets before and after the step is zero or
                            // negative exactly when the ball reached or crossed the target. For
                            // example, with target 90, previous 100 and now 80 it is 10 * -10 =
                            // -100, so x snaps to 90 and subphase 1 starts.
                            if ((this.ballPrevPos[i].x - this.ballTarget[i].x)
                                    * (this.ballPos[i].x - this.ballTarget[i].x) <= 0.0F) {
                                this.ballPos[i].x = this.ballTarget[i].x;
                                this.ballSubPhase[i] = 1;
                            }
                        } else if (this.ballSubPhase[i] == 1) {
                            // 5-tick pause before the vertical leg, ending with facing reset to 0.
                            this.ballTimer[i]++;
                            if (this.ballTimer[i] >= 5) {
                                this.ballTimer[i] = 0;
                                this.ballSubPhase[i] = 2;
                                this.ballFacing[i] = 0;
                            }
                        } else if (this.ballSubPhase[i] == 2) {
                            // Vertical leg: the y step is negative, from interpolateClamped given
                            // |dy| over stepY down to 0, with speeds -20 and -1.
                            vel = MathUtil.interpolateClamped(Math.abs(this.ballPos[i].y - this.ballTarget[i].y),
                                    MapCameraController.stepY, 0.0F, -20.0F, -1.0F, true);
                            this.ballStep[i].set(0.0F, vel, 0.0F);
                            this.ballPos[i].add(this.ballStep[i]);
                            // The local z holds the entry row's y (row + 3 rows above minWorldY),
                            // so the height follows y from 48 at the entry row to ballTarget.z,
                            // which is set to 126.
                            float z = MapCameraController.minWorldY
                                    + MapCameraController.stepY * (this.ballGridPos[i][1] + 3);
                            this.ballPos[i].z = MathUtil.interpolateClamped(this.ballPos[i].y, z,
                                    this.ballTarget[i].y, 48.0F, this.ballTarget[i].z, true);
                            if ((this.ballPrevPos[i].y - this.ballTarget[i].y)
                                    * (this.ballPos[i].y - this.ballTarget[i].y) <= 0.0F) {
                                this.ballPos[i].y = this.ballTarget[i].y;
                            }
                            // Checked apart from the snap, so the leg also ends when a step lands
                            // exactly on the target y.
                            if (this.ballPos[i].y == this.ballTarget[i].y) {
                                this.ballStep[i].set(0.0F, 0.0F, 0.0F);
                                this.ballSubPhase[i] = 3;
                            }
                        } else if (this.ballSubPhase[i] == 3) {
                            this.ballTimer[i]++;
                            // After 10 ticks the ball enters phase 2; subphase 2 is preset so
                            // phase 3 begins with its vertical leg.
                            if (this.ballTimer[i] >= 10) {
                                this.ballTimer[i] = 0;
                                this.ballSubPhase[i] = 2;
                                this.ballFacing[i] = 0;
                                this.ballPhase[i] = 2;
                                // Looks up the ball's cell at [row][col] and that cell's first
                                // target; a blocked target makes UnitManager spawn from the top at
                                // the target cell, not at the ball's own cell.
                                BattleGridCell gc = GameMap.getInstance().cells[this.ballGridPos[i][1]][this.ballGridPos[i][0]];
                                final int dstCellX = gc.targetX[0];
                                final int dstCellY = gc.targetY[0];
                                if (GameMap.getInstance().cells[dstCellY][dstCellX].blocked) {
                                    UnitManager.getInstance().spawnFromTop(dstCellX, dstCellY);
                                }
                            }
                        }
                    } else if (this.ballPhase[i] == 2) {
                        this.ballTimer[i]++;
                        // After 50 ticks home is captured, a random side puts the exit at x =
                        // -5000 or 5000, and the exit target sits on the entry row at height 48.
                        if (this.ballTimer[i] >= 50) {
                            this.ballTimer[i] = 0;
                            this.ballPhase[i] = 3;
                            this.ballHome[i].copyFrom(this.ballPos[i]);
                            int side = MathUtil.randomBelow(2);
                            float exitX = -5000.0F;
                            if (side == 1) {
                                exitX = 5000.0F;
                            }
                            this.ballTarget[i].set(exitX, MapCameraController.minWorldY + MapCameraController.stepY * (this.ballGridPos[i][1] + 3), 48.0F);
                            this.ballSubPhase[i] = 2;
                        }
                    } else if (this.ballPhase[i] == 3) {
                        float vel;
                        if (this.ballSubPhase[i] == 2) {
                            // Within stepY of home, the speed is derived from the distance to
                            // home; farther out, from the distance to the target. Both use the
                            // speeds 20 and 1.
                            vel = Math.abs(this.ballPos[i].y - this.ballHome[i].y);
                            if (vel <= MapCameraController.stepY) {
                                vel = MathUtil.interpolateClamped(vel, MapCameraController.stepY, 0.0F, 20.0F, 1.0F, true);
                            } else {
                                vel = MathUtil.interpolateClamped(Math.abs(this.ballPos[i].y - this.ballTarget[i].y),
                                        MapCameraController.stepY, 0.0F, 20.0F, 1.0F, true);
                            }
                            this.ballStep[i].set(0.0F, vel, 0.0F);
                            this.ballPos[i].add(this.ballStep[i]);
                            float z = MapCameraController.minWorldY + MapCameraController.stepY * (this.ballGridPos[i][1] + 3);
                            // Height follows y from ballHome.z at home back to 48 at the entry
                            // row.
                            this.ballPos[i].z = MathUtil.interpolateClamped(this.ballPos[i].y, this.ballHome[i].y, z, this.ballHome[i].z, 48.0F, true);
                            if ((this.ballPrevPos[i].y - this.ballTarget[i].y)
                                    * (this.ballPos[i].y - this.ballTarget[i].y) <= 0.0F) {
                                this.ballPos[i].y = this.ballTarget[i].y;
                            }
                            // On reaching the entry row the ball pauses 5 ticks in subphase 1,
                            // then moves sideways in subphase 0.
                            if (this.ballPos[i].y == this.ballTarget[i].y) {
                                this.ballStep[i].set(0.0F, 0.0F, 0.0F);
                                this.ballTimer[i] = 0;
                                this.ballSubPhase[i] = 1;
                            }
                        } else if (this.ballSubPhase[i] == 1) {
                            this.ballTimer[i]++;
                            if (this.ballTimer[i] >= 5) {
                                this.ballTimer[i] = 0;
                                this.ballSubPhase[i] = 0;
                            }
                        } else if (this.ballSubPhase[i] == 0) {
                            // The horizontal exit speed is taken from the distance to home x; once
                            // the crossing test against the exit x succeeds, the ball is parked in
                            // phase 0 and MallScreen.resetState runs.
                            vel = MathUtil.interpolateClamped(Math.abs(this.ballPos[i].x - this.ballHome[i].x), MapCameraController.stepX, 0.0F, 30.0F, 3.0F, true);
                            if (this.ballPos[i].x > this.ballTarget[i].x) {
                                vel = -vel;
                                this.ballFacing[i] = 0;
                            } else {
                                this.ballFacing[i] = 1;
                            }
                            this.ballStep[i].set(vel, 0.0F, 0.0F);
                            this.ballPos[i].add(this.ballStep[i]);
                            if ((this.ballPrevPos[i].x - this.ballTarget[i].x)
                                    * (this.ballPos[i].x - this.ballTarget[i].x) <= 0.0F) {
                                this.ballPhase[i] = 0;
                                MallScreen.resetState();
                            }
                        }
                    }
                }
                // Runs for every active ball, parked or not, so ballCell stays current for
                // drawBallShadows.
                GameMap.getInstance();
                this.ballCell[i] = GameMap.posToCell(this.ballPos[i], this.ballCell[i]);
            }
        }
    }

    /**
     * Clears every active foe in the lane, which can be both slots; foeIndex is left unchanged.
     */
    public final void removeFoeUnitsInLane(int lane) {
        for (int i = 0; i < 2; ++i) {
            if (this.foeActive[i] && lane == this.foeLane[i]) {
                this.foeActive[i] = false;
            }
        }
    }

    /**
     * Same ring fill as spawnUnit, on the foe slots; specialMode follows the latest foe's lane, 1
     * for lane 5 and 0 otherwise.
     */
    public final void spawnFoe(int col, int lane) {
        this.foeActive[this.foeIndex] = true;
        this.foePos[this.foeIndex].set(-5000.0F, MapCameraController.minWorldY + MapCameraController.stepY * lane, 0.0F);
        this.foeVel[this.foeIndex].set(25.0F, 0.0F, 0.0F);
        this.foeAcc[this.foeIndex].set(0.0F, 0.0F, 0.0F);
        this.foeLane[this.foeIndex] = lane;
        this.foeCol[this.foeIndex] = col;
        this.foeState[this.foeIndex] = 0;
        this.foeTimer[this.foeIndex] = 0;
        this.foeIndex = (this.foeIndex + 1) % 2;
        if (lane == 5) {
            specialMode = 1;
        } else {
            specialMode = 0;
        }
    }

    /**
     * Two passes as in drawUnitHover. The box tested here is one image width wide, left of the
     * projected x, and the single copy of image 107 is drawn with its left edge at the projected
     * x, tileSize + 4 pixels up.
     */
    public final void drawFoeHover(Canvas g) {
        int i;
        for (i = 0; i < this.hitLaneB.length; i++) {
            this.hitLaneB[i] = -1;
        }
        for (i = 0; i < 2; i++) {
            if (this.foeActive[i]) {
                int[] pos = MapCameraController.worldToScreenInto(this.foePos[i], this.projectionBufE);
                Image img = this.board.spriteSheet.images[107];
                int imgW = img.getWidth();
                int imgH = img.getHeight();
                if (AppData.inRange(pos[0] - imgW * 1, pos[1] - imgH - MapCameraController.tileSize - 4,
                        pos[0], pos[1] - MapCameraController.tileSize - 4,
                        MallScreen.getScaledWidth(), MallScreen.getScaledHeight())) {
                    this.hitLaneB[i] = this.foeLane[i];
                }
            }
        }
        for (i = 0; i < 2; i++) {
            if (this.foeActive[i] && this.hitLaneB[i] != -1 && this.foeState[i] != 0) {
                int[] pos = MapCameraController.worldToScreenInto(this.foePos[i], this.projectionBufB);
                Image img = this.board.spriteSheet.images[107];
                img.getWidth();
                int imgH = img.getHeight();
                g.drawImage(this.board.spriteSheet.images[107], pos[0], pos[1] - imgH - MapCameraController.tileSize - 4);
            }
        }
    }

    /**
     * Draws each active, non-parked ball whose projected point passes isOnScreen with a 17 by 10
     * box reaching 10 pixels up. mallScreen.drawSprite receives the slot, a draw order, sprite 34
     * plus facing, and the frame.
     */
    public final void drawBallMarkers() {
        // The animation frame carries over between balls that do not set it.
        int frame = 0;
        for (int i = 0; i < 3; i++) {
            if (this.ballActive[i] && this.ballPhase[i] != 0) {
                int[] pos = MapCameraController.worldToScreenInto(this.ballPos[i], this.projectionBufC);
                if (MapCameraController.isOnScreen(pos[0], pos[1] - 10, 17, 10)) {
                    if (this.ballPhase[i] == 1 || this.ballPhase[i] == 3) {
                        if (this.ballSubPhase[i] == 0) {
                            // tick % 6 / 3 toggles every 3 ticks, giving 0 for ticks 0 to 2 and 1
                            // for ticks 3 to 5; the vertical legs use tick % 4 / 2, which toggles
                            // every 2 ticks.
                            frame = this.tick % 6 / 3;
                        } else if (this.ballSubPhase[i] == 1) {
                            frame = this.tick % 6 / 3;
                        } else if (this.ballSubPhase[i] == 2) {
                            frame = this.tick % 4 / 2;
                        }
                    }
                    // The draw order follows the screen y plus 50, except above height 96, where
                    // the fixed value 20 is used.
                    int drawOrder = pos[1] + 50;
                    if (this.ballPos[i].z > 96.0F) {
                        drawOrder = 20;
                    }
                    this.board.mallScreen.drawSprite(7, i, drawOrder, 66, this.ballFacing[i] + 34, frame, pos[0], pos[1]);
                }
            }
        }
    }

    /**
     * Lanes below 5 return 1 when an active unit is in that lane, else 0. For lane 5 and up it
     * returns 2 if a unit holds the lane and 0 with no active unit; otherwise the result depends
     * on the highest active unit lane.
     */
    public final int getLaneStatus(int lane) {
        int maxUnitLane = -1;
        int i;
        if (lane < 5) {
            for (i = 0; i < 2; i++) {
                if (this.unitActive[i] && lane == this.unitLane[i]) {
                    return 1;
                }
            }
            return 0;
        }
        for (i = 0; i < 2; i++) {
            if (this.unitActive[i]) {
                if (lane == this.unitLane[i]) {
                    return 2;
                }
                if (maxUnitLane < this.unitLane[i]) {
                    maxUnitLane = this.unitLane[i];
                }
            }
        }
        if (maxUnitLane == -1) {
            return 0;
        }
        // With units in lanes 3 and 7, maxUnitLane is 7, so lane 5 returns 3, lane 6 returns 4 and
        // lane 8 returns 0. With only a lane-3 unit, lane 5 returns 0 because maxUnitLane is below
        // 5.
        if (lane == 5) {
            if (maxUnitLane >= 5) {
                return 3;
            }
            return 0;
        } else if (lane > maxUnitLane) {
            return 0;
        } else {
            return 4;
        }
    }

    /**
     * Uses a ring of three slots, so a fourth ball replaces the oldest. The ball starts at rest in
     * phase 0, entering from a random side three rows beyond its grid row at height 48. ballStep
     * carries the entry speed of 30 toward the field.
     */
    public final void spawnBall(int col, int row) {
        this.ballActive[this.ballIndex] = true;
        int side = MathUtil.randomBelow(2);
        float initX = -5000.0F;
        float initVx = 30.0F;
        if (side == 1) {
            initX = 5000.0F;
            initVx = -30.0F;
        }
        // Entry y is three rows past the grid row: for row 1 it is minWorldY + 4 * stepY.
        this.ballPos[this.ballIndex].set(initX, MapCameraController.minWorldY + MapCameraController.stepY * (row + 3), 48.0F);
        this.ballStep[this.ballIndex].set(initVx, 0.0F, 0.0F);
        this.ballHold[this.ballIndex].set(0.0F, 0.0F, 0.0F);
        this.ballGridPos[this.ballIndex][0] = col;
        this.ballGridPos[this.ballIndex][1] = row;
        this.ballPhase[this.ballIndex] = 0;
        this.ballTimer[this.ballIndex] = 0;
        this.ballSubPhase[this.ballIndex] = 0;
        GameMap.getInstance();
        // ballTarget is filled by GameMap.setCellPos for the ball's cell, then moved 1.1 * stepX
        // to the right at height 126; with stepX 40 the shift is 44 units.
        GameMap.setCellPos(this.ballGridPos[this.ballIndex][0], this.ballGridPos[this.ballIndex][1],
                this.ballTarget[this.ballIndex]);
        this.ballTarget[this.ballIndex].x = this.ballTarget[this.ballIndex].x + MapCameraController.stepX * 11.0F / 10.0F;
        this.ballTarget[this.ballIndex].y = this.ballTarget[this.ballIndex].y;
        this.ballTarget[this.ballIndex].z = 126.0F;
        // Advances the ring after the slot is fully set, so the next spawn uses the following
        // slot.
        this.ballIndex = (this.ballIndex + 1) % 3;
    }

    /**
     * Draws only for balls in phases 1 and 3. Indexing the map with the grid row and the ballCell
     * column relies on update having refreshed ballCell to an in-range column.
     */
    public final void drawBallShadows(Canvas g) {
        for (int i = 0; i < 3; i++) {
            if (this.ballActive[i] && this.ballPhase[i] != 0 && this.ballPhase[i] != 2) {
                BattleGridCell bc = GameMap.getInstance().cells[this.ballGridPos[i][1]][this.ballCell[i][0]];
                Vec3 p;
                if (bc.hasTarget) {
                    GameMap.getInstance();
                    p = GameMap.cellToPos(this.ballGridPos[i][0], this.ballGridPos[i][1], this.labelPoint);
                    int[] screenA = MapCameraController.worldToScreenInto(p, this.labelPosBufA);
                    int[] screenB = MapCameraController.worldToScreenInto(this.ballPos[i], this.labelPosBufB);
                    float bottom = MapCameraController.minWorldY;
                    float start = MapCameraController.stepY * (this.ballGridPos[i][1] + 3) + bottom;
                    // The mark sits 11 to 21 pixels above the cell's projected point, depending on
                    // where the ball's y lies between the entry row and the target y, or the home
                    // y while leaving.
                    int length = (int) MathUtil.interpolateClamped(this.ballPos[i].y, start, this.ballTarget[i].y, 11.0F, 21.0F, true);
                    if (this.ballPhase[i] == 3) {
                        length = (int) MathUtil.interpolateClamped(this.ballPos[i].y, start, this.ballHome[i].y, 11.0F, 21.0F, true);
                    }
                    // Two dark grey lines, spanning -4 to +4 and -5 to +5 pixels with the wider
                    // one a pixel higher, are centred 3 pixels left of the ball's projected x.
                    screenB[0] -= 3;
                    screenA[1] -= length;
                    g.setColor(Canvas.rgb(39, 39, 39));
                    g.drawLine(screenB[0] - 4, screenA[1], screenB[0] + 4, screenA[1]);
                    g.drawLine(screenB[0] - 5, screenA[1] - 1, screenB[0] + 5, screenA[1] - 1);
                }
            }
        }
    }

    /**
     * Lanes below 5 return 11 if a foe holds the lane, otherwise 0. For lane 5 and above: 12 if
     * held by a foe, 10 if no foe is active or the lane is beyond the highest foe lane, 13 for
     * lane 5, and 14 otherwise.
     */
    public final int getFoeStatus(int lane) {
        int maxFoeLane = -1;
        int i;
        if (lane < 5) {
            for (i = 0; i < 2; i++) {
                if (this.foeActive[i] && lane == this.foeLane[i]) {
                    return 11;
                }
            }
            return 0;
        }
        for (i = 0; i < 2; i++) {
            if (this.foeActive[i]) {
                if (lane == this.foeLane[i]) {
                    return 12;
                }
                if (maxFoeLane < this.foeLane[i]) {
                    maxFoeLane = this.foeLane[i];
                }
            }
        }
        // Unlike getLaneStatus, lane 5 returns 13 whenever any foe is active, whatever its lane; a
        // single foe in lane 2 gives 13 for lane 5 and 10 for lane 6.
        if (maxFoeLane == -1) {
            return 10;
        }
        if (lane == 5) {
            return 13;
        }
        if (lane > maxFoeLane) {
            return 10;
        }
        return 14;
    }

    /**
     * Relaunches every active slot from its entry point with the same column and lane or row, now
     * in phase or state 1 so update moves it; inactive slots and the ring indices are untouched.
     */
    public final void restartUnits() {
        for (int i = 0; i < 2; i++) {
            if (this.unitActive[i]) {
                int col = this.unitCol[i];
                int lane = this.unitLane[i];
                this.unitPos[i].set(-5000.0F, MapCameraController.minWorldY + MapCameraController.stepY * lane, 0.0F);
                this.unitVel[i].set(25.0F, 0.0F, 0.0F);
                this.unitAcc[i].set(0.0F, 0.0F, 0.0F);
                this.unitLane[i] = lane;
                this.unitCol[i] = col;
                this.unitPhase[i] = 1;
                this.unitTimer[i] = 0;
            }
        }
        for (int iFoe = 0; iFoe < 2; iFoe++) {
            if (this.foeActive[iFoe]) {
                int col = this.foeCol[iFoe];
                int lane = this.foeLane[iFoe];
                this.foePos[iFoe].set(-5000.0F, MapCameraController.minWorldY + MapCameraController.stepY * lane, 0.0F);
                this.foeVel[iFoe].set(25.0F, 0.0F, 0.0F);
                this.foeAcc[iFoe].set(0.0F, 0.0F, 0.0F);
                this.foeLane[iFoe] = lane;
                this.foeCol[iFoe] = col;
                this.foeState[iFoe] = 1;
                this.foeTimer[iFoe] = 0;
            }
        }
        for (int iBall = 0; iBall < 3; iBall++) {
            if (this.ballActive[iBall]) {
                int col = this.ballGridPos[iBall][0];
                int row = this.ballGridPos[iBall][1];
                // Each ball draws a fresh random side, so it may enter from either side whatever
                // side it used before.
                int side = MathUtil.randomBelow(2);
                float initX = -5000.0F;
                float initVx = 30.0F;
                if (side == 1) {
                    initX = 5000.0F;
                    initVx = -30.0F;
                }
                this.ballPos[iBall].set(initX, MapCameraController.minWorldY + MapCameraController.stepY * (row + 3), 48.0F);
                this.ballStep[iBall].set(initVx, 0.0F, 0.0F);
                this.ballHold[iBall].set(0.0F, 0.0F, 0.0F);
                this.ballGridPos[iBall][0] = col;
                this.ballGridPos[iBall][1] = row;
                this.ballPhase[iBall] = 1;
                this.ballTimer[iBall] = 0;
                this.ballSubPhase[iBall] = 0;
                GameMap.getInstance();
                GameMap.setCellPos(this.ballGridPos[iBall][0], this.ballGridPos[iBall][1],
                        this.ballTarget[iBall]);
                // The target is rebuilt exactly as in spawnBall: cell position plus 1.1 * stepX in
                // x, at height 126.
                this.ballTarget[iBall].x = this.ballTarget[iBall].x + MapCameraController.stepX * 11.0F / 10.0F;
                this.ballTarget[iBall].y = this.ballTarget[iBall].y;
                this.ballTarget[iBall].z = 126.0F;
            }
        }
    }

    /**
     * Clears every active ball at exactly this grid cell, which can match more than one slot.
     */
    public final void removeBall(int col, int row) {
        for (int i = 0; i < 3; ++i) {
            if (this.ballActive[i] && col == this.ballGridPos[i][0] && row == this.ballGridPos[i][1]) {
                this.ballActive[i] = false;
            }
        }
    }
}
