/*
 * Holds the state of one grid cell: a primary occupant (`target`, slot 0 of the position arrays),
 * a secondary one (`secondaryTarget`, slot 1), the attached `holder` and effect controllers, and
 * small per-cell animations. `setTarget` places an occupant and may start a countdown in
 * `delayTicks`. `update` runs that countdown, queues icon animations as bits in `pendingMask`,
 * moves a rising icon through the first two rows of the shared static `segmentTable`, and ages up
 * to five floating number popups started by `spawnPopup`. The draw methods read this state and
 * divide the stored offsets by 10000 to get pixels. `onCommand` clears occupants, and `save` and
 * `saveEffects` write the cell to a stream.
 */
package game;

import app.AppData;
import app.archive.Dialog;
import app.archive.MallScreen;
import app.battle.Animation;
import app.battle.BattleManager;
import app.battle.MapCameraController;
import app.battle.MathUtil;
import app.battle.GameMap;
import app.battle.MoveController;
import app.battle.PatrolController;
import app.battle.PathNode;
import app.battle.Vec3;
import java.io.IOException;
import java.io.OutputStream;
import ralrarex.android.ui.Canvas;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.StreamUtil;

public final class BattleGridCell
{
    public boolean highlighted;
    public boolean flashing;
    public boolean ready;
    public boolean active;
    public int level;
    /**
     * Velocity change per tick in the first popup phase. `spawnPopup` sets it, and all five slots
     * share it.
     */
    private int decayStep;
    /**
     * Offset change per tick in the second popup phase: -`maxRange` / `decaySpan` = -30000 / 6 =
     * -5000, which is half a pixel after the 10000 division.
     */
    private int bounceStep;
    /**
     * Next popup slot to fill. It cycles 0..4, so a sixth popup overwrites the slot of the first.
     */
    private int poolCursor;
    /**
     * Tick count that drives the marker blink in `drawOverlay`. It is reset to 0 whenever the
     * rising icon stops, so the blink restarts in its first half-period.
     */
    private int frameCounter;

    public int sideIndex;

    /**
     * Countdown in `update` ticks, taken from `Customer.mode` in `setTarget`. While it is positive
     * and a target is set, `drawBase` draws nothing and `drawOverlay` shows a countdown frame
     * instead of the occupant.
     */
    public int delayTicks;
    public boolean flagA;
    public boolean blocked;
    public boolean muted;
    public int progress;
    public Customer target;
    public Customer secondaryTarget;

    /**
     * Id of `target`, or -1 when there is none. It is saved, and `onCommand` resets it.
     */
    public int targetType;
    public int secondaryType;

    public PathNode renderer;
    public PatrolController primaryEffect;
    public MoveController secondaryEffect;

    public Shop holder;
    public int timer;


    public static int spareCount;

    public static int[] shotCounts;
    public static int[] shotIntervals;
    public static int[] shotRanges;
    public static int[] shotDelays;
    public static int[] shotSpeeds;
    public static int[] shotSteps;
    public static int[] shotRepeats;
    public static int[] shotWidths;
    public static int[] shotHeights;

    public static int initialPoolValue;
    public static int pulseScale;
    public static int pulseHold;
    public static int maxRange;
    public static int decaySpan;
    public static int fadeSpan;
    public static int popupLength;
    public static int popupLimit;
    public static int totalLimit;

    public static int unusedTotal;
    public static int blinkHalfPeriod;
    public static int maxOffset;
    // Each row: direction mode, curve type, distance, duration in ticks, computed step, computed acceleration
    public static int[][] segmentTable;

    /**
     * Index 0 holds the primary occupant's values and index 1 the secondary's, as chosen in
     * `setTarget`. `update` and `drawOverlay` treat the cell whose `row`/`col` equal
     * `targetX[0]`/`targetY[0]` as the primary anchor. `sizeW[0]` counts 32-pixel tiles of width.
     */
    public int[] targetX, targetY, sizeW, offsets;

    /**
     * Four values that `clearSlots` sets to -1. They are always saved as four ints.
     */
    public int[] counters;
    /**
     * Size of the popup pool. `spawnPopup` wraps its cursor with the literal 5, so the two must
     * stay equal.
     */
    private final int slotCount = 5;
    /**
     * Nonzero while a popup slot is alive. `update` clears it once the slot's age reaches
     * `pulseHold` + `decaySpan` + `fadeSpan`.
     */
    private int[] activeFlags;
    private int[] ageTicks;
    private int[] delayLeft;
    private int[] floatOffsets;
    private int[] velocities;
    private int[] values;
    private String[] labels;
    /**
     * Height of the rising icon above the cell, in units of 1/10000 pixel. It starts at
     * `maxOffset` and changes by `yStep` each tick, while `yStep` itself changes by `accel`.
     */
    public int currentY;
    public int yStep;
    public int accel;
    /**
     * 0 while no rising icon plays, 1 after `prepareSegments` starts one. `update` moves the icon
     * only while it is nonzero.
     */
    public int state;
    public int segmentIndex;
    /**
     * Ticks spent in the current `segmentTable` row. When it reaches the row's duration (column
     * 3), `update` moves to the next row.
     */
    public int segmentTick;
    /**
     * Ticks since the icon started. At `totalLimit` (140) the animation is stopped even if rows
     * remain.
     */
    public int totalTick;

    public int row, col, animIndex;
    public boolean hasTarget;
    public int flagBits;
    public int[] cellPos;
    public Animation bubbleEffect;
    public Vec3 mover;
    public AppData game;
    /**
     * Queue of icon requests as bits: 1 from `markEvent`, 2 and 4 from the countdown end in
     * `update`. `update` starts one at a time, checking bit 1 first, then 2, then 4.
     */
    public int pendingMask;

    static
    {
        spareCount = 0;
        shotCounts = new int[] {2, 4, 4, 4, 4};
        shotIntervals = new int[] {60, 38, 30, 30, 30};
        shotRanges = new int[] {90, 90, 90, 90, 90};
        shotDelays = new int[] {45, 45, 45, 45, 10};
        shotSpeeds = new int[] {55, 65, 65, 65, 55};
        shotSteps = new int[] {1, 4, 6, 8, 10};
        shotRepeats = new int[] {1, 1, 1, 1, 1};
        shotWidths = new int[] {35, 35, 20, 20, 20};
        shotHeights = new int[] {30, 25, 10, 10, 10};
        // A popup starts 320000 / 10000 = 32 pixels above the cell's lower reference line in
        // `drawOverlay`.
        initialPoolValue = 320000;
        pulseScale = 100000;
        // Number of ticks in the first popup phase, and the step count passed to MathUtil for the
        // popup's starting velocity.
        pulseHold = 6;
        maxRange = 30000;
        decaySpan = 6;
        fadeSpan = 22;
        popupLength = 12;
        popupLimit = 14;
        // Hard cap in ticks on one rising-icon animation, checked in `update`.
        totalLimit = 140;
        unusedTotal = 0;
        // The marker blinks with a period of twice this value: 20 ticks shown in one image, then
        // 20 in the other.
        blinkHalfPeriod = 20;
        segmentTable = new int[][] {
                {0, 1, 50000, 20, 0, 0},
                {2, 0, 0, 18, 0, 0},
                {0, 0, 0, 2, 0, 0},
                {0, 0, 0, 2, 0, 0},
                {0, 0, 0, 2, 0, 0},
                {0, 0, 0, 2, 0, 0},
                {0, 0, 0, 2, 0, 0},
                {0, 0, 0, 2, 0, 0},
                {0, 0, 0, 2, 0, 0},
                {0, 0, 0, 2, 0, 0}};
        // Start height of the rising icon (15 pixels). It is also the fixed height at which
        // `drawOverlay` draws the blinking marker.
        maxOffset = 150000;
    }

    /**
     * Leaves `game`, `renderer` and `target` unset and does not call `clearSlots`, so `counters`
     * stay 0 instead of -1. `game` must be assigned before any draw or countdown path reads it.
     */
    public BattleGridCell()
    {
        super();
        this.targetX = new int[2];
        this.targetY = new int[2];
        this.sizeW = new int[2];
        this.offsets = new int[2];
        this.counters = new int[4];
        this.activeFlags = new int[(slotCount)];
        this.ageTicks = new int[(slotCount)];
        this.delayLeft = new int[(slotCount)];
        this.floatOffsets = new int[(slotCount)];
        this.velocities = new int[(slotCount)];
        this.values = new int[(slotCount)];
        this.labels = new String[(slotCount)];
        this.currentY = 0;
        this.yStep = 0;
        this.accel = 0;
        this.state = 0;
        this.segmentIndex = 0;
        this.pendingMask = 0;
        this.cellPos = new int[2];
        this.bubbleEffect = new Animation();
        this.mover = new Vec3();
    }

    /**
     * Sets up an empty cell at the given column and row. It creates its `PathNode` with the
     * arguments in (row, col) order and starts `timer` at 60.
     */
    public BattleGridCell(final int col, final int row) {
        this.targetX = new int[2];
        this.targetY = new int[2];
        this.sizeW = new int[2];
        this.offsets = new int[2];
        this.counters = new int[4];
        this.activeFlags = new int[(slotCount)];
        this.ageTicks = new int[(slotCount)];
        this.delayLeft = new int[(slotCount)];
        this.floatOffsets = new int[(slotCount)];
        this.velocities = new int[(slotCount)];
        this.values = new int[(slotCount)];
        this.labels = new String[(slotCount)];
        this.currentY = 0;
        this.yStep = 0;
        this.accel = 0;
        this.state = 0;
        this.segmentIndex = 0;
        this.pendingMask = 0;
        this.cellPos = new int[2];
        this.bubbleEffect = new Animation();
        this.mover = new Vec3();
        this.game = AppData.getInstance();
        this.renderer = new PathNode(row, col);
        this.col = col;
        this.row = row;
        this.hasTarget = false;
        this.target = null;
        this.flagBits = 0;
        this.targetType = -1;
        this.secondaryType = -1;
        this.timer = 60;
        // Sets `counters` to -1 and the popup slots inactive. This must run after the arrays above
        // are created.
        this.clearSlots();
    }

    // Starts the rising icon animation and returns the duration of its first two segments.
    private int prepareSegments(final int value) {
        // Accumulates the durations of the first two rows, the only rows `update` plays before
        // stopping at `segmentIndex` 2.
        int n = 0;
        int animIndex;
        // Maps the queued bit to the sprite image drawn for the icon: 2 to 41, 4 to 45, 1 to 42,
        // anything else to 0.
        if (value == 2) {
            animIndex = 41;
        } else if (value == 4) {
            animIndex = 45;
        } else if (value == 1) {
            animIndex = 42;
        } else {
            animIndex = 0;
        }
        // Restarts from the top even if an icon was already rising. `update` avoids this by
        // calling only when `state` is not 1.
        this.state = 1;
        this.currentY = maxOffset;
        this.segmentIndex = 0;
        this.totalTick = (this.segmentTick = 0);
        this.animIndex = animIndex;
        // Recomputes every row of the static table, which all cells share. Each row's step (column
        // 4) and acceleration (column 5) come from its distance and duration: direction mode 1
        // negates the distance, mode 2 forces both values to 0, and the curve type picks the
        // MathUtil pair. Row 0 (mode 0, curve 1) thus uses `easeOutStep` and `easeInStep` on
        // +50000 over 20 ticks. Row 1 (mode 2) holds still for 18 ticks.
        for (int i = 0; i < segmentTable.length; ++i) {
            int n2;
            if (segmentTable[i][0] == 1) {
                n2 = -1;
            } else if (segmentTable[i][0] == 2) {
                final int[] array = segmentTable[i];
                segmentTable[i][5] = (array[4] = 0);
                continue;
            } else {
                n2 = 1;
            }
            if (segmentTable[i][1] == 0) {
                segmentTable[i][4] = (int)MathUtil.stepSize(n2 * segmentTable[i][2], segmentTable[i][3]);
                segmentTable[i][5] = (int)MathUtil.decelStep(n2 * segmentTable[i][2], segmentTable[i][3]);
            } else if (segmentTable[i][1] == 1) {
                segmentTable[i][4] = (int)MathUtil.easeOutStep(n2 * segmentTable[i][2], segmentTable[i][3]);
                segmentTable[i][5] = (int)MathUtil.easeInStep(n2 * segmentTable[i][2], segmentTable[i][3]);
            } else if (segmentTable[i][1] == 2) {
                segmentTable[i][4] = (int)MathUtil.perStep(n2 * segmentTable[i][2], segmentTable[i][3]);
                MathUtil.zero();
                segmentTable[i][5] = 0;
            }
        }
        // Loads row 0 so that the first `update` tick already moves the icon.
        this.yStep = segmentTable[0][4];
        this.accel = segmentTable[0][5];
        for (int j = 0; j < 2; ++j) {
            n += segmentTable[j][3];
        }
        // With the current table this is 20 + 18 = 38 ticks.
        return n;
    }

    /**
     * Draws a small icon for a customer kind at (n, n2): kind 1 uses images 20 and 8, and kind 4
     * uses frame 4 plus image 8. The second image sits one tile height lower. Other kinds draw
     * nothing.
     */
    public static void drawTypeIcon(final Canvas canvas, final Customer customer, final int n, final int n2) {
        if (customer.rentRate == 1) {
            canvas.drawImage(AppData.getInstance().fontRegular.images[20], n, n2);
            canvas.drawImage(AppData.getInstance().fontRegular.images[8], n, n2 + MapCameraController.tileHeight);
        } else if (customer.rentRate == 4) {
            AppData.getInstance().fontRegular.frames[4].draw(canvas, n, n2, AppData.getInstance().fontRegular.images, 1);
            canvas.drawImage(AppData.getInstance().fontRegular.images[8], n, n2 + MapCameraController.tileHeight);
        }
    }

    /**
     * Also sets `state` to 0, which stops a rising icon immediately. Unlike `onCommand`, it does
     * not touch `pendingMask`.
     */
    private void clearSlots() {
        for (int i = 0; i < this.counters.length; ++i) {
            this.counters[i] = -1;
        }
        for (int j = 0; j < this.activeFlags.length; ++j) {
            this.activeFlags[j] = 0;
        }
        this.state = 0;
    }

    /**
     * Draws edge decorations selected by bits 0x8 to 0x100 of `flagBits`, with x offsets left or
     * right of the cell. For bits 0x8 and 0x10, cells in column 5 or above use a different sprite
     * set. Bits 0x80 and 0x100 are drawn as framed badges rather than single images.
     */
    private void drawTopEffects(final Canvas canvas, final int n, final int n2) {
        if (this.flagBits != 0) {
            if ((this.flagBits & 0x8) != 0x0) {
                if (this.col >= 5) {
                    this.drawSprite(canvas, 3, n - 12, n2);
                } else {
                    this.drawSprite(canvas, 27, n - 3, n2);
                }
            }
            if ((this.flagBits & 0x10) != 0x0) {
                if (this.col >= 5) {
                    this.drawSprite(canvas, 4, n + 32, n2);
                } else {
                    this.drawSprite(canvas, 28, n + 32, n2);
                }
            }
            if ((this.flagBits & 0x20) != 0x0) {
                this.drawSprite(canvas, 23, n - 20, n2);
            }
            if ((this.flagBits & 0x40) != 0x0) {
                this.drawSprite(canvas, 24, n + 32, n2);
            }
            if ((this.flagBits & 0x80) != 0x0) {
                this.drawBadge(canvas, 0, n - 13, n2);
            }
            if ((this.flagBits & 0x100) != 0x0) {
                this.drawBadge(canvas, 1, n + 32, n2);
            }
        }
    }

    /**
     * Debug outline over one tile that spans `tileHeight` + `tileSize` pixels. Mode 0 draws a
     * magenta rectangle, mode 1 red top and bottom lines, mode 2 red left and right lines. Other
     * modes draw nothing.
     */
    public static void drawMarker(final Canvas canvas, final int n, final int n2, final int n3) {
        if (n3 == 0) {
            canvas.setColor(Canvas.rgb(255, 0, 255));
            canvas.drawRect(n, n2, MapCameraController.tileWidth, MapCameraController.tileHeight + MapCameraController.tileSize);
        } else if (n3 == 1) {
            canvas.setColor(Canvas.rgb(255, 0, 0));
            canvas.drawLine(n, n2, MapCameraController.tileWidth + n, n2);
            canvas.drawLine(n, n2 + MapCameraController.tileHeight + MapCameraController.tileSize, MapCameraController.tileWidth + n, n2 + MapCameraController.tileHeight + MapCameraController.tileSize);
        } else if (n3 == 2) {
            canvas.setColor(Canvas.rgb(255, 0, 0));
            canvas.drawLine(n, n2, n, n2 + MapCameraController.tileHeight + MapCameraController.tileSize);
            canvas.drawLine(n + MapCameraController.tileWidth, n2, MapCameraController.tileWidth + n, n2 + MapCameraController.tileHeight + MapCameraController.tileSize);
        }
    }

    /**
     * Draws bit 0x1 of `flagBits`, 20 pixels above the cell. Bits 0x2 and 0x4 add side pieces only
     * when 0x1 is also set. As in `drawTopEffects`, column 5 and above picks the other sprite set
     * and slightly different offsets.
     */
    private void drawLeftEffects(final Canvas canvas, final int n, final int n2) {
        if (this.flagBits != 0) {
            if ((this.flagBits & 0x1) != 0x0) {
                if (this.col >= 5) {
                    this.drawSprite(canvas, 16, n, n2 - 20);
                } else {
                    this.drawSprite(canvas, 32, n, n2 - 20);
                }
                if ((this.flagBits & 0x2) != 0x0) {
                    if (this.col >= 5) {
                        this.drawSprite(canvas, 21, n - 12, n2 - 20);
                    } else {
                        this.drawSprite(canvas, 30, n - 3, n2 - 16);
                    }
                }
                if ((this.flagBits & 0x4) != 0x0) {
                    if (this.col >= 5) {
                        this.drawSprite(canvas, 22, n + 32, n2 - 20);
                    } else {
                        this.drawSprite(canvas, 31, n + 32, n2 - 16);
                    }
                }
            }
        }
    }

    private void drawSprite(final Canvas canvas, final int n, final int n2, final int n3) {
        canvas.drawImage(this.game.fontRegular.images[n], n2, n3);
    }

    private void drawBadge(final Canvas canvas, final int n, final int n2, final int n3) {
        AppData.drawFrameSpritesWithImage(canvas, n2, n3, this.game.fontRegular.frames[0], this.game.fontRegular.images[25], n);
    }

    /**
     * Call once per tick. Its phases run in order: countdown, start of a queued icon, effect
     * controllers, popup ageing, then rising-icon motion. A countdown that ends in this call can
     * therefore queue an icon that starts in the same call.
     */
    public final void update() {
        // The countdown only runs while a primary target is set. If the target is cleared,
        // `delayTicks` stays frozen.
        if (this.delayTicks > 0 && this.target != null) {
            --this.delayTicks;
            if (this.delayTicks == 0) {
                // Only the anchor cell of a non-kind-4 target queues icon bit 2, with bit 4 added
                // if this column appears in the target's `preferredFloors`.
                // `MallScreen.refreshAll` below runs on every cell whose countdown ends.
                if (this.target.rentRate != 4 && this.targetX[0] == this.row && this.targetY[0] == this.col) {
                    this.pendingMask = BitFlags.add(this.pendingMask, 2);
                    if (this.target != null) {
                        for (int i = 0; i < this.target.preferredFloors.length; ++i) {
                            if (this.col == this.target.preferredFloors[i]) {
                                this.pendingMask = BitFlags.add(this.pendingMask, 4);
                                break;
                            }
                        }
                    }
                    Point2.handle(this);
                    // One-time global flag (bit 23 of `achievementFlagsB`). The first cell to
                    // finish that is not `blocked` sets it and queues dialog 72.
                    if (!BitFlags.contains(GameState.getInstance().achievementFlagsB, 8388608) && !this.blocked) {
                        GameState.getInstance().achievementFlagsB = BitFlags.add(GameState.getInstance().achievementFlagsB, 8388608);
                        AppData.getInstance().mallScreen.addDialog(Dialog.create(72, null));
                    }
                    // Each listed customer id owns one bit in `achievementFlagsD` (bits 14 to 20)
                    // and one event number (21 to 27). The event fires only the first time, for
                    // example id 17 sets bit 14 and runs event 21. Unlisted ids do nothing here.
                    if (this.holder != null) {
                        final Customer target = this.target;
                        final GameState instance = GameState.getInstance();
                        if (target.id == 17) {
                            if (!BitFlags.contains(instance.achievementFlagsD, 16384)) {
                                instance.achievementFlagsD = BitFlags.add(instance.achievementFlagsD, 16384);
                                this.game.runEvent(21, this.game.gameData.strings[0]);
                            }
                        } else if (target.id == 33) {
                            if (!BitFlags.contains(instance.achievementFlagsD, 32768)) {
                                instance.achievementFlagsD = BitFlags.add(instance.achievementFlagsD, 32768);
                                this.game.runEvent(22, this.game.gameData.strings[0]);
                            }
                        } else if (target.id == 38) {
                            if (!BitFlags.contains(instance.achievementFlagsD, 65536)) {
                                instance.achievementFlagsD = BitFlags.add(instance.achievementFlagsD, 65536);
                                this.game.runEvent(23, this.game.gameData.strings[0]);
                            }
                        } else if (target.id == 85) {
                            if (!BitFlags.contains(instance.achievementFlagsD, 131072)) {
                                instance.achievementFlagsD = BitFlags.add(instance.achievementFlagsD, 131072);
                                this.game.runEvent(24, this.game.gameData.strings[0]);
                            }
                        } else if (target.id == 84) {
                            if (!BitFlags.contains(instance.achievementFlagsD, 262144)) {
                                instance.achievementFlagsD = BitFlags.add(instance.achievementFlagsD, 262144);
                                this.game.runEvent(25, this.game.gameData.strings[0]);
                            }
                        } else if (target.id == 36) {
                            if (!BitFlags.contains(instance.achievementFlagsD, 524288)) {
                                instance.achievementFlagsD = BitFlags.add(instance.achievementFlagsD, 524288);
                                this.game.runEvent(26, this.game.gameData.strings[0]);
                            }
                        } else if (target.id == 28) {
                            if (!BitFlags.contains(instance.achievementFlagsD, 1048576)) {
                                instance.achievementFlagsD = BitFlags.add(instance.achievementFlagsD, 1048576);
                                this.game.runEvent(27, this.game.gameData.strings[0]);
                            }
                        }
                    }
                }
                MallScreen.refreshAll();
            }
        }
        // Starts at most one queued icon per tick and only when none is rising, so three queued
        // bits play one after another in the order 1, 2, 4.
        if (this.state != 1 && this.delayTicks <= 0) {
            if (BitFlags.contains(this.pendingMask, 1)) {
                this.prepareSegments(1);
                this.pendingMask = BitFlags.remove(this.pendingMask, 1);
            } else if (BitFlags.contains(this.pendingMask, 2)) {
                this.prepareSegments(2);
                this.pendingMask = BitFlags.remove(this.pendingMask, 2);
            } else if (BitFlags.contains(this.pendingMask, 4)) {
                this.prepareSegments(4);
                this.pendingMask = BitFlags.remove(this.pendingMask, 4);
            }
        }
        // Taking the value mod `Integer.MAX_VALUE` keeps the counter non-negative: it returns to 0
        // instead of overflowing.
        this.frameCounter = (this.frameCounter + 1) % Integer.MAX_VALUE;
        if (this.primaryEffect != null) {
            this.primaryEffect.update();
        }
        if (this.secondaryEffect != null) {
            this.secondaryEffect.update();
        }
        // Each live popup first waits out `delayLeft`. It then moves with changing velocity for
        // `pulseHold` ticks (ages 1 to 6), drops by `bounceStep` for `decaySpan` ticks (ages 7 to
        // 12, 6 × -5000 = -30000), holds still, and is freed at age 34 = 6 + 6 + 22.
        for (int j = 0; j < this.activeFlags.length; ++j) {
            if (this.activeFlags[j] != 0) {
                if (this.delayLeft[j] > 0) {
                    --this.delayLeft[j];
                } else {
                    final int[] ageTicks = this.ageTicks;
                    final int n = j;
                    ++ageTicks[n];
                    if (this.ageTicks[j] <= BattleGridCell.pulseHold + 0) {
                        final int[] velocities = this.velocities;
                        final int n2 = j;
                        velocities[n2] += this.decayStep;
                        final int[] floatOffsets = this.floatOffsets;
                        final int n3 = j;
                        floatOffsets[n3] += this.velocities[j];
                    } else if (this.ageTicks[j] <= BattleGridCell.pulseHold + BattleGridCell.decaySpan + 0) {
                        final int[] floatOffsets2 = this.floatOffsets;
                        final int n4 = j;
                        floatOffsets2[n4] += this.bounceStep;
                    } else if (this.ageTicks[j] >= pulseHold + decaySpan + 0 + fadeSpan) {
                        this.activeFlags[j] = 0;
                    }
                }
            }
        }
        // Steps the rising icon: acceleration first, then position, so a new row's values take
        // effect on the tick after the switch.
        if (this.state != 0) {
            this.yStep += this.accel;
            this.currentY += this.yStep;
            ++this.segmentTick;
            ++this.totalTick;
            if (this.segmentTick >= segmentTable[this.segmentIndex][3]) {
                this.segmentTick = 0;
                ++this.segmentIndex;
                // Entering row 2 ends the animation, so rows 2 to 9 of `segmentTable` are never
                // played. With the current table this happens after 38 ticks, well below
                // `totalLimit`.
                if (this.segmentIndex == 2) {
                    this.state = 0;
                    this.frameCounter = 0;
                } else {
                    this.yStep = segmentTable[this.segmentIndex][4];
                    this.accel = segmentTable[this.segmentIndex][5];
                }
            }
            if (this.totalTick >= BattleGridCell.totalLimit) {
                this.state = 0;
                this.frameCounter = 0;
            }
        }
    }

    /**
     * Starts a popup showing `n` after `n2` ticks in the next pool slot, replacing whatever that
     * slot held. The label is the decimal text of `n`, and `drawOverlay` draws it one character at
     * a time.
     */
    public final void spawnPopup(final int n, final int n2) {
        this.activeFlags[this.poolCursor] = 1;
        this.ageTicks[this.poolCursor] = 0;
        this.delayLeft[this.poolCursor] = n2;
        this.values[this.poolCursor] = n;
        this.labels[this.poolCursor] = String.valueOf(n);
        // The starting velocity and its per-tick change come from MathUtil, using `pulseScale`
        // over `pulseHold` ticks. The `decayStep` and `bounceStep` values are written to shared
        // fields, but they are derived only from the static constants.
        this.velocities[this.poolCursor] = (int)MathUtil.stepSize(BattleGridCell.pulseScale, BattleGridCell.pulseHold);
        this.decayStep = (int)MathUtil.decelStep(BattleGridCell.pulseScale, BattleGridCell.pulseHold);
        this.bounceStep = -BattleGridCell.maxRange / BattleGridCell.decaySpan;
        this.floatOffsets[this.poolCursor] = BattleGridCell.initialPoolValue;
        this.poolCursor = (this.poolCursor + 1) % 5;
    }

    /**
     * Command 3 is ignored. Commands 0, 1 and 2 clear occupants, then all three reset the popup
     * slots and rising icon via `clearSlots` and refresh the map's cell flags.
     */
    public final void onCommand(final int n, final int n2, final int n3) {
        if (n != 3) {
            // Drops both occupants and `hasTarget`, but keeps `holder` and the effect controllers.
            if (n == 0) {
                this.hasTarget = false;
                this.target = null;
                this.targetType = -1;
                this.secondaryTarget = null;
                this.secondaryType = -1;
            } else if (n == 1) {
                if (this.target.hasFlag(4)) {
                    BattleManager.getInstance().removeUnitsInLane(n3);
                }
                if (this.target.hasFlag(16)) {
                    BattleManager.getInstance().removeFoeUnitsInLane(n3);
                }
                if (this.target.hasFlag(8)) {
                    BattleManager.getInstance().removeBall(n2, n3);
                }
                if (this.primaryEffect != null) {
                    this.primaryEffect = null;
                }
                if (this.secondaryEffect != null) {
                    this.secondaryEffect = null;
                }
                // The holder is passed to removeStore before the reference is dropped.
                if (this.holder != null) {
                    GameState.getInstance().removeStore(this.holder);
                    this.holder = null;
                }
                this.target = null;
                this.targetType = -1;
            } else if (n == 2) {
                this.secondaryTarget = null;
                this.secondaryType = -1;
            }
            this.clearSlots();
            GameMap.getInstance().updateCellFlags();
        }
    }

    /**
     * Records event `index` as bit 1 << `index` of the holder's `decorMask` (so `index` should be
     * 0..31). Each index is handled only once per holder. On the first mark with `b` true it also
     * queues icon bit 1, then refreshes the holder and the game totals.
     */
    public final void markEvent(final int index, final boolean b) {
        if (this.holder != null && !BitFlags.contains(this.holder.decorMask, 1 << index)) {
            this.holder.decorMask = BitFlags.add(this.holder.decorMask, 1 << index);
            if (b) {
                this.pendingMask = BitFlags.add(this.pendingMask, 1);
            }
            this.holder.refresh();
            GameState.getInstance().updateTotals();
        }
    }

    /**
     * Kinds 2 and 3 go to the secondary slot (index 1) and take the current build rotation as
     * `sideIndex`. Other kinds go to the primary slot (index 0) unless their id is 0. In that case
     * no position is stored, though `hasTarget` is still set true. A nonzero `mode` starts the
     * countdown that `update` runs, so mode 60 gives 60 ticks.
     */
    public final void setTarget(final Customer secondaryTarget, final int n, final int n2, final int n3, final int n4) {
        this.hasTarget = true;
        int n5;
        if (secondaryTarget.rentRate != 2 && secondaryTarget.rentRate != 3) {
            if (secondaryTarget.id != 0) {
                this.target = secondaryTarget;
                this.targetType = this.target.id;
                n5 = 0;
            } else {
                n5 = -1;
            }
        } else {
            this.secondaryTarget = secondaryTarget;
            this.secondaryType = this.secondaryTarget.id;
            this.sideIndex = this.game.mallScreen.buildRotation;
            n5 = 1;
        }
        if (n5 != -1) {
            this.targetX[n5] = n;
            this.targetY[n5] = n2;
            this.sizeW[n5] = n3;
            this.offsets[n5] = n4;
        }
        GameMap.getInstance().updateCellFlags();
        if (secondaryTarget.mode != 0) {
            this.delayTicks = secondaryTarget.mode;
        }
    }

    /**
     * Values are written as full ints. The field order here is the on-disk layout, so a
     * reader must use the same order. When there is no target, only the leading boolean is
     * written.
     */
    public final void save(final OutputStream outputStream) throws IOException {
        // Only the first part is shown for index order: each position array writes slot 0 before
        // slot 1.
        StreamUtil.writeBoolean(outputStream, this.hasTarget);
        if (this.hasTarget) {
            StreamUtil.writeInt(outputStream, this.col);
            StreamUtil.writeInt(outputStream, this.row);
            StreamUtil.writeInt(outputStream, this.sideIndex);
            for (int i = 0; i < 2; ++i) {
                StreamUtil.writeInt(outputStream, this.targetX[i]);
            }
            for (int j = 0; j < 2; ++j) {
                StreamUtil.writeInt(outputStream, this.targetY[j]);
            }
            for (int k = 0; k < 2; ++k) {
                StreamUtil.writeInt(outputStream, this.sizeW[k]);
            }
            for (int l = 0; l < 2; ++l) {
                StreamUtil.writeInt(outputStream, this.offsets[l]);
            }
            StreamUtil.writeInt(outputStream, this.delayTicks);
            StreamUtil.writeInt(outputStream, this.flagBits);
            for (int n = 0; n < 4; ++n) {
                StreamUtil.writeInt(outputStream, this.counters[n]);
            }
            StreamUtil.writeBoolean(outputStream, this.flagA);
            StreamUtil.writeBoolean(outputStream, this.blocked);
            StreamUtil.writeInt(outputStream, this.targetType);
            StreamUtil.writeInt(outputStream, this.secondaryType);
            StreamUtil.writeBoolean(outputStream, this.muted);
            StreamUtil.writeInt(outputStream, this.progress);
            StreamUtil.writeInt(outputStream, this.timer);
        }
    }

    /**
     * Draws a two-tone square inset by 1 and 2 pixels, only when the cell is highlighted and save
     * setting 12 equals 1.
     */
    public final void drawHighlight(final Canvas canvas, final int n, final int n2) {
        if (this.highlighted && this.game.saveData.ints[12] == 1) {
            canvas.setColor(Canvas.rgb(129, 195, 75));
            canvas.drawRect(n + 1, n2 + 1, 29.0f, 29.0f);
            canvas.setColor(Canvas.rgb(175, 247, 118));
            canvas.drawRect(n + 2, n2 + 2, 27.0f, 27.0f);
        }
    }

    /**
     * Draws nothing while a primary target's countdown runs. Otherwise it uses image 8 when `n3`
     * is 5 and image 47 for any other value.
     */
    public final void drawBase(final Canvas canvas, final int n, final int n2, final int n3) {
        if (this.delayTicks > 0 && this.target != null) {
            return;
        }
        if (n3 == 5) {
            canvas.drawImage(this.game.fontRegular.images[8], n, n2);
        } else {
            canvas.drawImage(this.game.fontRegular.images[47], n, n2);
        }
    }

    /**
     * (n3, n4) are the grid coordinates being drawn. Plain occupants are drawn only on their
     * anchor cell, while kinds 4 and 5 are drawn through frames on every cell they cover. During a
     * countdown only the edge decorations appear, plus the empty-cell image when no primary target
     * is set.
     */
    public final void drawCell(final Canvas canvas, final int n, final int n2, final int n3, final int n4) {
        if (this.target == null) {
            canvas.drawImage(this.game.fontRegular.images[20], n, n2);
        }
        if (this.delayTicks > 0) {
            this.drawTopEffects(canvas, n, n2);
            this.drawLeftEffects(canvas, n, n2);
        } else {
            if (this.target != null) {
                if (this.target.rentRate == 4) {
                    this.game.fontRegular.frames[this.target.frameIndex].draw(canvas, n, n2, this.game.fontRegular.images, 0);
                } else if (this.target.rentRate == 5) {
                    AppData.drawFrameSpritesWithImage(canvas, n, n2, this.game.fontRegular.frames[4], this.game.fontRegular.images[48], 0);
                } else if (this.targetX[0] == n3 && this.targetY[0] == n4) {
                    if (this.target.rentRate != 0) {
                        canvas.drawImage(this.game.fontRegular.images[this.target.imageIndex], n, n2);
                    } else if (this.muted || this.progress != 0) {
                        canvas.drawImage(this.game.fontRegular.images[this.target.imageIndex], n, n2);
                        if (this.holder != null && this.holder.refreshTimer > 0) {
                            AppData.drawFrameSpritesWithImage(canvas, n + this.sizeW[0] * 16, n2 + 18, this.game.spriteSheet.frames[36], this.game.spriteSheet.images[67], 1);
                        }
                    } else {
                        for (int i = 0; i < this.sizeW[0]; ++i) {
                            canvas.drawImage(this.game.fontRegular.images[83], i * 32 + n, n2);
                        }
                    }
                    // The upgrade mark sits 18 pixels inside the right end of the occupant's
                    // width.
                    if (this.holder != null && this.holder.canUpgrade()) {
                        canvas.drawImage(this.game.spriteSheet.images[93], this.sizeW[0] * 32 + n - 18, n2 + 3);
                    }
                }
            }
            this.drawTopEffects(canvas, n, n2);
            this.drawLeftEffects(canvas, n, n2);
        }
    }

    /**
     * Writes at most one object, picked in the order `primaryEffect`, `secondaryEffect`, `holder`.
     * Nothing is written when there is no primary target, so a reader has to know from the cell's
     * target which object follows.
     */
    public final void saveEffects(final OutputStream outputStream) throws IOException {
        if (this.target == null) {
            return;
        }
        if (this.primaryEffect != null) {
            this.primaryEffect.save(outputStream);
        } else if (this.secondaryEffect != null) {
            this.secondaryEffect.save(outputStream);
        } else if (this.holder != null) {
            this.holder.save(outputStream);
        }
    }

    public final void drawOverlay(final Canvas canvas, final int n, final int n2, final int n3, final int n4) {
        int n5 = 0;
        if (this.delayTicks > 0 && this.target != null) {
            // The countdown frame comes from the remaining `delayTicks` through
            // `interpolateClampedInt`, then is shifted by 9 × 4 = 36 in the sprite call.
            final int clampedInt = MathUtil.interpolateClampedInt(this.delayTicks, 60, 0, 1, 4, true);
            this.game.mallScreen.drawSprite(3, this.target.id, 15, clampedInt - 1 + 9 * 4, 0, 0, n, n2);
        } else if (this.target != null) {
            final GameState instance = GameState.getInstance();
            // Kind 4 reads `primaryEffect` and kind 5 reads `secondaryEffect`, so the matching
            // controller must be set for such targets. Every fourth animation frame (value 0)
            // draws nothing.
            if (this.target.rentRate == 4) {
                final int n6 = this.primaryEffect.animFrame % 4;
                if (n6 != 0) {
                    this.game.mallScreen.drawSprite(3, this.target.id, 35, this.target.imageIndex, this.target.frameIndex, n6, n, n2);
                }
                if (this.highlighted && this.game.saveData.ints[12] == 1) {
                    this.game.mallScreen.drawSprite(11, this.target.id, 35, 0, 0, 0, n, n2);
                }
            } else if (this.target.rentRate == 5) {
                final int value = this.secondaryEffect.animFrame % 4;
                if (value != 0) {
                    this.game.mallScreen.drawSprite(3, this.target.id, 35, this.target.imageIndex, this.target.frameIndex, value, n, n2);
                }
                if (this.highlighted && this.game.saveData.ints[12] == 1) {
                    this.game.mallScreen.drawSprite(11, this.target.id, 35, 0, 0, 0, n, n2);
                }
            } else if (this.targetX[0] == n3 && this.targetY[0] == n4) {
                if (this.target.rentRate == 0) {
                    // While progress runs from 1 to `Shop.cooldownTicks` - 1, the tile image
                    // slides down into a clip whose height grows from the progress (0 to 32
                    // pixels). The tile's top stays aligned with the clip's bottom edge.
                    if (!this.muted && this.progress < Shop.cooldownTicks && this.progress != 0) {
                        final int clampedInt2 = MathUtil.interpolateClampedInt(this.progress, Shop.cooldownTicks, 0, 0, 32, true);
                        canvas.setClip(n, n2, this.sizeW[0] * 32, clampedInt2);
                        for (int i = 0; i < this.sizeW[0]; ++i) {
                            canvas.drawImage(this.game.fontRegular.images[83], i * 32 + n, n2 - 32 + clampedInt2);
                        }
                        canvas.resetClip();
                    }
                    // Once the holder's progress reaches the target's curve value for the holder's
                    // level, a marker appears over the middle of the occupant. It follows the
                    // shared timer position in `GameState` only while that state's `animFrame` is
                    // below 2, and is drawn unshifted otherwise.
                    if (this.holder != null) {
                        final int required = this.target.curveValue(this.holder.level);
                        if (this.holder.progress >= required) {
                            final int n7 = this.sizeW[0] * 16;
                            final int n8 = -instance.timer.position / 10000;
                            if (instance.animFrame < 2) {
                                n5 = n8;
                            }
                            this.game.mallScreen.drawSprite(6, -1, 310, 11 * 4, 0, 0, n7 + n - 27, n5 + (n2 - 10));
                        }
                    }
                }
            }
        }
        // One-shot outline: the flag is cleared as soon as it has been drawn once.
        if (this.flashing) {
            this.flashing = false;
            canvas.setColor(Canvas.rgb(0, 255, 0));
            canvas.drawRect(n, n2, this.sizeW[0] * 32 - 1, 31.0f);
        }
        if (this.secondaryTarget != null && this.targetX[1] == n3 && this.targetY[1] == n4) {
            // Kind 2 is drawn 12 pixels higher for id 1, 9 higher for id 2, and unshifted
            // otherwise. Kind 3 uses three sprites picked from `sideIndex`, and the last two are
            // shifted right by (1 - `sideIndex`) × 9, so 9 pixels for side 0 and none for side 1.
            if (this.secondaryTarget.rentRate == 2) {
                int n9;
                if (this.secondaryTarget.id == 1) {
                    n9 = -12;
                } else if (this.secondaryTarget.id == 2) {
                    n9 = -9;
                } else {
                    n9 = 0;
                }
                this.game.mallScreen.drawSprite(3, this.secondaryTarget.id, 45, this.secondaryTarget.imageIndex, this.secondaryTarget.frameIndex, this.sideIndex, n, n2 + n9);
            } else if (this.secondaryTarget.rentRate == 3) {
                this.game.mallScreen.drawSprite(3, this.secondaryTarget.id, 45, this.secondaryTarget.imageIndex, this.secondaryTarget.frameIndex, this.sideIndex * 2, n, n2 - 10);
                this.game.mallScreen.drawSprite(3, this.secondaryTarget.id, 50, this.secondaryTarget.imageIndex, this.secondaryTarget.frameIndex, this.sideIndex * 2 + 1, (1 - this.sideIndex) * 9 + n, n2 - 10);
                this.game.mallScreen.drawSprite(3, this.secondaryTarget.id, 305, this.secondaryTarget.imageIndex, this.secondaryTarget.frameIndex, this.sideIndex + 4, (1 - this.sideIndex) * 9 + n, n2 - 10);
            }
        }
        if (AppData.showIncomePopups != 0) {
            // Floating value popups, drawn digit by digit
            for (int j = 0; j < this.activeFlags.length; ++j) {
                if (this.activeFlags[j] != 0 && this.delayLeft[j] <= 0) {
                    final int length = this.labels[j].length();
                    // Centres a run of (length + 3) 8-pixel glyphs on the tile. For label "25"
                    // that is 5 × 8 = 40 pixels, starting 20 pixels left of the tile centre.
                    final int n10 = MapCameraController.tileWidth / 2 + n - (length + 3) * 8 / 2;
                    // A fresh popup has an offset of 320000, so it is drawn 32 pixels above the
                    // `tileHeight` line. The offset then changes as `update` ages the slot.
                    final int n11 = MapCameraController.tileHeight + n2 - this.floatOffsets[j] / 10000;
                    final int n12 = 0 + n10;
                    if (this.game.saveData.ints[14] == 1) {
                        this.game.mallScreen.drawSprite(6, 0, 320, 13 * 8 + 7, 0, 0, n12, n11);
                    } else {
                        this.game.mallScreen.drawSprite(7, 0, 320, 5, 6, 2 * 8 + 1, n12 - 1, n11);
                    }
                    int n13 = n12 + 8;
                    String s = this.labels[j];
                    // The drawn text gets "00" appended under save setting 14, otherwise "0"
                    // unless the locale is Chinese. Each character is drawn as frame `charAt` -
                    // 48, so '0' to '9' map to frames 0 to 9. Spaces are skipped but still take up
                    // 8 pixels.
                    if (this.game.saveData.ints[14] == 1) {
                        s += "00";
                    } else if (!Localizer.isChinese()) {
                        s += "0";
                    }
                    for (int k = 0; k < s.length(); ++k) {
                        final int charAt = s.charAt(k);
                        if (charAt != 32) {
                            this.game.mallScreen.drawSprite(7, 0, 320, 5, 6, charAt - 48, n13, n11);
                        }
                        n13 += 8;
                    }
                    if (this.game.saveData.ints[14] != 1) {
                        this.game.mallScreen.drawSprite(7, 0, 320, 5, 6, 2 * 8, n13, n11);
                    }
                }
            }
        }
        if (this.state == 0) {
            // Only on the primary anchor, for kinds 0, 6, 7 and 8, with no countdown and no rising
            // icon running.
            if (this.targetX[0] == this.row && this.targetY[0] == this.col && this.target != null && (this.target.rentRate == 0 || this.target.rentRate == 6 || this.target.rentRate == 8 || this.target.rentRate == 7) && this.delayTicks <= 0) {
                int n14 = 0;
                // With `blinkHalfPeriod` 20, ticks 0 to 19 of every 40 give 0 and ticks 20 to 39
                // give 1.
                if (this.frameCounter % (2 * BattleGridCell.blinkHalfPeriod) < BattleGridCell.blinkHalfPeriod) {
                    n14 = 0;
                } else {
                    n14 = 1;
                }
                // In the second half of the blink an unblocked cell shows image 43 centred on the
                // occupant. Otherwise an idle kind-0 occupant with `timer` below 60 shows a
                // two-frame sprite: frame 0 below 30, frame 1 from 30 to 59.
                if (n14 == 1 && !this.blocked) {
                    this.game.mallScreen.drawSprite(5, 0, 310, 43, 0, 0, n - this.game.fontRegular.images[43].getWidth() / 2 + this.sizeW[0] * 16, n2 - BattleGridCell.maxOffset / 10000);
                } else if (!this.muted && this.progress == 0 && this.timer < 60 && this.target.rentRate == 0) {
                    final int n15 = (this.timer < 30) ? 0 : 1;
                    this.game.mallScreen.drawSprite(7, 0, 310, 45, 22, n15, this.sizeW[0] * 16 + n, n2 - BattleGridCell.maxOffset / 10000 + 22);
                }
            }
        } else {
            // The rising icon is centred on the occupant's width and drawn `currentY` / 10000
            // pixels above the cell, which starts at 15.
            this.game.mallScreen.drawSprite(5, 0, 310, this.animIndex, 0, 0, n - this.game.fontRegular.images[this.animIndex].getWidth() / 2 + this.sizeW[0] * 16, n2 - this.currentY / 10000);
        }
        if (this.bubbleEffect.running) {
            final int n16 = this.sizeW[0] * 16 + n - 20;
            // The bubble sprite rises with the animation's vertical position divided by 10000.
            this.game.mallScreen.drawSprite(6, 0, 310, 13 * 8 + 6, 0, 0, n16, n2 - 6 - this.bubbleEffect.pos[1] / 10000);
        }
    }
}
