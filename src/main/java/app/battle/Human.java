/*
 * Moves one character around the facility grid, lets it use facilities, and draws it. Each
 * update() call advances a tick counter and checks that the character is inside the visible column
 * band. It then runs the action queue, a Vector of int arrays whose first element picks a handler.
 * A handler that returns true is removed and the next action runs in the same frame; one that
 * returns false stays at the head for the next frame. Handlers take and release places in queues
 * held on BattleGridCell objects that other humans share (counters, dailyCosts, selectedIndex,
 * primaryEffect.slots), and when a step cannot continue they clear the queue and call
 * UnitManager.tryAction, falling back to a type 28 action with status bit 4. draw,
 * queueDrawCommands and the popup methods read the flags and counters the handlers set, while load
 * and save write the same fields in one fixed order.
 */
package app.battle;

import app.AppData;
import app.archive.Dialog;
import game.BattleGridCell;
import game.Customer2;
import game.GameState;
import game.ItemRecord;
import game.Shop;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.GameView;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

// 人物实体：按动作队列移动、与设施交互，并负责绘制。
public final class Human {
	/**
	 * Shared by all instances and reassigned from the AppData singleton in every constructor call,
	 * so it is set only once a Human has been built.
	 */
	private static AppData assets;
	private static GameView uiTheme;
	/**
	 * Lengths of four consecutive phases; queueDrawCommands shows the mark while ticks is between
	 * 0 and their sum, 10+12+10+10 = 42.
	 */
	public static int phaseOne;
	public static int phaseTwo;
	public static int phaseThree;
	public static int phaseFour;
	/**
	 * Computed once in the static block, so changing one of the four phase lengths later does not
	 * change this sum.
	 */
	public static int phaseTotal;
	public static int labelOffsetY;
	public static int rowLimit;
	/**
	 * A popup's timer runs from -popupDelay up to popupDuration+popupGap+popupExtra: with 15, 30,
	 * 2 and 1 that is -15 to 33, or 48 updates, and the sprite is drawn only for timers 0 to 31.
	 */
	public static int popupDuration;
	public static int popupGap;
	public static int popupExtra;
	public static int popupDelay;
	public static int tileWidth;
	public static int tileHeight;
	/**
	 * These three values build the Motion that handleDoor starts for the hop played by type 33
	 * actions.
	 */
	public static int hopDuration;
	public static int hopHeight;
	public static int hopCycles;
	public static int hopDelay;
	public static int waitFrames;
	/**
	 * Denominator of the random break-off roll that type 0, type 34 and type 36 actions make for
	 * state 2 characters.
	 */
	public static int gatherOdds;
	/**
	 * A gather cycle in tickGather lasts craftFrames*craftSlots*2 = 160 frames, and draw switches
	 * the crafting sprite at the halfway point, frame 80.
	 */
	public static int craftFrames;
	public static int craftSlots;
	/**
	 * Cumulative thresholds read by queueRandomMove: a pick below 50 gives tier 0, and a pick from
	 * 50 to 99 gives tier 1.
	 */
	public static final int[] spawnWeights;

	static {
		phaseOne = 10;
		phaseTwo = 12;
		phaseThree = 10;
		phaseFour = 10;
		phaseTotal = phaseOne + phaseTwo + phaseThree + phaseFour;
		labelOffsetY = 25;
		rowLimit = 5;
		popupDuration = 30;
		popupGap = 2;
		popupExtra = 1;
		popupDelay = 15;
		tileWidth = 8;
		tileHeight = 8;
		hopDuration = 6;
		hopHeight = 80000;
		hopCycles = 2;
		hopDelay = 3;
		waitFrames = 30;
		gatherOdds = 120;
		craftFrames = 20;
		craftSlots = 4;
		spawnWeights = new int[] { 50, 100, 100, 100 };
	}

	/**
	 * Compared with the phase sum in queueDrawCommands; within this class it is only reset to 0,
	 * by type 13 actions.
	 */
	public int ticks;

	public boolean marked;

	/**
	 * Value shown by the score popup; drawScorePopup caps it at 5 and uses it to choose a row of
	 * popupFrames.
	 */
	public int popupValue;

	/**
	 * Set negative by showPopup and counted up in update; the popup anchor is captured when it
	 * reaches 15.
	 */
	public int popupTimer;

	public boolean popupActive;

	/**
	 * Set in tickGather from the staff width. It is both the money paid to each unit and the
	 * colour band of the health bar, where it is capped at 4.
	 */
	public int pendingValue;

	public boolean dirty;

	public int characterType;

	/**
	 * Looked up from assets.guestSlots. Its state (0, 1 or 2) indexes every UnitManager speed and
	 * frame table used here.
	 */
	public Customer2 characterData;

	public int skinIndex;

	public int spawnTier;

	/**
	 * Rounds left at the current facility; applyTileSpeed sets it and the repeating shoot handlers
	 * decrement it after each 22-frame round.
	 */
	public int attackSlots;

	/**
	 * One entry per shot fired on this visit: 0 is a normal shot, 1 a critical one, -1 unused.
	 * Fifteen entries cap the shots per visit, and handleHarvest counts each 1 at 1.5 times the
	 * appeal.
	 */
	public int[] moveSlots;

	/**
	 * Number of filled moveSlots entries; it keeps growing across repeated rounds until
	 * resetMoveSlots or applyTileSpeed clears it.
	 */
	public int usedSlots;

	/**
	 * Incremented per completed harvest; handleGather adds ten times this value to
	 * UnitManager.levelMin.
	 */
	public int visitCount;

	public int sameRowPicks;

	public boolean visible;

	/**
	 * Set to 0 when the character leaves the visible band, finishes gathering or idles for 30
	 * frames; tickGather only pays units whose state is not 0.
	 */
	public int state;

	/**
	 * Wraps at 1000, so the tick%100 checks in type 34 and handleRepair match once every 100
	 * updates.
	 */
	public int tick;

	public int humanId;

	/**
	 * Bits set by the handlers here include 4 for a fallback retry, 8 for a left queue, 16 for
	 * depth above 96, 32 and 64 for the tile-hit stages, 128 for a mode 3 route crossing, 256 and
	 * 512 after a paid harvest, and 1024 and 2048 while a facility is in use.
	 */
	public int statusFlags;

	/**
	 * Timer for whichever timed phase is running (shot pauses, harvest, hop, gathering). Each
	 * phase resets it to 0 when it ends, and draw derives animation frames from it.
	 */
	public int frameCounter;

	/**
	 * Bit 1 animates walking and is cleared when standing; bit 2 is set when x increased, which
	 * gives facing; bits 4 to 2048 choose the pose in draw.
	 */
	public int flags;

	/**
	 * 0 or 1 from facing bit 2. draw and queueDrawCommands rewrite it before use, and it shifts
	 * the hat by 7 pixels.
	 */
	public int spriteVariant;

	public int bodySprite;

	public int stepCounter;

	/**
	 * {column, row} of position, recomputed by posToCell in most handlers and used as
	 * cells[row][column].
	 */
	public int[] tilePos;

	/**
	 * Cell that followPath walks back to and that type 13 and 14 actions are queued for.
	 */
	public int[] homeTile;

	/**
	 * Compared by type 13 with the target id at the cell's origin coordinates.
	 */
	public int homeTargetId;

	/**
	 * Frames handleTileHit spends standing still before its final walk.
	 */
	public int reloadCount;

	/**
	 * Status-icon frame, derived from characterData.waitTime in handleHarvest.
	 */
	public int animFrame;

	/**
	 * Step index of the running multi-frame action. The route actions 4 and 6 use it as a
	 * routeTable index, counting up from -1 or down from routeTable.length.
	 */
	public int phase;

	/**
	 * 0 or 1, picked at random to choose between two standing spots in spawn and handleGather.
	 */
	public int jitter;

	/**
	 * Divided by 10000 for the number drawn beside the health bar.
	 */
	public int scoreDisplay;

	/**
	 * Pending actions as {type, x, y, z}; index 0 is the one running. Type 1 entries are {1,
	 * frames, hideFlag}.
	 */
	public Vector actions;

	/**
	 * Path steps {x, y, flags}, consumed from the end by followPath; load reads three shorts back
	 * for each entry.
	 */
	public Vector history;

	/**
	 * World position. Depth z above 96 sets status bit 16, and y changes only during climbs and
	 * route crossings.
	 */
	public Vec3 position;

	/**
	 * Position before the latest step; the snap tests compare it with the new position to see
	 * whether a target was reached or passed.
	 */
	public Vec3 prevPosition;

	/**
	 * Standing spot chosen by positionHand; the facility handlers walk to it with stepMotion.
	 */
	public Vec3 targetPosition;

	/**
	 * Screen projection of position, refreshed at the end of each update; the popup anchor is
	 * copied from it.
	 */
	public Vec3 focusPoint;

	/**
	 * Per-frame step, rebuilt by each handler before it is added to position.
	 */
	public Vec3 velocity;

	public Vec3 knockback;

	public Vec3 offset;

	/**
	 * One-shot: draw paints the spark and clears the flag in the same call.
	 */
	public boolean hasSpark;

	/**
	 * Replaced by a new Motion in handleDoor; type 33 steps it, and draw reads its elapsed, delay,
	 * duration and position.
	 */
	public Motion animator;

	/**
	 * Next slot of the projectile ring; it wraps modulo 10, so an eleventh shot restarts the
	 * oldest animation.
	 */
	public int cannonIndex;

	public int visitedMask;

	/**
	 * Ring of ten Animation objects, advanced in update and drawn in draw.
	 */
	public Animation[] projectiles;

	private GameState sessionState;
	/**
	 * -1 means enqueue appends to the tail. While runActions is executing a step it is the index
	 * where the next enqueue inserts, so follow-up actions go right after the current head, in the
	 * order they were queued.
	 */
	private int insertIndex;
	/**
	 * Frames spent in the current type 27 idle.
	 */
	private int idleCount;
	private int bubbleDelay;
	private int bubbleId;
	private int bubbleActive;
	private int bubbleTimer;
	/**
	 * Output array for the next-cell check in type 0, so that check does not overwrite tilePos.
	 */
	private int[] routeTiles;
	/**
	 * One scratch vector per call site, so two cellToPos results used together, such as from and
	 * to, are given separate storage.
	 */
	private Vec3 scratchStart;
	private Vec3 scratchEnd;
	private Vec3 scratchFromA;
	private Vec3 scratchFromB;
	private Vec3 scratchTopA;
	private Vec3 scratchTopB;
	private Vec3 scratchLeftA;
	private Vec3 scratchLeftB;
	private Vec3 scratchSpawn;
	private Vec3 scratchPick;
	private Vec3 scratchDrop;
	private Vec3 scratchPathStart;
	private Vec3 scratchPathEnd;
	private Vec3 scratchHover;
	private Vec3 scratchCursor;
	private Vec3 scratchSlot;
	private Vec3 scratchFlight;
	private Vec3 scratchTarget;
	private Vec3 scratchBounce;
	private int[] hoverScreen;
	private int[] drawScreen;
	private Vec3 scratchMap;
	/**
	 * Rows of {x, y, width, height} regions in image 21, one per popup level 1 to 5.
	 */
	final int[][] popupFrames;
	/**
	 * Vertical lift in pixels for each popup animation frame.
	 */
	final int[] popupOffsets;
	private int[] popupScreen;
	private int[] labelScreen;
	private Vec3 scratchOrigin;
	private Vec3 scratchExit;

	/**
	 * Allocates every working vector and array once, so frames do no allocation here.
	 * characterData stays null; draw reports it and skips drawing while it is null.
	 */
	public Human(int humanId) {
		actions = new Vector();
		history = new Vector();
		position = new Vec3();
		prevPosition = new Vec3();
		targetPosition = new Vec3();
		focusPoint = new Vec3();
		velocity = new Vec3();
		knockback = new Vec3();
		offset = new Vec3();
		tilePos = new int[2];
		homeTile = new int[2];
		moveSlots = new int[15];
		visible = false;
		animator = new Motion();
		routeTiles = new int[2];
		scratchStart = new Vec3();
		scratchEnd = new Vec3();
		scratchFromA = new Vec3();
		scratchFromB = new Vec3();
		scratchTopA = new Vec3();
		scratchTopB = new Vec3();
		scratchLeftA = new Vec3();
		scratchLeftB = new Vec3();
		scratchSpawn = new Vec3();
		scratchPick = new Vec3();
		scratchDrop = new Vec3();
		scratchPathStart = new Vec3();
		scratchPathEnd = new Vec3();
		scratchHover = new Vec3();
		scratchCursor = new Vec3();
		scratchSlot = new Vec3();
		scratchFlight = new Vec3();
		scratchTarget = new Vec3();
		idleCount = 0;
		scratchBounce = new Vec3();
		hoverScreen = new int[2];
		drawScreen = new int[2];
		scratchMap = new Vec3();
		popupFrames = new int[][] { { 0, 10, 11, 10 }, { 11, 10, 16, 10 }, { 27, 10, 21, 10 }, { 0, 20, 20, 10 },
				{ 20, 20, 23, 10 } };
		popupOffsets = new int[] { 0, 0, 0, 0, 23, 30, 33, 35, 34, 34 };
		popupScreen = new int[2];
		labelScreen = new int[2];
		scratchOrigin = new Vec3();
		scratchExit = new Vec3();
		assets = AppData.getInstance();
		uiTheme = GameView.getInstance();
		sessionState = GameState.getInstance();
		this.humanId = humanId;
		this.statusFlags = 0;
		this.actions = new Vector();
		// Append mode, so queue calls made outside runActions add to the tail.
		this.insertIndex = -1;
		this.projectiles = new Animation[10];
		for (int i = 0; i < this.projectiles.length; i++)
			this.projectiles[i] = new Animation();
	}

	/**
	 * Queues a type 16 action, which runActions routes to handleShootA.
	 */
	private void queueWalk(int x, int y, int z) {
		enqueue(new int[] { 16, x, y, z });
	}

	/**
	 * Sets how many rounds this character stays at a facility and empties the shot record. Kinds
	 * 1, 2, 5, 7 and 6 use rows 0 to 4 of Shop.typeParams; any other kind gets one round. For a
	 * listed kind, the price percent is squeezed into 0..70, state 1 adds 30, and the result is
	 * placed between columns 2 and 3 of the row, then passed through jitterClamped with the same
	 * bounds.
	 */
	private void applyTileSpeed(int shopType, BattleGridCell slot) {
		int perValue = 1;
		int tier;
		if (shopType == 1)
			tier = 0;
		else if (shopType == 2)
			tier = 1;
		else if (shopType == 5)
			tier = 2;
		else if (shopType == 7)
			tier = 3;
		else if (shopType == 6)
			tier = 4;
		else
			tier = -1;
		if (tier != -1) {
			// State 1 adds 30 on the 0..100 scale; 0..70 plus 30 stays within 100.
			int adjust = characterData.state == 0 ? 0 : characterData.state == 1 ? 30 : 0;
			perValue = MathUtil.jitterClamped(
					MathUtil.interpolateClampedInt(
							MathUtil.interpolateClampedInt(MathUtil.scaleToPercent(slot.holder.getPrice()), 0, 100, 0,
									70, true) + adjust,
							0, 100, Shop.typeParams[tier][2], Shop.typeParams[tier][3], true),
					Shop.typeParams[tier][2], Shop.typeParams[tier][3]);
		}
		this.attackSlots = perValue;
		// Every new facility visit starts with no recorded shots.
		for (int i = 0; i < this.moveSlots.length; i++)
			this.moveSlots[i] = -1;
		this.usedSlots = 0;
	}

	// 按速度表把 current 向 target 推进一步，越过目标时吸附到目标
	private void stepMotion(int speed, Vec3 target, Vec3 current, Vec3 previous) {
		float dx;
		float dz;
		// Only speed codes 14, 16 and 17 move; all three use the healBonus speed for the
		// character's state, and any other code gives zero velocity.
		if (speed != 14 && speed != 16 && speed != 17) {
			dz = 0.0F;
			dx = 0.0F;
		} else {
			dx = MathUtil.weightedShare(Math.abs(target.x - current.x), Math.abs(target.z - current.z),
					UnitManager.healBonus[characterData.state]);
			dz = MathUtil.inverseShare(Math.abs(target.x - current.x), Math.abs(target.z - current.z),
					UnitManager.healBonus[characterData.state]);
		}
		this.velocity.set(dx, 0.0F, dz);
		// The old position is saved first so the crossing tests below can compare both sides of
		// the target.
		previous.copyFrom(current);
		// The step sizes are magnitudes; each axis is turned toward the target here.
		if (current.x > target.x)
			this.velocity.x = -this.velocity.x;
		if (current.z > target.z)
			this.velocity.z = -this.velocity.z;
		current.add(this.velocity);
		// A step that lands on or passes the target makes the product zero or negative, and the
		// axis snaps. From 10 toward 12 with a step of 3: (10-12)*(13-12) = -2, so x becomes 12.
		if ((previous.x - target.x) * (current.x - target.x) <= 0.0F)
			current.x = target.x;
		if ((previous.z - target.z) * (current.z - target.z) <= 0.0F)
			current.z = target.z;
	}

	/**
	 * Drops the head of the cell's counters line and moves everyone up one place, putting -1 in
	 * the last place. It is called once a human has claimed a facility place, so the human leaves
	 * the waiting line.
	 */
	private static void shiftOccupants(BattleGridCell slot) {
		for (int i = 0; i < slot.counters.length - 1; i++)
			slot.counters[i] = slot.counters[i + 1];
		slot.counters[slot.counters.length - 1] = -1;
	}

	/**
	 * Inside runActions each call advances insertIndex, so three calls made in one step keep their
	 * order right after the running action.
	 */
	private void enqueue(int[] action) {
		if (this.insertIndex == -1) {
			this.actions.addElement(action);
		} else {
			this.actions.insertElementAt(action, this.insertIndex);
			this.insertIndex++;
		}
	}

	/**
	 * Type 23 is handled by handleHarvest.
	 */
	private void queueHarvest(int x, int y, int z) {
		enqueue(new int[] { 23, x, y, z });
	}

	/**
	 * Frees this human's entry in holder.dailyCosts; when the id is not present, entry 0 is set to
	 * -1.
	 */
	private void clearOccupant(BattleGridCell slot) {
		int occupant = 0;
		while (true) {
			if (occupant >= slot.holder.dailyCosts.length) {
				occupant = 0;
				break;
			}
			if (slot.holder.dailyCosts[occupant] == this.humanId)
				break;
			occupant++;
		}
		slot.holder.dailyCosts[occupant] = -1;
	}

	/**
	 * Shows bubbleId after a random delay taken between bubbleDelayMin and bubbleDelayMax, then
	 * keeps it for a random time between bubbleTimeMin and bubbleTimeMax; update counts both down.
	 */
	private void startBubble(int bubbleId) {
		this.bubbleId = bubbleId;
		this.bubbleActive = 1;
		this.bubbleTimer = MathUtil.interpolateClampedInt(MathUtil.randomBelow(101), 0, 100, UnitManager.bubbleTimeMin,
				UnitManager.bubbleTimeMax, true);
		this.bubbleDelay = MathUtil.interpolateClampedInt(MathUtil.randomBelow(101), 0, 100, UnitManager.bubbleDelayMin,
				UnitManager.bubbleDelayMax, true);
	}

	/**
	 * Type 27 idles for 30 frames and then resets the character.
	 */
	private void queueIdle(int x, int y, int z) {
		enqueue(new int[] { 27, x, y, z });
	}

	/**
	 * True when some slot i has bit 1<<i set in itemMask, is active and holds item 0. The shoot
	 * handlers roll for critical shots only when this is true.
	 */
	private static boolean hasReadyTarget(BattleGridCell slot) {
		boolean found = false;
		for (int i = 0; i < slot.holder.slotItems.length; i++) {
			if (BitFlags.isSet(slot.holder.itemMask, 1 << i) && slot.holder.slotActive[i]
					&& slot.holder.slotItems[i] == 0) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Inserts a type 0 walk at index 0 directly, bypassing insertIndex, so it runs before the
	 * action that called this.
	 */
	private void insertFrontMove(int x, int y) {
		this.actions.insertElementAt(new int[] { 0, x, y, 1000 }, 0);
	}

	/**
	 * Type 28 is the fallback that handleRepair retries every 100 ticks.
	 */
	private void queueInteract(int x, int y, int z) {
		enqueue(new int[] { 28, x, y, z });
	}

	/**
	 * Pays gold only when goldMin is positive. The price percent squeezed into 0..70, plus 30 for
	 * state 1, is placed between goldMin and goldMax; the result is shown as a popup and added to
	 * GameState money.
	 */
	private void awardGold(BattleGridCell slot) {
		if (slot.target.goldMin > 0) {
			int adjust = characterData.state == 0 ? 0 : characterData.state == 1 ? 30 : 0;
			int value = MathUtil.interpolateClampedInt(
					MathUtil.interpolateClampedInt(MathUtil.scaleToPercent(slot.holder.getPrice()), 0, 100, 0, 70, true)
							+ adjust,
					0, 100, slot.target.goldMin, slot.target.goldMax, true);
			showPopup(value);
			GameState.getInstance().addMoney(value);
		}
	}

	/**
	 * Runs the queue until an action needs more frames. A finished action is removed and the loop
	 * moves on, so instant actions such as type 2, 31, 5, or a type 3 whose route exists cost no
	 * frame; an unfinished action returns. An empty queue returns at once.
	 */
	private void runActions() {
		while (this.actions.size() > 0) {
			// While a step runs, enqueue inserts right after the head. The finally block restores
			// append mode even on continue, so calls made after runActions returns go to the tail.
			this.insertIndex = 1;
			try {
				int[] act = peekAction();
				int type = act[0];
				// Types 2 and 31 are markers that are removed as soon as they reach the head.
				if (type == 2) {
					this.actions.removeElementAt(0);
					continue;
				}
				// Type 0 walks along the lane toward column x. Each frame it either breaks off,
				// drives a leaving character past a map edge, idles or replans when the current
				// cell is open, or steps along the lane and checks the cell it stepped into.
				if (type == 0) {
					int x = act[1];
					int y = act[2];
					int z = act[3];
					boolean done;
					move: {
						// A character in state 2 has a 1-in-gatherOdds chance per step (1/120)
						// to break off into a gather action.
						if (characterData.state == 2 && MathUtil.randomBelow(gatherOdds) == 0) {
							queueRandomMove(x, y, z);
							done = false;
						} else if (BitFlags.isSet(this.statusFlags, 1) && y == 5 && (x == -1 || x == 30)) {
							GameMap.getInstance();
							Vec3 pos = GameMap.cellToPos(this.tilePos[0], this.tilePos[1], this.scratchStart);
							GameMap.getInstance();
							Vec3 exit = GameMap.cellToPos(x, y, this.scratchEnd);
							pos.z = MathUtil.interpolateClamped(UnitManager.costs[1], 0.0F, 100.0F, 96.0F, 0.0F, true);
							if (x == -1) {
								exit.x -= MapCameraController.stepX * 10.0F;
							} else if (x == 30) {
								exit.x += MapCameraController.stepX * 10.0F;
								pos.x += MapCameraController.stepX;
							}
							float dx = MathUtil.weightedShare(Math.abs(pos.x - this.position.x),
									Math.abs(pos.z - this.position.z), UnitManager.rangeBonus[characterData.state]);
							float dz = MathUtil.inverseShare(Math.abs(pos.x - this.position.x),
									Math.abs(pos.z - this.position.z), UnitManager.rangeBonus[characterData.state]);
							// If the next z step would reach or pass the lane depth, z snaps to it
							// now. Once z is on the lane, the whole speed goes to x and none to z.
							if ((this.prevPosition.z - pos.z) * (this.position.z + dz - pos.z) <= 0.0F)
								this.position.z = pos.z;
							if (pos.z == this.position.z) {
								dx = UnitManager.rangeBonus[characterData.state];
								dz = 0.0F;
							}
							this.velocity.set(dx, 0.0F, dz);
							if (this.position.x > exit.x)
								this.velocity.x = -this.velocity.x;
							if (this.position.z > pos.z)
								this.velocity.z = -this.velocity.z;
							this.position.add(this.velocity);
							done = false;
						} else {
							GameMap.getInstance();
							this.tilePos = GameMap.posToCell(this.position, this.tilePos);
							// Standing on a cell that is open and not on row 5 means the character
							// is off the lane. State 2 characters drop the walk and set state 0;
							// others clear the queue, idle with type 27 and set status 4.
							if (!GameMap.getInstance().cells[this.tilePos[1]][this.tilePos[0]].blocked
									&& this.tilePos[1] != 5) {
								if (characterData.state == 2) {
									this.state = 0;
									done = true;
								} else {
									clearActions();
									queueIdle(x, y, z);
									this.statusFlags = BitFlags.set(this.statusFlags, 4);
									done = false;
								}
							} else {
								this.prevPosition.copyFrom(this.position);
								GameMap.getInstance();
								Vec3 lane = GameMap.cellToPos(this.tilePos[0], this.tilePos[1], this.scratchFromA);
								GameMap.getInstance();
								Vec3 goal = GameMap.cellToPos(x, y, this.scratchFromB);
								// Lane depth depends on the character: state 2 uses costs[2],
								// status bit 1 uses costs[1], and anyone else uses costs[0], each
								// passed through interpolateClamped with 0..100 and 96..0.
								lane.z = characterData.state == 2
										? MathUtil.interpolateClamped(UnitManager.costs[2], 0.0F, 100.0F, 96.0F, 0.0F,
												true)
										: BitFlags.isSet(this.statusFlags, 1)
												? MathUtil.interpolateClamped(UnitManager.costs[1], 0.0F, 100.0F,
														96.0F, 0.0F, true)
												: MathUtil.interpolateClamped(UnitManager.costs[0], 0.0F, 100.0F,
														96.0F, 0.0F, true);
								BattleGridCell slot = GameMap.getInstance().cells[y][x];
								int span = 1;
								// A facility spans target.count columns, so reaching any of them
								// counts as arrival. With x = 4 and count = 3, columns 4, 5 and 6
								// all finish the walk.
								if (slot.target != null)
									span = slot.target.count;
								// 已站在目标设施的范围内
								if (this.tilePos[0] >= x && this.tilePos[0] <= span - 1 + x) {
									done = true;
									break move;
								}
								// When the target is to the right, the lane point moves one cell
								// width right so the x direction test below points toward it.
								if (this.tilePos[0] < x)
									lane.x += MapCameraController.stepX;
								float dx = MathUtil.weightedShare(Math.abs(lane.x - this.position.x),
										Math.abs(lane.z - this.position.z), UnitManager.rangeBonus[characterData.state]);
								float dz = MathUtil.inverseShare(Math.abs(lane.x - this.position.x),
										Math.abs(lane.z - this.position.z), UnitManager.rangeBonus[characterData.state]);
								if ((this.prevPosition.z - lane.z) * (this.position.z + dz - lane.z) <= 0.0F)
									this.position.z = lane.z;
								if (lane.z == this.position.z) {
									dx = UnitManager.rangeBonus[characterData.state];
									dz = 0.0F;
								}
								this.velocity.set(dx, 0.0F, dz);
								if (this.position.x > goal.x)
									this.velocity.x = -this.velocity.x;
								if (this.position.z > lane.z)
									this.velocity.z = -this.velocity.z;
								this.position.add(this.velocity);
								GameMap.getInstance();
								// The new position is converted into routeTiles, leaving tilePos
								// on the cell the step started from.
								int[] next = GameMap.posToCell(this.position, this.routeTiles);
								// A step into an open cell off row 5 is undone. State 2 characters
								// then finish, calling tryAction(1) and falling back to a type 34
								// wait. Others clear the queue and call tryAction(2): status bit 1
								// is set on success, and type 28 with bit 4 is queued on failure.
								if (!GameMap.getInstance().cells[next[1]][next[0]].blocked && next[1] != 5) {
									this.position.copyFrom(this.prevPosition);
									if (characterData.state == 2) {
										if (!UnitManager.getInstance().tryAction(this, 1))
											queueWait(x, y, z);
										done = true;
									} else {
										clearActions();
										if (!UnitManager.getInstance().tryAction(this, 2)) {
											queueInteract(x, y, z);
											this.statusFlags = BitFlags.set(this.statusFlags, 4);
										} else {
											this.statusFlags = BitFlags.set(this.statusFlags, 1);
										}
										done = false;
									}
								} else {
									done = false;
								}
							}
						}
					}
					if (done) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				// Type 3 checks that the cell still has a secondary target. Without one, the queue
				// is cleared and the character replans; with one, the action passes at once. It
				// also sets phase to -1, the start index for the type 4 route that follows it.
				if (type == 3) {
					int x = act[1];
					int y = act[2];
					int z = act[3];
					this.phase = -1;
					boolean done;
					if (GameMap.getInstance().cells[y][x].secondaryTarget == null) {
						clearActions();
						if (!UnitManager.getInstance().tryAction(this, 1)) {
							queueInteract(x, y, z);
							this.statusFlags = BitFlags.set(this.statusFlags, 4);
						}
						done = false;
					} else {
						done = true;
					}
					if (done) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				// Type 4 moves through a.secondaryTarget.routeTable point by point, with phase
				// counting up from -1 toward length-1. Points in the first half of the table are
				// placed relative to this cell, and points in the second half relative to the
				// linked cell b.
				if (type == 4) {
					int x = act[1];
					int y = act[2];
					int z = act[3];
					BattleGridCell a = GameMap.getInstance().cells[y][x];
					BattleGridCell b = GameMap.getInstance().cells[a.renderer.linkTo[1]][a.renderer.linkTo[0]];
					boolean wrongSide = false;
					// For mode 3 the route may only start from column targetX[1], or targetX[1]+1
					// on side 1. Any other column counts as the wrong side and leads to the idle
					// or replan branches.
					if (a.secondaryTarget != null && a.secondaryTarget.mode == 3) {
						int entry = a.targetX[1];
						if (a.sideIndex == 1)
							entry = a.targetX[1] + 1;
						if (x != entry)
							wrongSide = true;
					}
					boolean done;
					if (a.secondaryTarget != null && !wrongSide) {
						int nextPhase = this.phase + 1;
						Vec3 from;
						if (this.phase < a.secondaryTarget.routeTable.length / 2) {
							GameMap.getInstance();
							from = GameMap.cellToPos(x, y, this.scratchTopA);
						} else {
							GameMap.getInstance();
							from = GameMap.cellToPos(b.row, b.col, this.scratchTopA);
						}
						Vec3 to;
						if (nextPhase < a.secondaryTarget.routeTable.length / 2) {
							GameMap.getInstance();
							to = GameMap.cellToPos(x, y, this.scratchTopB);
						} else {
							GameMap.getInstance();
							to = GameMap.cellToPos(b.row, b.col, this.scratchTopB);
						}
						// A route point's x is an offset across the cell in tileWidth units,
						// mirrored on side 1 (5 less again for mode 3) and scaled by stepX. Its
						// height is in sixteenths of 96: height 8 gives z = 96*8/16 = 48.
						if (this.phase != -1) {
							int fromOffset = a.secondaryTarget.routeTable[this.phase][0];
							int fromX = a.sideIndex == 1
									? a.secondaryTarget.mode == 3 ? MapCameraController.tileWidth - fromOffset - 5
											: MapCameraController.tileWidth - fromOffset
									: fromOffset;
							int toX = a.secondaryTarget.routeTable[nextPhase][0];
							if (a.sideIndex == 1) {
								if (a.secondaryTarget.mode == 3) {
									toX = MapCameraController.tileWidth - toX - 5;
								} else {
									toX = MapCameraController.tileWidth - toX;
								}
							}
							int fromHeight = a.secondaryTarget.routeTable[this.phase][1];
							int toHeight = a.secondaryTarget.routeTable[nextPhase][1];
							from.x = fromX * MapCameraController.stepX / MapCameraController.tileWidth + from.x;
							from.z = 96.0F * fromHeight / 16.0F;
							to.x = toX * MapCameraController.stepX / MapCameraController.tileWidth + to.x;
							to.z = 96.0F * toHeight / 16.0F;
						} else {
							int toX = a.secondaryTarget.routeTable[nextPhase][0];
							if (a.sideIndex == 1)
								toX = MapCameraController.tileWidth - toX;
							int toHeight = a.secondaryTarget.routeTable[nextPhase][1];
							to.x = toX * MapCameraController.stepX / MapCameraController.tileWidth + to.x;
							to.z = 96.0F * toHeight / 16.0F;
						}
						// 跨越路径中点时按设施种类的帧数匀速移动
						if (this.phase < a.secondaryTarget.routeTable.length / 2
								&& nextPhase >= a.secondaryTarget.routeTable.length / 2) {
							// frames defaults to hpRates; target id 2 uses attackRates and id 3
							// uses defenseRates. The crossing step is the whole from-to difference
							// divided by frames on all three axes. Mode 3 also stops the walk
							// animation and sets status 128.
							int frames = UnitManager.hpRates[characterData.state];
							int id = a.secondaryTarget.id;
							if (id == 1) {
								frames = UnitManager.hpRates[characterData.state];
							} else if (id == 2) {
								frames = UnitManager.attackRates[characterData.state];
							} else if (id == 3) {
								frames = UnitManager.defenseRates[characterData.state];
							}
							float dx = (to.x - from.x) / frames;
							float dy = (to.y - from.y) / frames;
							float dz = (to.z - from.z) / frames;
							this.velocity.set(dx, dy, dz);
							if (a.secondaryTarget.mode == 3) {
								this.flags = BitFlags.clear(this.flags, 1);
								this.statusFlags = BitFlags.set(this.statusFlags, 128);
							}
						} else {
							// Away from the midpoint crossing, the moveBonus speed is used on x
							// and z only.
							float dx = MathUtil.weightedShare(Math.abs(to.x - this.position.x),
									Math.abs(to.z - this.position.z), UnitManager.moveBonus[characterData.state]);
							float dz = MathUtil.inverseShare(Math.abs(to.x - this.position.x),
									Math.abs(to.z - this.position.z), UnitManager.moveBonus[characterData.state]);
							this.velocity.set(dx, 0.0F, dz);
							if (this.position.x > to.x)
								this.velocity.x = -this.velocity.x;
							if (this.position.z > to.z)
								this.velocity.z = -this.velocity.z;
						}
						this.prevPosition.copyFrom(this.position);
						this.position.add(this.velocity);
						// Each axis snaps separately once it reaches or passes its coordinate, so
						// all three can match exactly.
						if ((this.prevPosition.x - to.x) * (this.position.x - to.x) <= 0.0F)
							this.position.x = to.x;
						if ((this.prevPosition.y - to.y) * (this.position.y - to.y) <= 0.0F)
							this.position.y = to.y;
						if ((this.prevPosition.z - to.z) * (this.position.z - to.z) <= 0.0F)
							this.position.z = to.z;
						// Reaching a point exactly advances phase; the route ends when phase
						// reaches the last index, routeTable.length-1.
						if (this.position.x == to.x && this.position.y == to.y && this.position.z == to.z) {
							this.phase++;
							done = this.phase == a.secondaryTarget.routeTable.length - 1;
						} else {
							done = false;
						}
					} else if (this.phase != 1) {
						// A missing route or a wrong-side entry replans through tryAction(1) in
						// any phase except 1; in phase 1 the character idles with type 27 instead.
						clearActions();
						if (!UnitManager.getInstance().tryAction(this, 1)) {
							queueInteract(x, y, z);
							this.statusFlags = BitFlags.set(this.statusFlags, 4);
						}
						done = false;
					} else {
						clearActions();
						queueIdle(x, y, z);
						this.statusFlags = BitFlags.set(this.statusFlags, 4);
						done = false;
					}
					if (done) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				// Type 5 mirrors type 3 for the linked-from cell b. It needs b to have a route and
				// sets phase to routeTable.length, so type 6 walks the table backward.
				if (type == 5) {
					int x = act[1];
					int y = act[2];
					int z = act[3];
					BattleGridCell a = GameMap.getInstance().cells[y][x];
					BattleGridCell b = GameMap.getInstance().cells[a.renderer.linkFrom[1]][a.renderer.linkFrom[0]];
					boolean done;
					if (b.secondaryTarget == null) {
						clearActions();
						if (!UnitManager.getInstance().tryAction(this, 1)) {
							queueInteract(x, y, z);
							this.statusFlags = BitFlags.set(this.statusFlags, 4);
						}
						done = false;
					} else {
						this.phase = b.secondaryTarget.routeTable.length;
						done = true;
					}
					if (done) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				// Type 6 walks b's route in reverse, with phase counting down to 0. The entry
				// column rule is mirrored: targetX[1]+1, or targetX[1] on side 1.
				if (type == 6) {
					int x = act[1];
					int y = act[2];
					int z = act[3];
					BattleGridCell a = GameMap.getInstance().cells[y][x];
					BattleGridCell b = GameMap.getInstance().cells[a.renderer.linkFrom[1]][a.renderer.linkFrom[0]];
					boolean wrongSide = false;
					if (b.secondaryTarget != null && b.secondaryTarget.mode == 3) {
						int entry = b.targetX[1] + 1;
						if (b.sideIndex == 1)
							entry = b.targetX[1];
						if (x != entry)
							wrongSide = true;
					}
					boolean done;
					if (b.secondaryTarget != null && !wrongSide) {
						int nextPhase = this.phase - 1;
						Vec3 from;
						if (this.phase >= b.secondaryTarget.routeTable.length / 2) {
							GameMap.getInstance();
							from = GameMap.cellToPos(a.row, a.col, this.scratchLeftA);
						} else {
							GameMap.getInstance();
							from = GameMap.cellToPos(b.row, b.col, this.scratchLeftA);
						}
						Vec3 to;
						if (nextPhase >= b.secondaryTarget.routeTable.length / 2) {
							GameMap.getInstance();
							to = GameMap.cellToPos(a.row, a.col, this.scratchLeftB);
						} else {
							GameMap.getInstance();
							to = GameMap.cellToPos(b.row, b.col, this.scratchLeftB);
						}
						// At phase == length there is no current point, so only the next point is
						// placed.
						if (this.phase != b.secondaryTarget.routeTable.length) {
							int fromOffset = b.secondaryTarget.routeTable[this.phase][0];
							int fromX = b.sideIndex == 1
									? b.secondaryTarget.mode == 3 ? MapCameraController.tileWidth - fromOffset - 5
											: MapCameraController.tileWidth - fromOffset
									: fromOffset;
							int toX = b.secondaryTarget.routeTable[nextPhase][0];
							if (b.sideIndex == 1) {
								if (b.secondaryTarget.mode == 3) {
									toX = MapCameraController.tileWidth - toX - 5;
								} else {
									toX = MapCameraController.tileWidth - toX;
								}
							}
							int fromHeight = b.secondaryTarget.routeTable[this.phase][1];
							int toHeight = b.secondaryTarget.routeTable[nextPhase][1];
							from.x = fromX * MapCameraController.stepX / MapCameraController.tileWidth + from.x;
							from.z = 96.0F * fromHeight / 16.0F;
							to.x = toX * MapCameraController.stepX / MapCameraController.tileWidth + to.x;
							to.z = 96.0F * toHeight / 16.0F;
						} else {
							int toX = b.secondaryTarget.routeTable[nextPhase][0];
							if (b.sideIndex == 1)
								toX = MapCameraController.tileWidth - toX;
							int toHeight = b.secondaryTarget.routeTable[nextPhase][1];
							to.x = toX * MapCameraController.stepX / MapCameraController.tileWidth + to.x;
							to.z = 96.0F * toHeight / 16.0F;
						}
						if (this.phase >= b.secondaryTarget.routeTable.length / 2
								&& nextPhase < b.secondaryTarget.routeTable.length / 2) {
							int frames = UnitManager.hpRates[characterData.state];
							int id = b.secondaryTarget.id;
							if (id == 1) {
								frames = UnitManager.hpRates[characterData.state];
							} else if (id == 2) {
								frames = UnitManager.attackRates[characterData.state];
							} else if (id == 3) {
								frames = UnitManager.defenseRates[characterData.state];
							}
							float dx = (to.x - from.x) / frames;
							float dy = (to.y - from.y) / frames;
							float dz = (to.z - from.z) / frames;
							this.velocity.set(dx, dy, dz);
							if (b.secondaryTarget.mode == 3) {
								this.flags = BitFlags.clear(this.flags, 1);
								this.statusFlags = BitFlags.set(this.statusFlags, 128);
							}
						} else {
							float dx = MathUtil.weightedShare(Math.abs(to.x - this.position.x),
									Math.abs(to.z - this.position.z), UnitManager.moveBonus[characterData.state]);
							float dz = MathUtil.inverseShare(Math.abs(to.x - this.position.x),
									Math.abs(to.z - this.position.z), UnitManager.moveBonus[characterData.state]);
							this.velocity.set(dx, 0.0F, dz);
							if (this.position.x > to.x)
								this.velocity.x = -this.velocity.x;
							if (this.position.z > to.z)
								this.velocity.z = -this.velocity.z;
						}
						this.prevPosition.copyFrom(this.position);
						this.position.add(this.velocity);
						if ((this.prevPosition.x - to.x) * (this.position.x - to.x) <= 0.0F)
							this.position.x = to.x;
						if ((this.prevPosition.y - to.y) * (this.position.y - to.y) <= 0.0F)
							this.position.y = to.y;
						if ((this.prevPosition.z - to.z) * (this.position.z - to.z) <= 0.0F)
							this.position.z = to.z;
						// Stepping back to a point lowers phase; the route is done when phase
						// reaches 0.
						if (this.position.x == to.x && this.position.y == to.y && this.position.z == to.z) {
							this.phase--;
							done = this.phase == 0;
						} else {
							done = false;
						}
					} else if (this.phase != 2) {
						// A missing route or a wrong-side entry replans in any phase except 2; in
						// phase 2 the character idles.
						clearActions();
						if (!UnitManager.getInstance().tryAction(this, 1)) {
							queueInteract(x, y, z);
							this.statusFlags = BitFlags.set(this.statusFlags, 4);
						}
						done = false;
					} else {
						clearActions();
						queueIdle(x, y, z);
						this.statusFlags = BitFlags.set(this.statusFlags, 4);
						done = false;
					}
					if (done) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				// Type 7 lines up in the cell's counters while a primaryEffect exists. It then
				// walks to the seat point at depth 115.2, half a cell in from the cell origin.
				if (type == 7) {
					int x = act[1];
					int y = act[2];
					int z = act[3];
					BattleGridCell a = GameMap.getInstance().cells[y][x];
					boolean done = false;
					if (a.target == null) {
						this.statusFlags = BitFlags.clear(this.statusFlags, 8);
						clearActions();
						if (!UnitManager.getInstance().tryAction(this, 2)) {
							clearActions();
							queueInteract(x, y, z);
							this.statusFlags = BitFlags.set(this.statusFlags, 4);
						}
					} else {
						boolean waiting = false;
						// Status bit 8 means the line was already left, so the character goes
						// straight to walking.
						if (a.primaryEffect != null && !BitFlags.isSet(this.statusFlags, 8)) {
							int kind = a.primaryEffect.phase;
							int index = -1;
							// Look for an existing place first; a -1 ends the search, because
							// places fill from the front.
							for (int i = 0; i < a.counters.length; i++) {
								if (a.counters[i] == this.humanId) {
									index = i;
									break;
								}
								if (a.counters[i] == -1)
									break;
							}
							// Otherwise take the first free place. If every place is taken, index
							// stays -1 and the character keeps waiting.
							if (index == -1) {
								for (int i = 0; i < a.counters.length; i++) {
									if (a.counters[i] == -1) {
										a.counters[i] = this.humanId;
										index = i;
										break;
									}
								}
							}
							waiting = true;
							if (index != -1) {
								// Only the first phaseLength queue places may go when delay is at
								// or below 0. Leaving shifts the queue forward and sets status bit
								// 8.
								if (kind == 0 && a.primaryEffect.delay <= 0) {
									if (index < a.primaryEffect.phaseLength) {
										for (int i = index; i < a.counters.length - 1; i++)
											a.counters[i] = a.counters[i + 1];
										a.counters[a.counters.length - 1] = -1;
										this.statusFlags = BitFlags.set(this.statusFlags, 8);
										a.primaryEffect.phaseLength--;
										a.primaryEffect.tick = 0;
										waiting = false;
									} else {
										this.flags = BitFlags.clear(this.flags, 1);
									}
								} else {
									this.flags = BitFlags.clear(this.flags, 1);
								}
							}
						}
						// Walking to the seat uses moveBonus speed for the character's state.
						if (!waiting) {
							GameMap.getInstance();
							this.tilePos = GameMap.posToCell(this.position, this.tilePos);
							GameMap.getInstance();
							Vec3 seat = GameMap.cellToPos(x, y, this.scratchSpawn);
							seat.z = 115.2F;
							seat.x += MapCameraController.stepX / 2.0F;
							float dx = MathUtil.weightedShare(Math.abs(seat.x - this.position.x),
									Math.abs(seat.z - this.position.z), UnitManager.moveBonus[characterData.state]);
							float dz = MathUtil.inverseShare(Math.abs(seat.x - this.position.x),
									Math.abs(seat.z - this.position.z), UnitManager.moveBonus[characterData.state]);
							this.velocity.set(dx, 0.0F, dz);
							this.prevPosition.copyFrom(this.position);
							if (this.position.x > seat.x)
								this.velocity.x = -this.velocity.x;
							if (this.position.z > seat.z)
								this.velocity.z = -this.velocity.z;
							this.position.add(this.velocity);
							if ((this.prevPosition.x - seat.x) * (this.position.x - seat.x) <= 0.0F)
								this.position.x = seat.x;
							if ((this.prevPosition.z - seat.z) * (this.position.z - seat.z) <= 0.0F)
								this.position.z = seat.z;
							// Depth above 96 sets status 16, which clips the sprite in draw and
							// changes the draw layer in queueDrawCommands.
							if (this.position.z > 96.0F)
								this.statusFlags = BitFlags.set(this.statusFlags, 16);
							if (this.position.x == seat.x && this.position.z == seat.z) {
								this.flags = BitFlags.clear(this.flags, 1);
								// With bit 8 set and an effect not in phase 1, the character keeps
								// waiting at the seat.
								if (!BitFlags.isSet(this.statusFlags, 8) || a.primaryEffect == null) {
									done = true;
								} else if (a.primaryEffect.phase == 1) {
									this.statusFlags = BitFlags.clear(this.statusFlags, 8);
									done = true;
								}
							}
						}
					}
					if (done) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				if (type == 8) {
					if (handleTileHit(act[1], act[2], act[3])) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				// Type 9 climbs from the seat point of the current cell to cell (x, y). x and z
				// move (to - from)/climbFrames each frame, and y moves stepY/climbFrames, downward
				// when position.y is above the target. The character stays hidden because this
				// runs after update has set visible.
				if (type == 9) {
					int x = act[1];
					int y = act[2];
					int z = act[3];
					this.visible = false;
					boolean done;
					if (GameMap.getInstance().cells[y][x].target == null) {
						clearActions();
						queueIdle(x, y, z);
						this.statusFlags = BitFlags.set(this.statusFlags, 4);
						done = false;
					} else {
						GameMap.getInstance();
						this.tilePos = GameMap.posToCell(this.position, this.tilePos);
						GameMap.getInstance();
						Vec3 from = GameMap.cellToPos(this.tilePos[0], this.tilePos[1], this.scratchPathStart);
						from.z = 115.2F;
						from.x += MapCameraController.stepX / 2.0F;
						GameMap.getInstance();
						Vec3 to = GameMap.cellToPos(x, y, this.scratchPathEnd);
						to.z = 115.2F;
						to.x += MapCameraController.stepX / 2.0F;
						int frames = UnitManager.climbFrames[characterData.state];
						float dx = (to.x - from.x) / frames;
						float dy = MapCameraController.stepY / frames;
						float dz = (to.z - from.z) / frames;
						if (this.position.y > to.y)
							dy = -dy;
						this.velocity.set(dx, dy, dz);
						this.prevPosition.copyFrom(this.position);
						if (this.position.x > to.x)
							this.velocity.x = -this.velocity.x;
						if (this.position.z > to.z)
							this.velocity.z = -this.velocity.z;
						this.position.add(this.velocity);
						if ((this.prevPosition.x - to.x) * (this.position.x - to.x) <= 0.0F)
							this.position.x = to.x;
						if ((this.prevPosition.y - to.y) * (this.position.y - to.y) <= 0.0F)
							this.position.y = to.y;
						if ((this.prevPosition.z - to.z) * (this.position.z - to.z) <= 0.0F)
							this.position.z = to.z;
						done = this.position.x == to.x && this.position.y == to.y && this.position.z == to.z;
					}
					if (done) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				// Type 10 restarts the cell's secondary effect and queues type 11 (handleGather)
				// at the current tile. Without a target or secondary effect it replans with
				// tryAction(2).
				if (type == 10) {
					int x = act[1];
					int y = act[2];
					int z = act[3];
					BattleGridCell a = GameMap.getInstance().cells[y][x];
					boolean done;
					if (a.target != null && a.secondaryEffect != null) {
						a.secondaryEffect.restart();
						this.phase = 0;
						enqueue(new int[] { 11, this.tilePos[0], this.tilePos[1], 1000 });
						done = true;
					} else {
						clearActions();
						if (!UnitManager.getInstance().tryAction(this, 2)) {
							clearActions();
							queueInteract(x, y, z);
							this.statusFlags = BitFlags.set(this.statusFlags, 4);
						}
						done = false;
					}
					if (done) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				if (type == 11) {
					if (handleGather(act[1], act[2], act[3])) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				if (type == 12) {
					if (handleTurn(act[1], act[2], act[3])) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				// The type 14 seat step is queued first. If the cell's origin target id differs
				// from homeTargetId, clearActions removes it again and the character replans.
				if (type == 13) {
					int x = act[1];
					int y = act[2];
					int z = act[3];
					this.phase = 0;
					this.ticks = 0;
					enqueue(new int[] { 14, this.homeTile[0], this.homeTile[1], 1000 });
					BattleGridCell a = GameMap.getInstance().cells[y][x];
					boolean done;
					// A target whose linked origin cell belongs to a different id than homeTargetId
					// makes the character replan.
					if (a.target != null
							&& GameMap.getInstance().cells[a.targetY[0]][a.targetX[0]].target.id != this.homeTargetId) {
						clearActions();
						if (!UnitManager.getInstance().tryAction(this, 1)) {
							clearActions();
							queueInteract(x, y, z);
							this.statusFlags = BitFlags.set(this.statusFlags, 4);
						}
						done = false;
					} else {
						done = true;
					}
					if (done) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				if (type == 14) {
					if (handleSeat(act[1], act[2], act[3])) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				if (type == 25) {
					if (handleDoor(act[1], act[2], act[3])) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				if (type == 15) {
					if (handleOccupy(act[1], act[2], act[3])) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				if (type == 16) {
					if (handleShootA(act[1], act[2], act[3])) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				if (type == 17) {
					if (handleShootB(act[1], act[2], act[3])) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				if (type == 18) {
					if (handleWaitTurn(act[1], act[2], act[3])) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				if (type == 19) {
					if (handlePulse(act[1], act[2], act[3])) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				if (type == 20) {
					if (handleFireball(act[1], act[2], act[3])) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				if (type == 21) {
					if (handleVolley(act[1], act[2], act[3])) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				if (type == 22) {
					if (handleBlast(act[1], act[2], act[3])) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				if (type == 20) {
					if (handleFireball(act[1], act[2], act[3])) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				if (type == 23) {
					if (handleHarvest(act[1], act[2], act[3])) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				// Types 24 and 32 hold the queue: they return without removing themselves, so
				// nothing behind them runs until the queue is cleared.
				if (type == 24)
					return;
				if (type == 26) {
					// Type 26 stays at the head while followPath inserts steps in front of it, and
					// finishes only when history is empty.
					if (followPath()) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				// Type 27 never removes itself; after 30 frames it resets characterData and sets
				// state 0.
				if (type == 27) {
					this.idleCount++;
					if (this.idleCount >= 30) {
						characterData.reset();
						this.idleCount = 0;
						this.state = 0;
					}
					return;
				}
				// handleRepair always returns false, so type 28 leaves the queue only through
				// clearActions.
				if (type == 28) {
					handleRepair(act[1], act[2], act[3]);
					return;
				}
				if (type == 31) {
					this.actions.removeElementAt(0);
					continue;
				}
				if (type == 32)
					return;
				// Type 33 plays the hop that handleDoor started: flag 8 selects the hop pose in
				// draw, and the animator advances one step per frame.
				if (type == 33) {
					this.flags = BitFlags.set(this.flags, 8);
					this.animator.step();
					this.frameCounter++;
					boolean done;
					// The hop lasts (duration*2+delay)*hopCycles frames. hopCycles is 2.
					if (this.frameCounter >= (this.animator.duration * 2 + this.animator.delay) * hopCycles) {
						this.frameCounter = 0;
						this.flags = BitFlags.clear(this.flags, 8);
						done = true;
					} else {
						done = false;
					}
					if (done) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				// Type 34 waits for tick%100 == 99, once per 100 updates, and then finishes if
				// tryAction(1) accepts. On other ticks a state 2 character may break off into a
				// random gather.
				if (type == 34) {
					int x = act[1];
					int y = act[2];
					int z = act[3];
					boolean done;
					if (characterData.state == 2 && MathUtil.randomBelow(gatherOdds) == 0 && this.tick % 100 != 99) {
						queueRandomMove(x, y, z);
						done = false;
					} else {
						done = this.tick % 100 == 99 && UnitManager.getInstance().tryAction(this, 1);
					}
					if (done) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				// Type 35 finishes when tickGather reports the end of its cycle.
				if (type == 35) {
					if (tickGather()) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				if (type == 36) {
					if (handleReturn(act[1], act[2], act[3])) {
						this.actions.removeElementAt(0);
						continue;
					}
					return;
				}
				// A type with no branch above, other than 1, stops processing for this frame
				// without being removed.
				if (type != 1)
					return;
				// 类型 1：等待指定帧数
				if (act[2] == 1)
					this.visible = false;
				// The count lives in the queued array itself. queueDelay(3) is left at 2 and then
				// 1 on the first two frames; on the third it reaches 0, is removed, and the next
				// action runs in that same frame.
				act[1]--;
				if (act[1] > 0)
					return;
				this.actions.removeElementAt(0);
			} finally {
				this.insertIndex = -1;
			}
		}
	}

	/**
	 * Type 34 retries tryAction(1) once every 100 ticks.
	 */
	private void queueWait(int x, int y, int z) {
		enqueue(new int[] { 34, x, y, z });
	}

	/**
	 * When the facility has linkedIds and no bubble is showing, a roll of randomBelow(100) <= 33
	 * shows one of those ids at random.
	 */
	private void maybeShowBubble(BattleGridCell slot) {
		int[] ids = slot.target.linkedIds;
		if (ids != null && ids.length != 0 && this.bubbleActive != 1 && MathUtil.randomBelow(100) <= 33) {
			startBubble(ids[MathUtil.randomBelow(ids.length)]);
		}
	}

	/**
	 * Inside runActions this also moves the insertion point to 0, so the actions queued next go at
	 * the front, in order.
	 */
	private void clearActions() {
		this.actions.removeAllElements();
		if (this.insertIndex != -1)
			this.insertIndex = 0;
	}

	/**
	 * Rolls a tier from spawnWeights and inserts a type 35 gather at index 0, ahead of the action
	 * that called this; that action resumes after the gather finishes.
	 */
	private void queueRandomMove(int x, int y, int z) {
		int pick = MathUtil.randomBelow(100);
		this.spawnTier = 0;
		for (int wi = 0; wi < spawnWeights.length; ++wi) {
			if (pick < spawnWeights[wi]) {
				this.spawnTier = wi;
				break;
			}
		}
		this.actions.insertElementAt(new int[] { 35, x, y, z }, 0);
	}

	/**
	 * Turns the last history step into actions inserted ahead of the type 26 head, removes the
	 * step, and returns false so type 26 runs again afterward. An empty history ends the path.
	 */
	private boolean followPath() {
		int histLen = this.history.size();
		boolean done;
		if (histLen == 0) {
			// State 2 characters head to the origin cell of the facility they stand on (type 36).
			// Others walk home and run type 13, unless status bit 1 is set and bit 2 is not.
			if (characterData.state == 2) {
				BattleGridCell home = GameMap.getInstance().cells[this.tilePos[1]][this.tilePos[0]];
				enqueue(new int[] { 36, home.targetX[0], home.targetY[0], 1000 });
				done = true;
			} else {
				if (!BitFlags.isSet(this.statusFlags, 1) || BitFlags.isSet(this.statusFlags, 2)) {
					enqueue(new int[] { 0, this.homeTile[0], this.homeTile[1], 1000 });
					enqueue(new int[] { 13, this.homeTile[0], this.homeTile[1], 1000 });
				}
				done = true;
			}
		} else {
			int[] last = (int[]) this.history.elementAt(histLen - 1);
			int[] prev = null;
			if (histLen >= 2) {
				prev = (int[]) this.history.elementAt(histLen - 2);
			}
			boolean rowChanged = false;
			// A row change between the last two steps needs a route or climb; steps on the same
			// row become a single type 0 walk.
			if (prev != null && last[1] != prev[1]) {
				rowChanged = true;
			}
			if (rowChanged) {
				insertFrontMove(last[0], last[1]);
				// If both steps carry flag bit 2 and share a column, queue type 7, then a type 9
				// climb for each earlier step that continues the same column, and a closing type
				// 8. As many history entries are removed from the end as climbs were queued.
				if (BitFlags.isSet(last[2], 2) && BitFlags.isSet(prev[2], 2) && last[0] == prev[0]) {
					this.actions.insertElementAt(new int[] { 7, last[0], last[1], 1000 }, 1);
					int idx = 2;
					int[] lastNonSameX = null;
					int popLen = 0;
					for (int s = histLen - 2; s >= 0; s--) {
						int[] other = (int[]) this.history.elementAt(s);
						if (!BitFlags.isSet(other[2], 2) || prev[0] != other[0]) {
							lastNonSameX = prev;
							break;
						}
						this.actions.insertElementAt(new int[] { 9, other[0], other[1], 1000 }, idx);
						idx++;
						popLen++;
						lastNonSameX = prev;
						prev = other;
					}
					this.actions.insertElementAt(new int[] { 8, lastNonSameX[0], lastNonSameX[1], 1000 }, idx);
					for (int k = 0; k < popLen; k++) {
						this.history.removeElementAt(histLen - (k + 1));
					}
				} else if (prev[1] > last[1]) {
					this.actions.insertElementAt(new int[] { 3, last[0], last[1], 1000 }, 1);
					this.actions.insertElementAt(new int[] { 4, last[0], last[1], 1000 }, 2);
					this.history.removeElementAt(histLen - 1);
				} else {
					this.actions.insertElementAt(new int[] { 5, last[0], last[1], 1000 }, 1);
					this.actions.insertElementAt(new int[] { 6, last[0], last[1], 1000 }, 2);
					this.history.removeElementAt(histLen - 1);
				}
				done = false;
			} else {
				insertFrontMove(last[0], last[1]);
				this.history.removeElementAt(histLen - 1);
				done = false;
			}
		}
		return done;
	}

	/**
	 * Type 8 lines up in the current cell's primaryEffect.slots and leaves in two stages. While
	 * the effect is in phase 1 it moves to a random spot 30 to 70 percent across the cell (status
	 * 32); when the effect is back in phase 0 it frees its place (status 64). It then waits out
	 * reloadCount and walks to depth 76.8 at the same x, clearing both bits on arrival.
	 */
	private boolean handleTileHit(int x, int y, int z) {
		boolean done = false;
		GameMap.getInstance();
		this.tilePos = GameMap.posToCell(this.position, this.tilePos);
		BattleGridCell slot = GameMap.getInstance().cells[this.tilePos[1]][this.tilePos[0]];
		if (slot.target != null && slot.primaryEffect != null) {
			// Depth above 96 sets status 16, and the character is hidden until it has taken its
			// spot.
			if (this.position.z > 96.0F) {
				this.statusFlags = BitFlags.set(this.statusFlags, 16);
				if (!BitFlags.isSet(this.statusFlags, 32))
					this.visible = false;
			}
			this.flags = BitFlags.clear(this.flags, 1);
			if (!BitFlags.isSet(this.statusFlags, 64)) {
				int counterIdx = -1;
				for (int i = 0; i < slot.primaryEffect.slots.length; i++) {
					if (slot.primaryEffect.slots[i] == this.humanId) {
						counterIdx = i;
						break;
					}
					if (slot.primaryEffect.slots[i] == -1)
						break;
				}
				if (counterIdx == -1) {
					for (int i = 0; i < slot.primaryEffect.slots.length; i++) {
						if (slot.primaryEffect.slots[i] == -1) {
							slot.primaryEffect.slots[i] = this.humanId;
							counterIdx = i;
							break;
						}
					}
				}
				if (counterIdx != -1) {
					int kind = slot.primaryEffect.phase;
					if (!BitFlags.isSet(this.statusFlags, 32)) {
						if (kind == 1) {
							this.statusFlags = BitFlags.set(this.statusFlags, 32);
							GameMap.getInstance();
							Vec3 posT = GameMap.cellToPos(this.tilePos[0], this.tilePos[1], this.scratchPick);
							float spread = MathUtil.interpolateClamped(MathUtil.randomBelow(101), 0.0F, 100.0F,
									MapCameraController.stepX * 30.0F / 100.0F,
									MapCameraController.stepX * 70.0F / 100.0F, true);
							this.position.x = spread + posT.x;
						}
					} else if (kind == 0) {
						this.statusFlags = BitFlags.set(this.statusFlags, 64);
						for (int i = counterIdx; i < slot.primaryEffect.slots.length - 1; i++) {
							slot.primaryEffect.slots[i] = slot.primaryEffect.slots[i + 1];
						}
						slot.primaryEffect.slots[slot.primaryEffect.slots.length - 1] = -1;
					}
				}
				// Until status 64 is set the action never finishes; handling the line is all it
				// does this frame.
				return done;
			}
			// Walking again, so the walk animation is turned back on.
			this.flags = BitFlags.set(this.flags, 1);
			// reloadCount frames pass standing still before the final walk.
			if (this.reloadCount > 0) {
				this.flags = BitFlags.clear(this.flags, 1);
				this.reloadCount--;
			} else {
				GameMap.getInstance();
				Vec3 posT = GameMap.cellToPos(this.tilePos[0], this.tilePos[1], this.scratchDrop);
				posT.x = this.position.x;
				posT.z = 76.8F;
				float dx = MathUtil.weightedShare(Math.abs(posT.x - this.position.x), Math.abs(posT.z - this.position.z),
						UnitManager.moveBonus[characterData.state]);
				float dz = MathUtil.inverseShare(Math.abs(posT.x - this.position.x), Math.abs(posT.z - this.position.z),
						UnitManager.moveBonus[characterData.state]);
				this.velocity.set(dx, 0.0F, dz);
				if (this.position.x > posT.x)
					this.velocity.x = -this.velocity.x;
				if (this.position.z > posT.z)
					this.velocity.z = -this.velocity.z;
				this.prevPosition.copyFrom(this.position);
				this.position.add(this.velocity);
				if ((this.prevPosition.x - posT.x) * (this.position.x - posT.x) <= 0.0F)
					this.position.x = posT.x;
				if ((this.prevPosition.z - posT.z) * (this.position.z - posT.z) <= 0.0F)
					this.position.z = posT.z;
				if (this.position.x == posT.x && this.position.z == posT.z) {
					this.statusFlags = BitFlags.clear(this.statusFlags, 32);
					this.statusFlags = BitFlags.clear(this.statusFlags, 64);
					done = true;
				}
			}
		} else {
			// Without a target or effect the tile-hit bits are cleared and the character replans
			// with tryAction(2).
			this.statusFlags = BitFlags.clear(this.statusFlags, 32);
			this.statusFlags = BitFlags.clear(this.statusFlags, 64);
			clearActions();
			if (!UnitManager.getInstance().tryAction(this, 2)) {
				clearActions();
				queueInteract(x, y, z);
				this.statusFlags = BitFlags.set(this.statusFlags, 4);
			}
		}
		return done;
	}

	/**
	 * Type 35 runs one 160-frame gather cycle with flag 16 set for the crafting pose. Tier 1 pays
	 * pendingValue to every unit from index 4 to 299 that is active, on the same tile and has no
	 * popup showing. Tier 0 calls accumulate on the facility when the cycle ends.
	 */
	private boolean tickGather() {
		boolean completed = true;
		this.flags = BitFlags.set(this.flags, 16);
		// Tier 1 pays out past 57% of the cycle. With craftFrames 20 and craftSlots 4, the
		// cycle is 160 frames and the payout comes at frame 91 or later.
		if (this.spawnTier == 1 && this.frameCounter >= craftFrames * (craftSlots * 2) * 57 / 100) {
			this.pendingValue = MathUtil.interpolateClampedInt(assets.staffs[this.skinIndex].width, 0, 100, 1, 5, true);
			int amount = this.pendingValue;
			if (amount != 0) {
				Human[] units = UnitManager.getInstance().units;
				for (int i = 4; i < 300; i++) {
					if (units[i].state != 0 && this.tilePos[0] == units[i].tilePos[0]
							&& this.tilePos[1] == units[i].tilePos[1] && !units[i].popupActive) {
						units[i].showPopup(amount);
						GameState.getInstance().addMoney(amount);
						if (this.bubbleActive == 0) {
							// Ids 24 to 31 are drawn, and anything above 28 falls back to 24, so
							// 24 comes up with four chances in eight.
							int bubble = MathUtil.randomBelow(8) + 24;
							if (bubble > 28) {
								bubble = 24;
							}
							startBubble(bubble);
						}
					}
				}
			}
		}
		this.frameCounter++;
		if (this.frameCounter >= craftFrames * (craftSlots * 2)) {
			this.frameCounter = 0;
			this.flags = BitFlags.clear(this.flags, 16);
			BattleGridCell here = GameMap.getInstance().cells[this.tilePos[1]][this.tilePos[0]];
			// The facility is found through the origin coordinates stored on the current cell,
			// targetX[0] and targetY[0].
			BattleGridCell shop = GameMap.getInstance().cells[here.targetY[0]][here.targetX[0]];
			GameState.getInstance();
			if (shop.holder != null && shop.target != null && this.spawnTier == 0) {
				shop.holder.accumulate();
			}
		} else {
			completed = false;
		}
		return completed;
	}

	/**
	 * Type 11 walks to the middle of cell (x, y) at depth 115.2, then to the cell origin plus
	 * jitter cell widths. There it ends the visit: state 0, the state's levelMin grows by ten per
	 * visit and levelMax by one, and characterData is reset. If the cell has lost its target, the
	 * character replans.
	 */
	private boolean handleGather(int x, int y, int z) {
		boolean done = false;
		if (GameMap.getInstance().cells[y][x].target == null) {
			clearActions();
			if (!UnitManager.getInstance().tryAction(this, 2)) {
				clearActions();
				queueInteract(x, y, z);
				this.statusFlags = BitFlags.set(this.statusFlags, 4);
			}
		} else {
			GameMap.getInstance();
			this.tilePos = GameMap.posToCell(this.position, this.tilePos);
			if (this.phase == 0) {
				GameMap.getInstance();
				Vec3 spot = GameMap.cellToPos(x, y, this.scratchHover);
				spot.z = 115.2F;
				spot.x += MapCameraController.stepX / 2.0F;
				float dx = MathUtil.weightedShare(Math.abs(spot.x - this.position.x), Math.abs(spot.z - this.position.z),
						UnitManager.moveBonus[characterData.state]);
				float dz = MathUtil.inverseShare(Math.abs(spot.x - this.position.x), Math.abs(spot.z - this.position.z),
						UnitManager.moveBonus[characterData.state]);
				this.velocity.set(dx, 0.0F, dz);
				this.prevPosition.copyFrom(this.position);
				if (this.position.x > spot.x)
					this.velocity.x = -this.velocity.x;
				if (this.position.z > spot.z)
					this.velocity.z = -this.velocity.z;
				this.position.add(this.velocity);
				if ((this.prevPosition.x - spot.x) * (this.position.x - spot.x) <= 0.0F)
					this.position.x = spot.x;
				if ((this.prevPosition.z - spot.z) * (this.position.z - spot.z) <= 0.0F)
					this.position.z = spot.z;
				if (this.position.z > 96.0F)
					this.statusFlags = BitFlags.set(this.statusFlags, 16);
				if (this.position.x == spot.x && this.position.z == spot.z) {
					this.phase = 1;
					this.jitter = MathUtil.randomBelow(2);
				}
			} else {
				GameMap.getInstance();
				Vec3 spot = GameMap.cellToPos(x, y, this.scratchHover);
				spot.z = 115.2F;
				spot.x += this.jitter * MapCameraController.stepX;
				float dx = MathUtil.weightedShare(Math.abs(spot.x - this.position.x), Math.abs(spot.z - this.position.z),
						UnitManager.moveBonus[characterData.state]);
				float dz = MathUtil.inverseShare(Math.abs(spot.x - this.position.x), Math.abs(spot.z - this.position.z),
						UnitManager.moveBonus[characterData.state]);
				this.velocity.set(dx, 0.0F, dz);
				this.prevPosition.copyFrom(this.position);
				if (this.position.x > spot.x)
					this.velocity.x = -this.velocity.x;
				if (this.position.z > spot.z)
					this.velocity.z = -this.velocity.z;
				this.position.add(this.velocity);
				if ((this.prevPosition.x - spot.x) * (this.position.x - spot.x) <= 0.0F)
					this.position.x = spot.x;
				if ((this.prevPosition.z - spot.z) * (this.position.z - spot.z) <= 0.0F)
					this.position.z = spot.z;
				if (this.position.z > 96.0F)
					this.statusFlags = BitFlags.set(this.statusFlags, 16);
				if (this.position.x == spot.x && this.position.z == spot.z) {
					this.state = 0;
					// Example: three harvests add 30 to levelMin for this state.
					UnitManager.levelMin[characterData.state] += this.visitCount * 10;
					UnitManager.levelMax[characterData.state]++;
					characterData.reset();
					done = true;
				}
			}
		}
		return done;
	}

	/**
	 * Type 12 first centres on the current cell's x at the same depth, then walks straight to
	 * depth 84 keeping x; it replans if the cell has lost its target.
	 */
	private boolean handleTurn(int x, int y, int z) {
		boolean done = false;
		GameMap.getInstance();
		this.tilePos = GameMap.posToCell(this.position, this.tilePos);
		if (GameMap.getInstance().cells[this.tilePos[1]][this.tilePos[0]].target == null) {
			clearActions();
			if (!UnitManager.getInstance().tryAction(this, 2)) {
				clearActions();
				queueInteract(x, y, z);
				this.statusFlags = BitFlags.set(this.statusFlags, 4);
			}
		} else {
			if (this.position.z > 96.0F)
				this.statusFlags = BitFlags.set(this.statusFlags, 16);
			if (this.phase == 0) {
				GameMap.getInstance();
				Vec3 ctj = GameMap.cellToPos(this.tilePos[0], this.tilePos[1], this.scratchCursor);
				ctj.x += MapCameraController.stepX / 2.0F;
				ctj.z = this.position.z;
				float dx = MathUtil.weightedShare(Math.abs(ctj.x - this.position.x), Math.abs(ctj.z - this.position.z),
						UnitManager.moveBonus[characterData.state]);
				float dz = MathUtil.inverseShare(Math.abs(ctj.x - this.position.x), Math.abs(ctj.z - this.position.z),
						UnitManager.moveBonus[characterData.state]);
				this.velocity.set(dx, 0.0F, dz);
				if (this.position.x > ctj.x)
					this.velocity.x = -this.velocity.x;
				if (this.position.z > ctj.z)
					this.velocity.z = -this.velocity.z;
				this.prevPosition.copyFrom(this.position);
				this.position.add(this.velocity);
				if ((this.prevPosition.x - ctj.x) * (this.position.x - ctj.x) <= 0.0F)
					this.position.x = ctj.x;
				if ((this.prevPosition.z - ctj.z) * (this.position.z - ctj.z) <= 0.0F)
					this.position.z = ctj.z;
				if (this.position.x == ctj.x && this.position.z == ctj.z) {
					this.phase = 1;
				}
			} else {
				GameMap.getInstance();
				Vec3 ctj = GameMap.cellToPos(this.tilePos[0], this.tilePos[1], this.scratchCursor);
				ctj.x = this.position.x;
				ctj.z = 84.0F;
				float dx = MathUtil.weightedShare(Math.abs(ctj.x - this.position.x), Math.abs(ctj.z - this.position.z),
						UnitManager.moveBonus[characterData.state]);
				float dz = MathUtil.inverseShare(Math.abs(ctj.x - this.position.x), Math.abs(ctj.z - this.position.z),
						UnitManager.moveBonus[characterData.state]);
				this.velocity.set(dx, 0.0F, dz);
				if (this.position.x > ctj.x)
					this.velocity.x = -this.velocity.x;
				if (this.position.z > ctj.z)
					this.velocity.z = -this.velocity.z;
				this.prevPosition.copyFrom(this.position);
				this.position.add(this.velocity);
				if ((this.prevPosition.x - ctj.x) * (this.position.x - ctj.x) <= 0.0F)
					this.position.x = ctj.x;
				if ((this.prevPosition.z - ctj.z) * (this.position.z - ctj.z) <= 0.0F)
					this.position.z = ctj.z;
				if (this.position.x == ctj.x && this.position.z == ctj.z) {
					done = true;
				}
			}
		}
		return done;
	}

	/**
	 * Returns null for an empty queue; runActions calls it only while the queue is not empty.
	 */
	private int[] peekAction() {
		return this.actions.size() == 0 ? null : (int[]) this.actions.firstElement();
	}

	/**
	 * Clears the shot record once a facility visit is paid out.
	 */
	private void resetMoveSlots() {
		for (int i = 0; i < this.moveSlots.length; i++) {
			this.moveSlots[i] = -1;
		}
		this.usedSlots = 0;
	}

	/**
	 * Type 14: at a muted facility of mode 0, the character lines up in the cell's counters and
	 * walks to the seat for its place in a serpentine layout, and place 0 queues type 15
	 * (handleOccupy) and finishes. At any other facility it retries with tryAction(1).
	 */
	private boolean handleSeat(int x, int y, int z) {
		if (!hasBuildingAt(x, y, z)) {
			return false;
		}
		BattleGridCell occupiedSlot = GameMap.getInstance().cells[y][x];
		if (occupiedSlot.muted && occupiedSlot.target.mode == 0) {
			GameMap.getInstance();
			this.tilePos = GameMap.posToCell(this.position, this.tilePos);
			int rank = -1;
			// Scan for this human's own place; a -1 ends the filled part. Reaching index
			// shotCounts[size-1] with every place held by others means the line is full.
			for (int i = 0; i < occupiedSlot.counters.length; i++) {
				if (occupiedSlot.counters[i] == this.humanId) {
					rank = i;
					break;
				}
				if (occupiedSlot.counters[i] == -1) {
					break;
				}
				// 队伍已满
				if (i == BattleGridCell.shotCounts[occupiedSlot.sizeW[0] - 1] + 1 - 1) {
					// A full line gives a one-in-three chance of bubble 2 or 3 and clears status
					// 512 unless status 2 is set. The action ends if tryAction(1) accepts;
					// otherwise it falls back to type 28.
					boolean allowed = UnitManager.getInstance().tryAction(this, 1);
					if (MathUtil.randomBelow(100) < 33) {
						startBubble(MathUtil.randomBelow(100) < 50 ? 3 : 2);
					}
					if (!BitFlags.isSet(this.statusFlags, 2)) {
						this.statusFlags = BitFlags.clear(this.statusFlags, 512);
					}
					if (!allowed) {
						clearActions();
						queueInteract(x, y, z);
						this.statusFlags = BitFlags.set(this.statusFlags, 4);
						return false;
					}
					return true;
				}
			}
			int seat = rank;
			if (rank == -1) {
				for (int i = 0; i < occupiedSlot.counters.length; i++) {
					if (occupiedSlot.counters[i] == -1) {
						occupiedSlot.counters[i] = this.humanId;
						seat = i;
						break;
					}
				}
			}
			GameMap.getInstance();
			Vec3 layoutPos = GameMap.cellToPos(x, y, this.scratchSlot);
			// Layout example: with 3 columns, place 4 is row 1 and column 1. The odd row runs left
			// to right, and its depth is one step from top toward bottom over rows-1 steps.
			int size = occupiedSlot.sizeW[0];
			int columns = BattleGridCell.shotSteps[size - 1];
			int rows = BattleGridCell.shotRepeats[size - 1];
			// top and bottom depths come from the shotDelays and shotSpeeds percentages; the left
			// and right offsets come from shotIntervals and shotRanges across size cells.
			float top = MathUtil.interpolateClamped(BattleGridCell.shotDelays[size - 1], 0.0F, 100.0F, 96.0F, 0.0F, true);
			float bottom = MathUtil.interpolateClamped(BattleGridCell.shotSpeeds[size - 1], 0.0F, 100.0F, 96.0F, 0.0F,
					true);
			int row = seat / columns;
			float offsetZ = MathUtil.interpolateClamped(row, 0.0F, rows - 1, top, bottom, true);
			float left = MathUtil.interpolateClamped(BattleGridCell.shotIntervals[size - 1], 0.0F, 100.0F, 0.0F,
					MapCameraController.stepX * size, true);
			float right = MathUtil.interpolateClamped(BattleGridCell.shotRanges[size - 1], 0.0F, 100.0F, 0.0F,
					MapCameraController.stepX * size, true);
			int column = seat % columns;
			float offsetX;
			// 蛇形排队：偶数行从右往左
			if (row % 2 == 0) {
				offsetX = MathUtil.interpolateClamped(column, 0.0F, columns - 1, right, left, true);
				this.flags = BitFlags.set(this.flags, 2);
			} else {
				offsetX = MathUtil.interpolateClamped(column, 0.0F, columns - 1, left, right, true);
				this.flags = BitFlags.clear(this.flags, 2);
			}
			layoutPos.x = offsetX + layoutPos.x;
			layoutPos.z += offsetZ;
			stepMotion(14, layoutPos, this.position, this.prevPosition);
			// Standing on the seat stops the walk animation.
			if (this.position.x == layoutPos.x && this.position.z == layoutPos.z) {
				this.flags = BitFlags.clear(this.flags, 1);
			}
			// Only the head of the line goes on to occupy; frameCounter is cleared for the handler
			// that follows.
			if (seat == 0) {
				this.frameCounter = 0;
				enqueue(new int[] { 15, x, y, z });
				return true;
			}
			return false;
		}
		if (!UnitManager.getInstance().tryAction(this, 1)) {
			clearActions();
			queueInteract(x, y, z);
			this.statusFlags = BitFlags.set(this.statusFlags, 4);
			return false;
		}
		return true;
	}

	/**
	 * Type 25 walks straight to the exit depth (exitHeight through interpolateClamped) at the
	 * current x with speedRates. On arrival, if characterData contains the cell's target id, it
	 * starts a hop (type 33) with a new Motion. It finishes on arrival either way.
	 */
	private boolean handleDoor(int x, int y, int z) {
		boolean complete = true;
		GameMap.getInstance();
		this.tilePos = GameMap.posToCell(this.position, this.tilePos);
		GameMap.getInstance();
		Vec3 target = GameMap.cellToPos(this.tilePos[0], this.tilePos[1], this.scratchFlight);
		target.x = this.position.x;
		target.z = MathUtil.interpolateClamped(UnitManager.exitHeight, 0.0F, 100.0F, 96.0F, 0.0F, true);
		float dx = MathUtil.weightedShare(Math.abs(target.x - this.position.x), Math.abs(target.z - this.position.z),
				UnitManager.speedRates[characterData.state]);
		float dz = MathUtil.inverseShare(Math.abs(target.x - this.position.x), Math.abs(target.z - this.position.z),
				UnitManager.speedRates[characterData.state]);
		this.velocity.set(dx, 0.0F, dz);
		if (this.position.x > target.x) {
			this.velocity.x = -this.velocity.x;
		}
		if (this.position.z > target.z) {
			this.velocity.z = -this.velocity.z;
		}
		this.prevPosition.copyFrom(this.position);
		this.position.add(this.velocity);
		if ((this.prevPosition.x - target.x) * (this.position.x - target.x) <= 0.0F) {
			this.position.x = target.x;
		}
		if ((this.prevPosition.z - target.z) * (this.position.z - target.z) <= 0.0F) {
			this.position.z = target.z;
		}
		if (this.position.x == target.x && this.position.z == target.z) {
			BattleGridCell here = GameMap.getInstance().cells[this.tilePos[1]][this.tilePos[0]];
			if (here.target != null && characterData.containsId(here.target.id)) {
				this.animator = new Motion(hopHeight, hopDuration, hopDelay);
				enqueue(new int[] { 33, x, y, z });
			}
		} else {
			complete = false;
		}
		return complete;
	}

	/**
	 * Type 15 claims a place by target.kind and queues the matching handler: kind 0 harvest (23),
	 * kind 1 and unlisted kinds 16, kind 2 17, kind 3 18, kind 4 19, kind 5 20, kind 6 21, kind 7
	 * 22. Kinds 0, 3 and 4 also need stock and take one unit for a recorded shot. With no free
	 * place the character walks to the end of the waiting line and tries again next frame.
	 */
	private boolean handleOccupy(int x, int y, int z) {
		boolean done = true;
		if (!hasBuildingAt(x, y, z)) {
			done = false;
		} else {
			BattleGridCell bc = GameMap.getInstance().cells[y][x];
			int kind = bc.target.kind;
			if (kind == 0) {
				// Kind 0 has a single user, held in selectedIndex; while another human holds it,
				// the code falls through to the waiting line.
				if (bc.holder.selectedIndex == -1) {
					this.phase = 0;
					if (bc.holder.stockLeft > 0) {
						applyTileSpeed(kind, bc);
						bc.holder.stockLeft--;
						this.moveSlots[this.usedSlots++] = 0;
						bc.holder.selectedIndex = this.humanId;
						positionHand(2, x, y);
						queueHarvest(x, y, z);
						shiftOccupants(bc);
						return done;
					}
					// Out of stock: retryLater either ends the action or falls back to type 28.
					return retryLater(x, y, z);
				}
			} else if (kind == 1) {
				int slot = -1;
				for (int i = 0; i < Shop.slotCounts[bc.sizeW[0] - 1]; i++) {
					if (bc.holder.dailyCosts[i] == -1) {
						slot = i;
						break;
					}
				}
				if (slot != -1) {
					bc.holder.dailyCosts[slot] = this.humanId;
					this.phase = 0;
					positionHand(0, x, y);
					applyTileSpeed(kind, bc);
					queueWalk(x, y, z);
					shiftOccupants(bc);
					return done;
				}
			} else if (kind == 2) {
				// Kinds 2 and 7 pick a random free place: count the free entries, then take the
				// pick-th one. With places 1 and 3 free, pick 1 selects place 3.
				int free = 0;
				for (int i = 0; i < Shop.slotCounts[bc.sizeW[0] - 1]; i++) {
					if (bc.holder.dailyCosts[i] == -1) {
						free++;
					}
				}
				int slot;
				if (free > 0) {
					int pick = MathUtil.randomBelow(free);
					slot = -1;
					for (int i = 0; i < Shop.slotCounts[bc.sizeW[0] - 1]; i++) {
						if (bc.holder.dailyCosts[i] == -1) {
							if (pick == 0) {
								slot = i;
								break;
							} else {
								pick--;
							}
						}
					}
				} else {
					slot = -1;
				}
				if (slot != -1) {
					bc.holder.dailyCosts[slot] = this.humanId;
					this.phase = 0;
					positionHand(3, x, y);
					applyTileSpeed(kind, bc);
					enqueue(new int[] { 17, x, y, z });
					shiftOccupants(bc);
					return done;
				}
			} else if (kind == 3) {
				int slot = -1;
				// Kind 3 only uses the first three places.
				for (int i = 0; i < 3; i++) {
					if (bc.holder.dailyCosts[i] == -1) {
						slot = i;
						break;
					}
				}
				if (slot != -1) {
					this.phase = 0;
					if (bc.holder.stockLeft > 0) {
						applyTileSpeed(kind, bc);
						bc.holder.stockLeft--;
						this.moveSlots[this.usedSlots++] = 0;
						bc.holder.dailyCosts[slot] = this.humanId;
						positionHand(4, x, y);
						bc.holder.visit(bc);
						characterData.onEvent(bc.target.id, bc.holder);
						enqueue(new int[] { 18, x, y, z });
						shiftOccupants(bc);
						return done;
					}
					return retryLater(x, y, z);
				}
			} else if (kind == 4) {
				// Kind 4 has a single place, entry 0.
				int slot = bc.holder.dailyCosts[0] == -1 ? 0 : -1;
				if (slot != -1) {
					this.phase = 0;
					if (bc.holder.stockLeft > 0) {
						applyTileSpeed(kind, bc);
						bc.holder.stockLeft--;
						this.moveSlots[this.usedSlots++] = 0;
						bc.holder.dailyCosts[0] = this.humanId;
						positionHand(5, x, y);
						enqueue(new int[] { 19, x, y, z });
						shiftOccupants(bc);
						bc.holder.visit(bc);
						characterData.onEvent(bc.target.id, bc.holder);
						return done;
					}
					return retryLater(x, y, z);
				}
			} else if (kind == 5) {
				int slot = -1;
				for (int i = 0; i < Shop.slotCounts[bc.sizeW[0] - 1]; i++) {
					if (bc.holder.dailyCosts[i] == -1) {
						slot = i;
						break;
					}
				}
				if (slot != -1) {
					bc.holder.dailyCosts[slot] = this.humanId;
					this.phase = 0;
					positionHand(0, x, y);
					applyTileSpeed(kind, bc);
					enqueue(new int[] { 20, x, y, z });
					shiftOccupants(bc);
					return done;
				}
			} else if (kind == 6) {
				int slot = -1;
				for (int i = 0; i < Shop.slotCounts[bc.sizeW[0] - 1]; i++) {
					if (bc.holder.dailyCosts[i] == -1) {
						slot = i;
						break;
					}
				}
				if (slot != -1) {
					bc.holder.dailyCosts[slot] = this.humanId;
					this.phase = 0;
					positionHand(0, x, y);
					applyTileSpeed(kind, bc);
					enqueue(new int[] { 21, x, y, z });
					shiftOccupants(bc);
					return done;
				}
			} else if (kind != 7) {
				int slot = -1;
				for (int i = 0; i < bc.holder.dailyCosts.length; i++) {
					if (bc.holder.dailyCosts[i] == -1) {
						slot = i;
						break;
					}
				}
				if (slot != -1) {
					bc.holder.dailyCosts[slot] = this.humanId;
					this.phase = 0;
					positionHand(0, x, y);
					applyTileSpeed(kind, bc);
					queueWalk(x, y, z);
					shiftOccupants(bc);
					return done;
				}
			} else {
				int free = 0;
				for (int i = 0; i < Shop.slotCounts[bc.sizeW[0] - 1]; i++) {
					if (bc.holder.dailyCosts[i] == -1) {
						free++;
					}
				}
				int slot;
				if (free > 0) {
					int pick = MathUtil.randomBelow(free);
					slot = -1;
					for (int i = 0; i < Shop.slotCounts[bc.sizeW[0] - 1]; i++) {
						if (bc.holder.dailyCosts[i] == -1) {
							if (pick == 0) {
								slot = i;
								break;
							} else {
								pick--;
							}
						}
					}
				} else {
					slot = -1;
				}
				if (slot != -1) {
					bc.holder.dailyCosts[slot] = this.humanId;
					this.phase = 0;
					positionHand(3, x, y);
					applyTileSpeed(kind, bc);
					enqueue(new int[] { 22, x, y, z });
					shiftOccupants(bc);
					return done;
				}
			}
			// 没有空位：走到队伍末尾等待
			GameMap.getInstance();
			// The end of the line sits at the shotDelays depth and the shotRanges offset across
			// the facility. Arriving there sets facing bit 2 and stops the walk animation.
			Vec3 waitPos = GameMap.cellToPos(x, y, this.scratchTarget);
			int size = bc.sizeW[0];
			float offsetZ = MathUtil.interpolateClamped(BattleGridCell.shotDelays[size - 1], 0.0F, 100.0F, 96.0F, 0.0F,
					true);
			MathUtil.interpolateClamped(BattleGridCell.shotIntervals[size - 1], 0.0F, 100.0F, 0.0F,
					MapCameraController.stepX * size, true);
			waitPos.x = MathUtil.interpolateClamped(BattleGridCell.shotRanges[size - 1], 0.0F, 100.0F, 0.0F,
					MapCameraController.stepX * size, true) + waitPos.x;
			waitPos.z += offsetZ;
			stepMotion(14, waitPos, this.position, this.prevPosition);
			if (this.position.x == waitPos.x && this.position.z == waitPos.z) {
				this.flags = BitFlags.clear(this.flags, 1);
				this.flags = BitFlags.set(this.flags, 2);
			}
			done = false;
		}
		return done;
	}

	/**
	 * Type 16 runs in three phases. Phase 0 walks to targetPosition and fires a burst. Phase 1
	 * waits 22 frames, then either repeats at a new spot while attackSlots, moveSlots and stock
	 * allow, or moves to spot 1 and frees the place. Phase 2 waits at spot 1 until selectedIndex
	 * is free, claims it and queues the harvest (23).
	 */
	private boolean handleShootA(int x, int y, int z) {
		boolean done;
		if (!hasBuildingAt(x, y, z)) {
			this.statusFlags = BitFlags.clear(this.statusFlags, 1024);
			this.statusFlags = BitFlags.clear(this.statusFlags, 2048);
			this.flags = BitFlags.clear(this.flags, 64);
			done = false;
		} else {
			BattleGridCell shop = GameMap.getInstance().cells[y][x];
			this.statusFlags = BitFlags.set(this.statusFlags, 1024);
			this.statusFlags = BitFlags.set(this.statusFlags, 2048);
			if (this.phase == 0) {
				stepMotion(16, this.targetPosition, this.position, this.prevPosition);
				if (this.position.x == this.targetPosition.x && this.position.z == this.targetPosition.z) {
					if (shop.muted) {
						// Shot count: the price percent squeezed into 0..70, plus 30 for state 1,
						// is placed between Shop.typeParams[0][0] and [0][1] and jittered within
						// that range.
						int adjust = characterData.state == 0 ? 0 : characterData.state == 1 ? 30 : 0;
						int amount = MathUtil.jitterClamped(MathUtil.interpolateClampedInt(
								MathUtil.interpolateClampedInt(MathUtil.scaleToPercent(shop.holder.getPrice()), 0, 100,
										0, 70, true) + adjust,
								0, 100, Shop.typeParams[0][0], Shop.typeParams[0][1], true), Shop.typeParams[0][0],
								Shop.typeParams[0][1]);
						// GameState.phase 1 doubles the shot count, so for example 7 becomes 14.
						int remaining = GameState.phase == 1 ? amount * 20 / 10 : amount;
						boolean canCrit = hasReadyTarget(shop);
						int shot = 0;
						// The shots stop when stockLeft runs out or moveSlots fills (15). Each
						// shot records whether it was critical in moveSlots.
						while (remaining > 0) {
							int critical = 0;
							// A shot is critical with critChancePercent odds, only when
							// hasReadyTarget held; critical shots use icon 0.
							if (canCrit && MathUtil.randomBelow(100) < ItemRecord.critChancePercent) {
								critical = 1;
							}
							if (shop.holder.stockLeft <= 0) {
								break;
							}
							shop.holder.stockLeft--;
							this.moveSlots[this.usedSlots++] = critical;
							remaining--;
							int[] screen = MapCameraController.worldToScreen(this.position);
							// The projectile starts 6 pixels toward the facing side.
							int offsetX = BitFlags.isSet(this.flags, 2) ? 6 : -6;
							int icon = shop.target.itemIcon;
							if (critical == 1) {
								icon = 0;
							}
							this.projectiles[this.cannonIndex].start(71, icon, 1, 230000, 10, shot * 6, 8,
									offsetX + screen[0], screen[1]);
							// The ring of ten wraps, so an eleventh shot restarts the oldest
							// animation.
							this.cannonIndex = (this.cannonIndex + 1) % this.projectiles.length;
							if (this.usedSlots >= this.moveSlots.length) {
								break;
							}
							shot++;
						}
					}
					// No shot recorded (facility not muted, or no stock) frees the place and
					// leaves through retryLater.
					if (this.usedSlots == 0) {
						clearOccupant(shop);
						this.statusFlags = BitFlags.clear(this.statusFlags, 1024);
						this.statusFlags = BitFlags.clear(this.statusFlags, 2048);
						return retryLater(x, y, z);
					}
					this.phase = 1;
				}
			} else if (this.phase == 1) {
				this.frameCounter++;
				this.flags = BitFlags.set(this.flags, 64);
				if (this.frameCounter >= 22) {
					this.frameCounter = 0;
					this.phase = 0;
					this.flags = BitFlags.clear(this.flags, 64);
					maybeShowBubble(shop);
					this.attackSlots--;
					// Example: attackSlots 3 gives three rounds of 22 frames, unless moveSlots
					// fills or the stock runs out first.
					if (this.attackSlots > 0 && this.usedSlots < this.moveSlots.length && shop.holder.stockLeft != 0) {
						positionHand(0, x, y);
						this.phase = 0;
					} else {
						positionHand(1, x, y);
						this.phase = 2;
						clearOccupant(shop);
					}
				}
			} else if (this.phase == 2) {
				stepMotion(16, this.targetPosition, this.position, this.prevPosition);
				if (this.position.x == this.targetPosition.x && this.position.z == this.targetPosition.z
						&& shop.holder.selectedIndex == -1) {
					this.statusFlags = BitFlags.clear(this.statusFlags, 2048);
					this.phase = 0;
					shop.holder.selectedIndex = this.humanId;
					positionHand(2, x, y);
					queueHarvest(x, y, z);
					return true;
				}
			}
			done = false;
		}
		return done;
	}

	/**
	 * Type 17 follows the same phases as handleShootA with speed code 17 and typeParams row 1,
	 * firing from 6 pixels left of the character. It makes a single round: the 56-frame pause with
	 * flag 32 always ends by moving to spot 1.
	 */
	private boolean handleShootB(int x, int y, int z) {
		boolean done;
		if (!hasBuildingAt(x, y, z)) {
			this.statusFlags = BitFlags.clear(this.statusFlags, 1024);
			this.flags = BitFlags.clear(this.flags, 32);
			done = false;
		} else {
			BattleGridCell shop = GameMap.getInstance().cells[y][x];
			this.statusFlags = BitFlags.set(this.statusFlags, 1024);
			if (this.phase == 0) {
				stepMotion(17, this.targetPosition, this.position, this.prevPosition);
				if (this.position.x == this.targetPosition.x && this.position.z == this.targetPosition.z) {
					if (shop.muted) {
						int adjust = characterData.state == 0 ? 0 : characterData.state == 1 ? 30 : 0;
						int amount = MathUtil.jitterClamped(MathUtil.interpolateClampedInt(
								MathUtil.interpolateClampedInt(MathUtil.scaleToPercent(shop.holder.getPrice()), 0, 100,
										0, 70, true) + adjust,
								0, 100, Shop.typeParams[1][0], Shop.typeParams[1][1], true), Shop.typeParams[1][0],
								Shop.typeParams[1][1]);
						int remaining = GameState.phase == 1 ? amount * 20 / 10 : amount;
						boolean canCrit = hasReadyTarget(shop);
						int shot = 0;
						while (remaining > 0) {
							int critical = 0;
							if (canCrit && MathUtil.randomBelow(100) < ItemRecord.critChancePercent) {
								critical = 1;
							}
							if (shop.holder.stockLeft <= 0) {
								break;
							}
							shop.holder.stockLeft--;
							this.moveSlots[this.usedSlots++] = critical;
							remaining--;
							int[] screen = MapCameraController.worldToScreen(this.position);
							int icon = shop.target.itemIcon;
							if (critical == 1) {
								icon = 0;
							}
							this.projectiles[this.cannonIndex].start(71, icon, 1, 230000, 10, shot * 6, 8,
									screen[0] - 6, screen[1]);
							this.cannonIndex = (this.cannonIndex + 1) % this.projectiles.length;
							if (this.usedSlots >= this.moveSlots.length) {
								break;
							}
							shot++;
						}
					}
					if (this.usedSlots == 0) {
						clearOccupant(shop);
						this.statusFlags = BitFlags.clear(this.statusFlags, 1024);
						return retryLater(x, y, z);
					}
					this.phase = 1;
				}
			} else if (this.phase == 1) {
				this.frameCounter++;
				this.flags = BitFlags.set(this.flags, 32);
				// After the pause the facing bit is cleared as well as flag 32.
				if (this.frameCounter >= 56) {
					this.frameCounter = 0;
					this.flags = BitFlags.clear(this.flags, 32);
					this.flags = BitFlags.clear(this.flags, 2);
					positionHand(1, x, y);
					this.phase = 2;
					maybeShowBubble(shop);
					clearOccupant(shop);
				}
			} else if (this.phase == 2) {
				stepMotion(17, this.targetPosition, this.position, this.prevPosition);
				if (this.position.x == this.targetPosition.x && this.position.z == this.targetPosition.z
						&& shop.holder.selectedIndex == -1) {
					this.phase = 0;
					shop.holder.selectedIndex = this.humanId;
					positionHand(2, x, y);
					queueHarvest(x, y, z);
					return true;
				}
			}
			done = false;
		}
		return done;
	}

	/**
	 * Type 18 walks to the spot and then waits 56 frames with flag 256, which makes draw skip the
	 * character entirely. It then frees the place, clears the shot record, may show a bubble, pays
	 * gold and leaves through retryLater.
	 */
	private boolean handleWaitTurn(int x, int y, int z) {
		boolean done = false;
		if (!hasBuildingAt(x, y, z)) {
			this.flags = BitFlags.clear(this.flags, 256);
			this.statusFlags = BitFlags.clear(this.statusFlags, 1024);
		} else {
			BattleGridCell shop = GameMap.getInstance().cells[y][x];
			this.statusFlags = BitFlags.set(this.statusFlags, 1024);
			if (this.phase == 0) {
				stepMotion(17, this.targetPosition, this.position, this.prevPosition);
				if (this.position.x == this.targetPosition.x && this.position.z == this.targetPosition.z) {
					this.phase = 1;
				}
			} else if (this.phase == 1) {
				this.frameCounter++;
				this.flags = BitFlags.set(this.flags, 256);
				if (this.frameCounter >= 56) {
					this.frameCounter = 0;
					this.phase = 0;
					clearOccupant(shop);
					this.flags = BitFlags.clear(this.flags, 256);
					this.statusFlags = BitFlags.clear(this.statusFlags, 1024);
					resetMoveSlots();
					maybeShowBubble(shop);
					awardGold(shop);
					done = retryLater(x, y, z);
				}
			}
		}
		return done;
	}

	/**
	 * Type 19 works like handleWaitTurn, with a 35-frame wait and flag 512 for the pose.
	 */
	private boolean handlePulse(int x, int y, int z) {
		boolean done = false;
		if (!hasBuildingAt(x, y, z)) {
			this.flags = BitFlags.clear(this.flags, 512);
			this.statusFlags = BitFlags.clear(this.statusFlags, 1024);
		} else {
			BattleGridCell sh = GameMap.getInstance().cells[y][x];
			this.statusFlags = BitFlags.set(this.statusFlags, 1024);
			if (this.phase == 0) {
				stepMotion(17, this.targetPosition, this.position, this.prevPosition);
				if (this.position.x == this.targetPosition.x && this.position.z == this.targetPosition.z) {
					this.phase = 1;
				}
			} else if (this.phase == 1) {
				this.frameCounter++;
				this.flags = BitFlags.set(this.flags, 512);
				if (this.frameCounter >= 35) {
					this.frameCounter = 0;
					this.phase = 0;
					clearOccupant(sh);
					this.flags = BitFlags.clear(this.flags, 512);
					this.statusFlags = BitFlags.clear(this.statusFlags, 1024);
					resetMoveSlots();
					maybeShowBubble(sh);
					awardGold(sh);
					done = retryLater(x, y, z);
				}
			}
		}
		return done;
	}

	/**
	 * Type 20 works like handleShootA with typeParams row 2 and flag 4; the shots pass shot*4+10
	 * where the others pass shot*6, and right after the first shot the target's effectIcon is
	 * started once if set.
	 */
	private boolean handleFireball(int x, int y, int z) {
		boolean done;
		if (!hasBuildingAt(x, y, z)) {
			this.statusFlags = BitFlags.clear(this.statusFlags, 1024);
			this.flags = BitFlags.clear(this.flags, 4);
			done = false;
		} else {
			BattleGridCell sh = GameMap.getInstance().cells[y][x];
			this.statusFlags = BitFlags.set(this.statusFlags, 1024);
			if (this.phase == 0) {
				stepMotion(16, this.targetPosition, this.position, this.prevPosition);
				if (this.position.x == this.targetPosition.x && this.position.z == this.targetPosition.z) {
					if (sh.muted) {
						int adjust = characterData.state == 0 ? 0 : characterData.state == 1 ? 30 : 0;
						int amount = MathUtil.jitterClamped(MathUtil.interpolateClampedInt(
								MathUtil.interpolateClampedInt(MathUtil.scaleToPercent(sh.holder.getPrice()), 0, 100, 0,
										70, true) + adjust,
								0, 100, Shop.typeParams[2][0], Shop.typeParams[2][1], true), Shop.typeParams[2][0],
								Shop.typeParams[2][1]);
						int remaining = GameState.phase == 1 ? amount * 20 / 10 : amount;
						boolean canCrit = hasReadyTarget(sh);
						int shot = 0;
						while (remaining > 0) {
							int critical = 0;
							if (canCrit && MathUtil.randomBelow(100) < ItemRecord.critChancePercent) {
								critical = 1;
							}
							if (sh.holder.stockLeft <= 0) {
								break;
							}
							sh.holder.stockLeft--;
							this.moveSlots[this.usedSlots++] = critical;
							remaining--;
							int[] screen = MapCameraController.worldToScreen(this.position);
							int icon = sh.target.itemIcon;
							if (critical == 1) {
								icon = 0;
							}
							this.projectiles[this.cannonIndex].start(71, icon, 1, 230000, 10, shot * 4 + 10, 8,
									screen[0] - 6, screen[1]);
							this.cannonIndex = (this.cannonIndex + 1) % this.projectiles.length;
							if (this.usedSlots >= this.moveSlots.length) {
								break;
							}
							if (++shot == 1 && sh.target.effectIcon != -1) {
								this.projectiles[this.cannonIndex].start(71, sh.target.effectIcon, 0, 0, 0, 1, 11,
										screen[0] - 8, screen[1] + 1);
								this.cannonIndex = (this.cannonIndex + 1) % this.projectiles.length;
							}
						}
					}
					if (this.usedSlots == 0) {
						clearOccupant(sh);
						this.statusFlags = BitFlags.clear(this.statusFlags, 1024);
						return retryLater(x, y, z);
					}
					this.phase = 1;
				}
			} else if (this.phase == 1) {
				this.frameCounter++;
				this.flags = BitFlags.set(this.flags, 4);
				if (this.frameCounter >= 22) {
					this.frameCounter = 0;
					this.phase = 0;
					this.flags = BitFlags.clear(this.flags, 4);
					maybeShowBubble(sh);
					this.attackSlots--;
					if (this.attackSlots > 0 && this.usedSlots < this.moveSlots.length && sh.holder.stockLeft != 0) {
						positionHand(0, x, y);
						this.phase = 0;
					} else {
						positionHand(1, x, y);
						this.phase = 2;
						clearOccupant(sh);
					}
				}
			} else if (this.phase == 2) {
				stepMotion(16, this.targetPosition, this.position, this.prevPosition);
				if (this.position.x == this.targetPosition.x && this.position.z == this.targetPosition.z
						&& sh.holder.selectedIndex == -1) {
					this.phase = 0;
					sh.holder.selectedIndex = this.humanId;
					positionHand(2, x, y);
					queueHarvest(x, y, z);
					return true;
				}
			}
			done = false;
		}
		return done;
	}

	/**
	 * Type 21 works like handleShootA with typeParams row 4 and flag 1024, and the shots start at
	 * the character's own x.
	 */
	private boolean handleVolley(int x, int y, int z) {
		boolean done;
		if (!hasBuildingAt(x, y, z)) {
			this.statusFlags = BitFlags.clear(this.statusFlags, 1024);
			this.flags = BitFlags.clear(this.flags, 1024);
			done = false;
		} else {
			BattleGridCell sh = GameMap.getInstance().cells[y][x];
			this.statusFlags = BitFlags.set(this.statusFlags, 1024);
			if (this.phase == 0) {
				stepMotion(16, this.targetPosition, this.position, this.prevPosition);
				if (this.position.x == this.targetPosition.x && this.position.z == this.targetPosition.z) {
					if (sh.muted) {
						int adjust = characterData.state == 0 ? 0 : characterData.state == 1 ? 30 : 0;
						int amount = MathUtil.jitterClamped(MathUtil.interpolateClampedInt(
								MathUtil.interpolateClampedInt(MathUtil.scaleToPercent(sh.holder.getPrice()), 0, 100, 0,
										70, true) + adjust,
								0, 100, Shop.typeParams[4][0], Shop.typeParams[4][1], true), Shop.typeParams[4][0],
								Shop.typeParams[4][1]);
						int remaining = GameState.phase == 1 ? amount * 20 / 10 : amount;
						boolean canCrit = hasReadyTarget(sh);
						int shot = 0;
						while (remaining > 0) {
							int critical = 0;
							if (canCrit && MathUtil.randomBelow(100) < ItemRecord.critChancePercent) {
								critical = 1;
							}
							if (sh.holder.stockLeft <= 0) {
								break;
							}
							sh.holder.stockLeft--;
							this.moveSlots[this.usedSlots++] = critical;
							remaining--;
							int[] screen = MapCameraController.worldToScreen(this.position);
							int icon = sh.target.itemIcon;
							if (critical == 1) {
								icon = 0;
							}
							this.projectiles[this.cannonIndex].start(71, icon, 1, 230000, 10, shot * 6, 8,
									screen[0] + 0, screen[1]);
							this.cannonIndex = (this.cannonIndex + 1) % this.projectiles.length;
							if (this.usedSlots >= this.moveSlots.length) {
								break;
							}
							shot++;
						}
					}
					if (this.usedSlots == 0) {
						clearOccupant(sh);
						this.statusFlags = BitFlags.clear(this.statusFlags, 1024);
						return retryLater(x, y, z);
					}
					this.phase = 1;
				}
			} else if (this.phase == 1) {
				this.frameCounter++;
				this.flags = BitFlags.set(this.flags, 1024);
				if (this.frameCounter >= 22) {
					this.frameCounter = 0;
					this.phase = 0;
					this.flags = BitFlags.clear(this.flags, 1024);
					maybeShowBubble(sh);
					this.attackSlots--;
					if (this.attackSlots > 0 && this.usedSlots < this.moveSlots.length && sh.holder.stockLeft != 0) {
						positionHand(0, x, y);
						this.phase = 0;
					} else {
						positionHand(1, x, y);
						this.phase = 2;
						clearOccupant(sh);
					}
				}
			} else if (this.phase == 2) {
				stepMotion(16, this.targetPosition, this.position, this.prevPosition);
				if (this.position.x == this.targetPosition.x && this.position.z == this.targetPosition.z
						&& sh.holder.selectedIndex == -1) {
					this.phase = 0;
					sh.holder.selectedIndex = this.humanId;
					positionHand(2, x, y);
					queueHarvest(x, y, z);
					return true;
				}
			}
			done = false;
		}
		return done;
	}

	/**
	 * Type 22 works like handleShootB: speed code 17, typeParams row 3, a single round, and a
	 * 56-frame pause with flag 2048; its shots pass shot*6+20.
	 */
	private boolean handleBlast(int x, int y, int z) {
		boolean done;
		if (!hasBuildingAt(x, y, z)) {
			this.statusFlags = BitFlags.clear(this.statusFlags, 1024);
			this.flags = BitFlags.clear(this.flags, 2048);
			done = false;
		} else {
			BattleGridCell sh = GameMap.getInstance().cells[y][x];
			this.statusFlags = BitFlags.set(this.statusFlags, 1024);
			if (this.phase == 0) {
				stepMotion(17, this.targetPosition, this.position, this.prevPosition);
				if (this.position.x == this.targetPosition.x && this.position.z == this.targetPosition.z) {
					if (sh.muted) {
						int adjust = characterData.state == 0 ? 0 : characterData.state == 1 ? 30 : 0;
						int amount = MathUtil.jitterClamped(MathUtil.interpolateClampedInt(
								MathUtil.interpolateClampedInt(MathUtil.scaleToPercent(sh.holder.getPrice()), 0, 100, 0,
										70, true) + adjust,
								0, 100, Shop.typeParams[3][0], Shop.typeParams[3][1], true), Shop.typeParams[3][0],
								Shop.typeParams[3][1]);
						int remaining = GameState.phase == 1 ? amount * 20 / 10 : amount;
						boolean canCrit = hasReadyTarget(sh);
						int shot = 0;
						while (remaining > 0) {
							int critical = 0;
							if (canCrit && MathUtil.randomBelow(100) < ItemRecord.critChancePercent) {
								critical = 1;
							}
							if (sh.holder.stockLeft <= 0) {
								break;
							}
							sh.holder.stockLeft--;
							this.moveSlots[this.usedSlots++] = critical;
							remaining--;
							int[] screen = MapCameraController.worldToScreen(this.position);
							int icon = sh.target.itemIcon;
							if (critical == 1) {
								icon = 0;
							}
							this.projectiles[this.cannonIndex].start(71, icon, 1, 230000, 10, shot * 6 + 20, 8,
									screen[0] + 0, screen[1]);
							this.cannonIndex = (this.cannonIndex + 1) % this.projectiles.length;
							if (this.usedSlots >= this.moveSlots.length) {
								break;
							}
							shot++;
						}
					}
					if (this.usedSlots == 0) {
						this.statusFlags = BitFlags.clear(this.statusFlags, 1024);
						clearOccupant(sh);
						return retryLater(x, y, z);
					}
					this.phase = 1;
				}
			} else if (this.phase == 1) {
				this.frameCounter++;
				this.flags = BitFlags.set(this.flags, 2048);
				if (this.frameCounter >= 56) {
					this.frameCounter = 0;
					this.flags = BitFlags.clear(this.flags, 2048);
					this.flags = BitFlags.clear(this.flags, 2);
					positionHand(1, x, y);
					this.phase = 2;
					maybeShowBubble(sh);
					clearOccupant(sh);
				}
			} else if (this.phase == 2) {
				stepMotion(17, this.targetPosition, this.position, this.prevPosition);
				if (this.position.x == this.targetPosition.x && this.position.z == this.targetPosition.z
						&& sh.holder.selectedIndex == -1) {
					this.phase = 0;
					sh.holder.selectedIndex = this.humanId;
					positionHand(2, x, y);
					queueHarvest(x, y, z);
					return true;
				}
			}
			done = false;
		}
		return done;
	}

	/**
	 * Type 23 walks to spot 2, plays the effect icon, then holds the harvest pose (flag 4) for 22
	 * frames. On the first of those frames it spawns characterData.gain popups of the visit's
	 * total appeal. At the end it releases selectedIndex, records the visit, adds the total as
	 * income, pays gold, may move x to the exit offset, and queues the door walk (25).
	 */
	private boolean handleHarvest(int x, int y, int z) {
		boolean done;
		if (!hasBuildingAt(x, y, z)) {
			this.flags = BitFlags.clear(this.flags, 4);
			this.statusFlags = BitFlags.clear(this.statusFlags, 1024);
			this.statusFlags = BitFlags.clear(this.statusFlags, 2048);
			done = false;
		} else {
			BattleGridCell sh = GameMap.getInstance().cells[y][x];
			this.statusFlags = BitFlags.set(this.statusFlags, 1024);
			if (this.phase == 0) {
				stepMotion(16, this.targetPosition, this.position, this.prevPosition);
				if (this.position.x == this.targetPosition.x && this.position.z == this.targetPosition.z) {
					this.phase = 1;
					if (sh.target.effectIcon != -1) {
						int[] screen = MapCameraController.worldToScreen(this.position);
						this.projectiles[this.cannonIndex].start(71, sh.target.effectIcon, 0, 0, 2, 6, 9,
								screen[0] - 10, screen[1] + 3);
						this.cannonIndex = (this.cannonIndex + 1) % this.projectiles.length;
					}
					maybeShowBubble(sh);
				}
			} else if (this.phase == 1) {
				this.flags = BitFlags.set(this.flags, 4);
				if (this.frameCounter == 0 && sh.holder.getAppeal() > 0) {
					sh.holder.getAppeal();
					int total = 0;
					// One appeal per recorded shot, 1.5 times for critical ones: appeal 10 with
					// two normal shots and one critical gives 10+10+15 = 35.
					for (int i = 0; i < this.usedSlots; i++) {
						int appeal = sh.holder.getAppeal();
						if (this.moveSlots[i] == 1) {
							appeal = appeal * 15 / 10;
						}
						total += appeal;
					}
					for (int i = 0; i < characterData.gain; i++) {
						// The second argument grows by popupLength for each further popup,
						// starting from popupLimit.
						sh.spawnPopup(total, BattleGridCell.popupLength * i + 0 + BattleGridCell.popupLimit);
					}
				}
				this.frameCounter++;
				if (this.frameCounter >= 22) {
					this.frameCounter = 0;
					this.phase = 0;
					this.flags = BitFlags.clear(this.flags, 4);
					this.statusFlags = BitFlags.clear(this.statusFlags, 1024);
					this.statusFlags = BitFlags.clear(this.statusFlags, 2048);
					this.flags = BitFlags.clear(this.flags, 2);
					sh.holder.selectedIndex = -1;
					BattleGridCell current = GameMap.getInstance().cells[y][x];
					if (current.holder != null) {
						current.holder.visit(current);
						this.visitCount++;
						characterData.onEvent(current.target.id, current.holder);
						if (current.holder.getAppeal() > 0) {
							current.holder.getAppeal();
							int total = 0;
							for (int i = 0; i < this.usedSlots; i++) {
								int appeal = current.holder.getAppeal();
								if (this.moveSlots[i] == 1) {
									appeal = appeal * 15 / 10;
								}
								total += appeal;
							}
							current.holder.addIncome(total);
							// A total of 100 or more fires event 19 only while achievement bit
							// 4096 is clear, and then sets the bit.
							if (total >= 100 && !BitFlags.isSet(this.sessionState.achievementFlagsD, 4096)) {
								this.sessionState.achievementFlagsD = BitFlags.set(this.sessionState.achievementFlagsD,
										4096);
								AppData.getInstance().runEvent(19,
										AppData.getInstance().gameData.strings[0] + "\t" + current.target.displayName);
							}
							this.statusFlags = BitFlags.set(this.statusFlags, 256);
							this.statusFlags = BitFlags.set(this.statusFlags, 512);
							characterData.waitTime++;
							this.animFrame = MathUtil.interpolateClampedInt(characterData.waitTime, 1, 3, 0, 3, true);
						}
						resetMoveSlots();
						awardGold(current);
						GameMap.getInstance();
						Vec3 exit = GameMap.cellToPos(x, y, this.scratchExit);
						int size = current.sizeW[0];
						float offsetX = MathUtil.interpolateClamped(BattleGridCell.shotHeights[size - 1], 0.0F, 100.0F,
								0.0F, size * MapCameraController.stepX, true);
						// With exitMode 0 the character is moved to the shotHeights offset across
						// the facility; otherwise x stays where it is.
						if (UnitManager.exitMode == 0) {
							this.position.x = offsetX + exit.x;
						} else {
							this.position.x = this.position.x;
						}
					}
					// If retryLater's tryAction fails, clearActions drops this door walk again in
					// favour of type 28.
					enqueue(new int[] { 25, this.tilePos[0], this.tilePos[1], 1000 });
					return retryLater(x, y, z);
				}
			}
			done = false;
		}
		return done;
	}

	/**
	 * Type 28 is the fallback wait. When the cell is no longer blocked the character idles (27).
	 * Otherwise, every 100 ticks it clears the queue and calls tryAction(2) again, re-queueing
	 * itself with bubble 41 on failure; the first failure also opens dialog 57, guarded by
	 * achievement bit 512.
	 */
	private boolean handleRepair(int x, int y, int z) {
		if (!GameMap.getInstance().cells[y][x].blocked) {
			clearActions();
			queueIdle(x, y, z);
			this.statusFlags = BitFlags.set(this.statusFlags, 4);
		} else if (this.tick % 100 == 0) {
			clearActions();
			if (!UnitManager.getInstance().tryAction(this, 2)) {
				queueInteract(x, y, z);
				startBubble(41);
				if (!BitFlags.isSet(GameState.getInstance().achievementFlagsB, 512)) {
					GameState.getInstance().achievementFlagsB = BitFlags.set(GameState.getInstance().achievementFlagsB,
							512);
					assets.mallScreen.addDialog(Dialog.create(57, null));
				}
			} else {
				// A successful retry clears the fallback marker and hides the bubble.
				this.statusFlags = BitFlags.clear(this.statusFlags, 4);
				this.bubbleActive = 0;
			}
		}
		return false;
	}

	/**
	 * Type 36 walks to the middle of the facility's width at the costs[2] lane depth, then calls
	 * tryAction(1) and queues a type 34 wait if refused. On the way a state 2 character may break
	 * off into a random gather.
	 */
	private boolean handleReturn(int x, int y, int z) {
		boolean complete = true;
		if (characterData.state == 2 && MathUtil.randomBelow(gatherOdds) == 0) {
			queueRandomMove(x, y, z);
			complete = false;
		} else {
			BattleGridCell shop = GameMap.getInstance().cells[y][x];
			GameMap.getInstance();
			Vec3 posT = GameMap.cellToPos(x, y, this.scratchBounce);
			float cellWidth = MapCameraController.stepX;
			posT.x = shop.sizeW[0] * cellWidth / 2.0F + posT.x;
			posT.z = MathUtil.interpolateClamped(UnitManager.costs[2], 0.0F, 100.0F, 96.0F, 0.0F, true);
			float dx = MathUtil.weightedShare(Math.abs(posT.x - this.position.x), Math.abs(posT.z - this.position.z),
					UnitManager.healBonus[characterData.state]);
			float dz = MathUtil.inverseShare(Math.abs(posT.x - this.position.x), Math.abs(posT.z - this.position.z),
					UnitManager.healBonus[characterData.state]);
			this.velocity.set(dx, 0.0F, dz);
			this.prevPosition.copyFrom(this.position);
			if (this.position.x > posT.x)
				this.velocity.x = -this.velocity.x;
			if (this.position.z > posT.z)
				this.velocity.z = -this.velocity.z;
			this.position.add(this.velocity);
			if ((this.prevPosition.x - posT.x) * (this.position.x - posT.x) <= 0.0F)
				this.position.x = posT.x;
			if ((this.prevPosition.z - posT.z) * (this.position.z - posT.z) <= 0.0F)
				this.position.z = posT.z;
			if (this.position.x == posT.x && this.position.z == posT.z) {
				if (!UnitManager.getInstance().tryAction(this, 1)) {
					queueWait(x, y, z);
				}
			} else {
				complete = false;
			}
		}
		return complete;
	}

	/**
	 * Checks that the facility at (x, y) still has a target and a holder. When it does not, the
	 * queue has already been cleared and a fallback queued, so callers return at once without
	 * touching the cell.
	 */
	private boolean hasBuildingAt(int x, int y, int z) {
		BattleGridCell slot = GameMap.getInstance().cells[y][x];
		boolean done;
		if (slot.target != null && slot.holder != null) {
			done = true;
		} else {
			clearActions();
			if (!UnitManager.getInstance().tryAction(this, 2)) {
				queueInteract(x, y, z);
				this.statusFlags = BitFlags.set(this.statusFlags, 4);
			}
			done = false;
		}
		return done;
	}

	// 根据站位类型计算在设施上的目标位置
	private void positionHand(int spot, int x, int y) {
		BattleGridCell slot = GameMap.getInstance().cells[y][x];
		// Spot 0 is a random place between the baseCosts and baseRents percentages of the facility
		// width; spot 3 uses this human's index in dailyCosts instead. Every spot sits 96 deeper
		// than the cell origin.
		if (spot == 0) {
			GameMap.getInstance();
			Vec3 origin = GameMap.cellToPos(x, y, this.scratchOrigin);
			int size = slot.sizeW[0];
			float left = MathUtil.interpolateClamped(Shop.baseCosts[size - 1], 0.0F, 100.0F, 0.0F,
					size * MapCameraController.stepX, true);
			float right = MathUtil.interpolateClamped(Shop.baseRents[size - 1], 0.0F, 100.0F, 0.0F,
					size * MapCameraController.stepX, true);
			float offsetX = MathUtil.interpolateClamped(MathUtil.randomBelow(Shop.slotCounts[size - 1]), 0.0F,
					Shop.slotCounts[size - 1] - 1, left, right, true);
			this.targetPosition.x = offsetX + origin.x;
			this.targetPosition.z = origin.z + 96.0F;
		} else if (spot == 3) {
			// Index 0 is used when the id is not found.
			int rank = 0;
			while (true) {
				if (rank >= Shop.slotCounts[slot.sizeW[0] - 1]) {
					rank = 0;
					break;
				}
				if (slot.holder.dailyCosts[rank] == this.humanId) {
					break;
				}
				rank++;
			}
			GameMap.getInstance();
			Vec3 origin = GameMap.cellToPos(x, y, this.scratchOrigin);
			int size = slot.sizeW[0];
			float left = MathUtil.interpolateClamped(Shop.baseCosts[size - 1], 0.0F, 100.0F, 0.0F,
					size * MapCameraController.stepX, true);
			float right = MathUtil.interpolateClamped(Shop.baseRents[size - 1], 0.0F, 100.0F, 0.0F,
					size * MapCameraController.stepX, true);
			float offsetX = MathUtil.interpolateClamped(rank, 0.0F, Shop.slotCounts[size - 1] - 1, left, right, true);
			this.targetPosition.x = offsetX + origin.x;
			this.targetPosition.z = origin.z + 96.0F;
		} else if (spot == 1) {
			// Spot 1 is the shotWidths stand point plus a tenth of a cell, spot 2 the stand point
			// itself, spot 4 half a cell in, and spot 5 three quarters of a cell in.
			GameMap.getInstance();
			Vec3 origin = GameMap.cellToPos(x, y, this.scratchOrigin);
			int size = slot.sizeW[0];
			float stand = MathUtil.interpolateClamped(BattleGridCell.shotWidths[size - 1], 0.0F, 100.0F, 0.0F,
					MapCameraController.stepX * size, true);
			this.targetPosition.x = stand + origin.x + MapCameraController.stepX / 10.0F;
			this.targetPosition.z = origin.z + 96.0F;
		} else if (spot == 2) {
			GameMap.getInstance();
			Vec3 origin = GameMap.cellToPos(x, y, this.scratchOrigin);
			int size = slot.sizeW[0];
			float stand = MathUtil.interpolateClamped(BattleGridCell.shotWidths[size - 1], 0.0F, 100.0F, 0.0F,
					MapCameraController.stepX * size, true);
			this.targetPosition.x = stand + origin.x;
			this.targetPosition.z = origin.z + 96.0F;
		} else if (spot == 4) {
			GameMap.getInstance();
			Vec3 origin = GameMap.cellToPos(x, y, this.scratchOrigin);
			this.targetPosition.x = origin.x + MapCameraController.stepX / 2.0F;
			this.targetPosition.z = origin.z + 96.0F;
		} else if (spot == 5) {
			GameMap.getInstance();
			Vec3 origin = GameMap.cellToPos(x, y, this.scratchOrigin);
			this.targetPosition.x = origin.x + MapCameraController.stepX * 3.0F / 4.0F;
			this.targetPosition.z = origin.z + 96.0F;
		}
	}

	/**
	 * Returns true when tryAction(1) accepts. Otherwise it clears the queue, queues type 28 with
	 * status 4 and returns false, so runActions does not remove the newly queued type 28.
	 */
	private boolean retryLater(int x, int y, int z) {
		boolean done = true;
		if (!UnitManager.getInstance().tryAction(this, 1)) {
			clearActions();
			queueInteract(x, y, z);
			this.statusFlags = BitFlags.set(this.statusFlags, 4);
			done = false;
		}
		return done;
	}

	/**
	 * One frame: advance tick and refresh tilePos. Inside the visible column band with x within
	 * ±5000, it runs the queue, the closing-time exit, the popup and bubble timers, facing, screen
	 * projection and projectiles; outside it, state becomes 0.
	 */
	public final void update() {
		int leaveBubble = 33;
		this.tick = (this.tick + 1) % 1000;
		GameMap.getInstance();
		this.tilePos = GameMap.posToCell(this.position, this.tilePos);
		// Band example: seasonCount 4 gives columns 12 to 18.
		if (this.tilePos[0] >= 15 - GameState.seasonCount / 2 - 1
				&& this.tilePos[0] <= 15 - GameState.seasonCount / 2 + GameState.seasonCount + 1) {
			if (!(this.position.x < -5000.0F) && !(this.position.x > 5000.0F)) {
				this.visible = true;
				// Visible and animating by default each frame; the handlers switch these off when
				// hidden or standing.
				this.flags = BitFlags.set(this.flags, 1);
				// Status 16 and 128 are cleared before the queue runs, so they hold only when this
				// frame's action sets them.
				this.statusFlags = BitFlags.clear(this.statusFlags, 16);
				this.statusFlags = BitFlags.clear(this.statusFlags, 128);
				this.prevPosition.copyFrom(this.position);
				runActions();
				// At closing time any idle or walking human without status bit 1 is sent away.
				if (!BitFlags.isSet(this.statusFlags, 1) && GameState.getInstance().isClosingTime()
						&& (this.actions.size() <= 0 || peekAction()[0] == 0)) {
					clearActions();
					if (!UnitManager.getInstance().tryAction(this, 2)) {
						queueInteract(this.tilePos[0], this.tilePos[1], 1000);
						this.statusFlags = BitFlags.set(this.statusFlags, 4);
					}
					// One-in-three chance of a leave bubble, split evenly between 33 and 2.
					if (MathUtil.randomBelow(100) < 33) {
						startBubble(MathUtil.randomBelow(100) >= 50 ? 2 : leaveBubble);
					}
				}
				if (this.popupActive) {
					// The anchor is copied when the timer reaches 15, which is 30 updates after
					// showPopup.
					if (this.popupTimer == 15) {
						this.popupScreen[0] = (int) this.focusPoint.x;
						this.popupScreen[1] = (int) this.focusPoint.y;
					}
					this.popupTimer++;
					// Ends at 33, so a popup lives 48 updates from showPopup.
					if (this.popupTimer >= popupDuration + popupGap + popupExtra) {
						this.popupActive = false;
						this.popupTimer = 0;
					}
				}
				if (this.bubbleActive != 0) {
					// bubbleDelay holds the bubble back before its timer starts counting down.
					if (this.bubbleDelay > 0) {
						this.bubbleDelay--;
					} else {
						this.bubbleTimer--;
						if (this.bubbleTimer < 0) {
							this.bubbleActive = 0;
							// The timer is set back to 30 once the bubble ends.
							this.bubbleTimer = 30;
						}
					}
				}
				// Facing follows this frame's x movement; no x change keeps the previous facing.
				if (this.position.x > this.prevPosition.x) {
					this.flags = BitFlags.set(this.flags, 2);
				} else if (this.position.x < this.prevPosition.x) {
					this.flags = BitFlags.clear(this.flags, 2);
				}
				MapCameraController.projectToScreen(this.position, this.focusPoint);
				for (int i = 0; i < this.projectiles.length; i++) {
					this.projectiles[i].advance();
				}
			} else {
				this.state = 0;
			}
		} else {
			this.state = 0;
		}
	}

	/**
	 * Type 1 with hide flag 1: the character stays hidden while the count runs.
	 */
	public final void queueDelay(int ticks) {
		enqueue(new int[] { 1, ticks, 1 });
	}

	/**
	 * Type 10 restarts the cell's secondary effect and then gathers.
	 */
	public final void queueMoveTo(int x, int y) {
		enqueue(new int[] { 10, x, y, 1000 });
	}

	/**
	 * Reads fields in exactly the order save writes them, so any change to one must be made in the
	 * other. Floats come back from their raw int bits unchanged, and history entries are read as
	 * three shorts each and appended to the current history.
	 */
	public final void load(InputStream is) throws IOException {
		this.state = StreamUtil.readShort(is);
		this.humanId = StreamUtil.readShort(is);
		this.tick = StreamUtil.readInt(is);
		this.actions = AppData.readIntArrays(is);
		short n = StreamUtil.readShort(is);
		for (int i = 0; i < n; i++) {
			int[] entry = { StreamUtil.readShort(is), StreamUtil.readShort(is), StreamUtil.readShort(is) };
			this.history.addElement(entry);
		}
		this.position.x = Float.intBitsToFloat(StreamUtil.readInt(is));
		this.position.y = Float.intBitsToFloat(StreamUtil.readInt(is));
		this.position.z = Float.intBitsToFloat(StreamUtil.readInt(is));
		this.prevPosition.x = Float.intBitsToFloat(StreamUtil.readInt(is));
		this.prevPosition.y = Float.intBitsToFloat(StreamUtil.readInt(is));
		this.prevPosition.z = Float.intBitsToFloat(StreamUtil.readInt(is));
		this.targetPosition.x = Float.intBitsToFloat(StreamUtil.readInt(is));
		this.targetPosition.y = Float.intBitsToFloat(StreamUtil.readInt(is));
		this.targetPosition.z = Float.intBitsToFloat(StreamUtil.readInt(is));
		this.focusPoint.x = Float.intBitsToFloat(StreamUtil.readInt(is));
		this.focusPoint.y = Float.intBitsToFloat(StreamUtil.readInt(is));
		this.focusPoint.z = Float.intBitsToFloat(StreamUtil.readInt(is));
		this.velocity.x = Float.intBitsToFloat(StreamUtil.readInt(is));
		this.velocity.y = Float.intBitsToFloat(StreamUtil.readInt(is));
		this.velocity.z = Float.intBitsToFloat(StreamUtil.readInt(is));
		this.knockback.x = Float.intBitsToFloat(StreamUtil.readInt(is));
		this.knockback.y = Float.intBitsToFloat(StreamUtil.readInt(is));
		this.knockback.z = Float.intBitsToFloat(StreamUtil.readInt(is));
		this.offset.x = Float.intBitsToFloat(StreamUtil.readInt(is));
		this.offset.y = Float.intBitsToFloat(StreamUtil.readInt(is));
		this.offset.z = Float.intBitsToFloat(StreamUtil.readInt(is));
		this.flags = StreamUtil.readInt(is);
		this.frameCounter = StreamUtil.readShort(is);
		this.statusFlags = StreamUtil.readInt(is);
		this.spriteVariant = StreamUtil.readShort(is);
		this.bodySprite = StreamUtil.readShort(is);
		this.stepCounter = StreamUtil.readShort(is);
		for (int i = 0; i < 2; i++) {
			this.tilePos[i] = StreamUtil.readShort(is);
		}
		for (int i = 0; i < 2; i++) {
			this.homeTile[i] = StreamUtil.readShort(is);
		}
		this.homeTargetId = StreamUtil.readShort(is);
		this.reloadCount = StreamUtil.readShort(is);
		this.animFrame = StreamUtil.readShort(is);
		this.phase = StreamUtil.readShort(is);
		this.jitter = StreamUtil.readShort(is);
		this.characterType = StreamUtil.readShort(is);
		// characterData is not stored; it is looked up again from the shared guestSlots by the
		// saved type.
		this.characterData = assets.guestSlots[this.characterType];
		this.skinIndex = StreamUtil.readShort(is);
		this.spawnTier = StreamUtil.readShort(is);
		this.attackSlots = StreamUtil.readShort(is);
		for (int i = 0; i < this.moveSlots.length; i++) {
			this.moveSlots[i] = StreamUtil.readShort(is);
		}
		this.usedSlots = StreamUtil.readShort(is);
		this.visitCount = StreamUtil.readShort(is);
		this.sameRowPicks = StreamUtil.readShort(is);
		this.animator.load(is);
	}

	/**
	 * Most values are written as shorts and must fit -32768..32767; tick and the two flag words
	 * are written as full ints. A null history is saved as zero entries.
	 */
	public final void save(OutputStream os) throws IOException {
		StreamUtil.writeShort(os, (short) this.state);
		StreamUtil.writeShort(os, (short) this.humanId);
		StreamUtil.writeInt(os, this.tick);
		AppData.writeIntArrays(os, this.actions);
		if (this.history == null) {
			StreamUtil.writeShort(os, (short) 0);
		} else {
			StreamUtil.writeShort(os, (short) this.history.size());
			for (int n = 0; n < this.history.size(); n++) {
				int[] arr = (int[]) this.history.elementAt(n);
				// Every element of each entry is written, and load reads three back per entry.
				for (int i = 0; i < arr.length; i++) {
					StreamUtil.writeShort(os, (short) arr[i]);
				}
			}
		}
		StreamUtil.writeInt(os, Float.floatToIntBits(this.position.x));
		StreamUtil.writeInt(os, Float.floatToIntBits(this.position.y));
		StreamUtil.writeInt(os, Float.floatToIntBits(this.position.z));
		StreamUtil.writeInt(os, Float.floatToIntBits(this.prevPosition.x));
		StreamUtil.writeInt(os, Float.floatToIntBits(this.prevPosition.y));
		StreamUtil.writeInt(os, Float.floatToIntBits(this.prevPosition.z));
		StreamUtil.writeInt(os, Float.floatToIntBits(this.targetPosition.x));
		StreamUtil.writeInt(os, Float.floatToIntBits(this.targetPosition.y));
		StreamUtil.writeInt(os, Float.floatToIntBits(this.targetPosition.z));
		StreamUtil.writeInt(os, Float.floatToIntBits(this.focusPoint.x));
		StreamUtil.writeInt(os, Float.floatToIntBits(this.focusPoint.y));
		StreamUtil.writeInt(os, Float.floatToIntBits(this.focusPoint.z));
		StreamUtil.writeInt(os, Float.floatToIntBits(this.velocity.x));
		StreamUtil.writeInt(os, Float.floatToIntBits(this.velocity.y));
		StreamUtil.writeInt(os, Float.floatToIntBits(this.velocity.z));
		StreamUtil.writeInt(os, Float.floatToIntBits(this.knockback.x));
		StreamUtil.writeInt(os, Float.floatToIntBits(this.knockback.y));
		StreamUtil.writeInt(os, Float.floatToIntBits(this.knockback.z));
		StreamUtil.writeInt(os, Float.floatToIntBits(this.offset.x));
		StreamUtil.writeInt(os, Float.floatToIntBits(this.offset.y));
		StreamUtil.writeInt(os, Float.floatToIntBits(this.offset.z));
		StreamUtil.writeInt(os, this.flags);
		StreamUtil.writeShort(os, (short) this.frameCounter);
		StreamUtil.writeInt(os, this.statusFlags);
		StreamUtil.writeShort(os, (short) this.spriteVariant);
		StreamUtil.writeShort(os, (short) this.bodySprite);
		StreamUtil.writeShort(os, (short) this.stepCounter);
		for (int i = 0; i < 2; i++) {
			StreamUtil.writeShort(os, (short) this.tilePos[i]);
		}
		for (int i = 0; i < 2; i++) {
			StreamUtil.writeShort(os, (short) this.homeTile[i]);
		}
		StreamUtil.writeShort(os, (short) this.homeTargetId);
		StreamUtil.writeShort(os, (short) this.reloadCount);
		StreamUtil.writeShort(os, (short) this.animFrame);
		StreamUtil.writeShort(os, (short) this.phase);
		StreamUtil.writeShort(os, (short) this.jitter);
		StreamUtil.writeShort(os, (short) this.characterType);
		StreamUtil.writeShort(os, (short) this.skinIndex);
		StreamUtil.writeShort(os, (short) this.spawnTier);
		StreamUtil.writeShort(os, (short) this.attackSlots);
		for (int i = 0; i < this.moveSlots.length; i++) {
			StreamUtil.writeShort(os, (short) this.moveSlots[i]);
		}
		StreamUtil.writeShort(os, (short) this.usedSlots);
		StreamUtil.writeShort(os, (short) this.visitCount);
		StreamUtil.writeShort(os, (short) this.sameRowPicks);
		this.animator.save(os);
	}

	/**
	 * State 2 characters use spriteSheet animations 29 to 32. Others use the iconSheet pose of the
	 * first flag set, in the order 4, 8, 32, 64, 128, 1024, then 256 (draw nothing), 512, 2048,
	 * and finally the walk cycle. Projectiles, hat, spark, carried item and status icons are drawn
	 * on top.
	 */
	public final void draw(Canvas canvas) {
		int[] screen = MapCameraController.worldToScreenInto(this.position, this.drawScreen);
		GameMap.getInstance();
		int[] cellScreen = MapCameraController
				.cameraOffsetOf(GameMap.cellToLayoutPos(this.tilePos[0], this.tilePos[1], this.scratchMap));
		// Missing characterData is reported on the console and nothing is drawn.
		if (this.characterData == null) {
			System.out.println("\u25a0Human_K.java draw() c_data == null, human_id = " + this.humanId);
		}
		if (this.characterData != null) {
			// The scope marker is drawn under the character when the camera, in state 1 or 2,
			// targets it.
			if (MapCameraController.scopeTarget == this && (MapCameraController.getInstance().state == 1
					|| MapCameraController.getInstance().state == 2)) {
				canvas.drawImage(assets.spriteSheet.images[118], screen[0] - 8, screen[1] - 6);
			}
			if (this.characterData.state == 2) {
				// 类型 2 的人物使用专用精灵
				int frame;
				int sprite;
				if (BitFlags.isSet(this.flags, 16)) {
					int facing = 0;
					if (BitFlags.isSet(this.flags, 2)) {
						facing = 1;
					}
					// Crafting: the frame toggles every craftFrames (20) frames. From frame 80 on,
					// sprite 31 becomes 32 when facing bit 2 is clear, and 32 becomes 31 when it
					// is set.
					frame = this.frameCounter / craftFrames % 2;
					sprite = facing + 31;
					if (this.frameCounter >= craftFrames * 2 * craftSlots / 2) {
						sprite = facing * -2 + 1 + sprite;
					}
				} else {
					// Walk cycle: tick % (4*cooldown) / cooldown runs 0 to 3; with cooldown 5,
					// tick 17 gives 17/5 = 3. Standing, with flag 1 clear, holds frame 0.
					frame = this.tick % (UnitManager.cooldowns[this.characterData.state] * 4)
							/ UnitManager.cooldowns[this.characterData.state];
					if (BitFlags.isSet(this.flags, 2)) {
						sprite = 30;
					} else {
						sprite = 29;
					}
					if (!BitFlags.isSet(this.flags, 1)) {
						frame = 0;
					}
				}
				// While status 16 is set, drawing is clipped to a 28x40 box above the cell.
				if (BitFlags.isSet(this.statusFlags, 16)) {
					canvas.pushClip(cellScreen[0] + 2, cellScreen[1] - 48 + 8, 28.0F, 40.0F);
				}
				if (this.characterData.state == 2) {
					AppData.drawFrameSpritesWithImage(canvas, screen[0], screen[1], assets.spriteSheet.animations[sprite],
							assets.spriteSheet.images[assets.staffs[this.skinIndex].level], frame);
				} else {
					AppData.drawFrameSpritesWithImage(canvas, screen[0], screen[1], assets.iconSheet.animations[sprite],
							assets.iconSheet.images[assets.staffs[this.skinIndex].level], frame);
				}
				if (BitFlags.isSet(this.statusFlags, 16)) {
					canvas.popClip();
				}
				// The spark shows once and is cleared.
				if (this.hasSpark) {
					this.hasSpark = false;
					canvas.drawImage(assets.spriteSheet.images[26], screen[0] - 4, screen[1] - 40);
				}
			} else {
				int hat = 0;
				if (this.characterData.state == 1) {
					hat = 1;
				}
				int frame;
				int sprite;
				if (BitFlags.isSet(this.flags, 4)) {
					// Harvest pose: frameCounter 1 to 14 shows frame 1; 0 or above 14 shows frame
					// 0.
					if (this.frameCounter > 14) {
						frame = 0;
						sprite = 4;
					} else if (this.frameCounter > 0) {
						frame = 1;
						sprite = 4;
					} else {
						frame = 0;
						sprite = 4;
					}
				} else if (BitFlags.isSet(this.flags, 8)) {
					Motion motion = this.animator;
					// The hop shows frame 1 once elapsed passes delay within each delay+2*duration
					// cycle.
					if ((motion.elapsed % (motion.delay + motion.duration * 2) < motion.delay ? 0 : 1) == 1) {
						frame = 1;
						sprite = 6;
					} else {
						frame = 0;
						sprite = 6;
					}
				} else if (BitFlags.isSet(this.flags, 32)) {
					// Flag 32 alternates its two frames every 8 counts.
					frame = this.frameCounter % 16 / 8;
					sprite = 10;
				} else if (BitFlags.isSet(this.flags, 64)) {
					sprite = 11;
					if (BitFlags.isSet(this.flags, 2)) {
						sprite = 12;
					}
					if (this.frameCounter > 14) {
						frame = 0;
					} else if (this.frameCounter > 0) {
						frame = 1;
					} else {
						frame = 0;
					}
				} else if (BitFlags.isSet(this.flags, 128)) {
					frame = this.frameCounter % 8 / 2;
					sprite = 13;
				} else if (BitFlags.isSet(this.flags, 1024)) {
					frame = this.frameCounter % 8 / 2;
					sprite = 13;
				} else {
					if (BitFlags.isSet(this.flags, 256)) {
						// Flag 256 hides the character, its projectiles and its overlays for this
						// frame.
						return;
					}
					if (BitFlags.isSet(this.flags, 512)) {
						frame = 0;
						sprite = 10;
					} else if (BitFlags.isSet(this.flags, 2048)) {
						if (BitFlags.isSet(this.flags, 2)) {
							frame = 2;
							sprite = 13;
						} else {
							frame = 1;
							sprite = 13;
						}
					} else {
						// 默认站立/行走动画
						frame = this.tick % (UnitManager.cooldowns[this.characterData.state] * 4)
								/ UnitManager.cooldowns[this.characterData.state];
						if (BitFlags.isSet(this.flags, 2)) {
							this.spriteVariant = 1;
						} else {
							this.spriteVariant = 0;
						}
						if (!BitFlags.isSet(this.flags, 1)) {
							frame = 0;
						}
						if (BitFlags.isSet(this.statusFlags, 16)) {
							canvas.pushClip(cellScreen[0] + 2, cellScreen[1] - 48 + 8, 28.0F, 40.0F);
						}
						sprite = this.spriteVariant;
						if (this.characterData.state == 2) {
							sprite = this.spriteVariant;
						} else if (this.characterData.state == 1) {
							hat = 1;
						}
					}
				}
				// Only running projectiles past their delay are drawn, lifted by pos[1]/10000
				// pixels.
				for (int i = 0; i < this.projectiles.length; i++) {
					if (this.projectiles[i].running && this.projectiles[i].delay <= 0) {
						int[] region = Animation.buildFrame(this.projectiles[i].column, this.projectiles[i].row);
						int[] at = MapCameraController.toCameraRelative(this.projectiles[i].target);
						canvas.drawRegion(assets.spriteSheet.images[region[4]], at[0] - 7,
								at[1] - 15 - this.projectiles[i].pos[1] / 10000, region[0], region[1], region[2],
								region[3]);
					}
				}
				if (BitFlags.isSet(this.flags, 8)) {
					// The hop raises the body by animator.position/10000 pixels, while the two
					// shadow lines stay at the feet.
					AppData.drawFrameSpritesWithImage(canvas, screen[0], screen[1] - this.animator.position / 10000,
							assets.iconSheet.animations[sprite], assets.iconSheet.images[this.bodySprite], frame);
					if (hat == 1) {
						canvas.drawImage(assets.spriteSheet.images[68], screen[0] - 8 + this.spriteVariant * 7,
								screen[1] - this.animator.position / 10000 - 24);
					}
					canvas.setColor(Canvas.rgb(39, 39, 39));
					canvas.drawLine(screen[0] - 4, screen[1], screen[0] + 4, screen[1]);
					canvas.drawLine(screen[0] - 5, screen[1] - 1, screen[0] + 5, screen[1] - 1);
				} else {
					if (MapCameraController.scopeTarget == this && (MapCameraController.getInstance().state == 1
							|| MapCameraController.getInstance().state == 2)) {
						canvas.drawImage(assets.spriteSheet.images[118], screen[0] - 8, screen[1] - 6);
					}
					AppData.drawFrameSpritesWithImage(canvas, screen[0], screen[1], assets.iconSheet.animations[sprite],
							assets.iconSheet.images[this.bodySprite], frame);
					if (hat == 1) {
						canvas.drawImage(assets.spriteSheet.images[68], screen[0] - 8 + this.spriteVariant * 7,
								screen[1] - 24);
					}
					if (this.hasSpark) {
						this.hasSpark = false;
						canvas.drawImage(assets.spriteSheet.images[26], screen[0] - 4, screen[1] - 40);
					}
					// Status 2048 draws the carried item beside the character, mirrored with
					// facing.
					if (BitFlags.isSet(this.statusFlags, 2048)) {
						int mirror = 0;
						int offsetX = 4;
						if (BitFlags.isSet(this.flags, 2)) {
							mirror = 1;
							offsetX = -4;
						}
						AppData.drawFrameSpritesWithImage(canvas, screen[0] + offsetX, screen[1] - 2,
								assets.spriteSheet.animations[38], assets.spriteSheet.images[74], mirror);
					}
					if (BitFlags.isSet(this.flags, 32)) {
						canvas.drawImage(assets.spriteSheet.images[73], screen[0] - 15, screen[1] - 9);
					}
					if (BitFlags.isSet(this.flags, 1024)) {
						int cp = this.frameCounter % 8 / 2;
						AppData.drawFrameSpritesWithImage(canvas, screen[0], screen[1], assets.spriteSheet.animations[40],
								assets.spriteSheet.images[76], cp);
					}
					// Status icons need 256 and 512, no 1024, and showStatusIcons set; status 2
					// takes priority over status 1.
					if (BitFlags.isSet(this.statusFlags, 256) && BitFlags.isSet(this.statusFlags, 512)
							&& !BitFlags.isSet(this.statusFlags, 1024) && AppData.showStatusIcons == 1) {
						int whichDir = 0;
						if (BitFlags.isSet(this.flags, 2)) {
							whichDir = 1;
						}
						if (BitFlags.isSet(this.statusFlags, 2)) {
							AppData.drawFrameSpritesWithImage(canvas, whichDir * 12 + (screen[0] - 6), screen[1] + 1,
									assets.spriteSheet.animations[7], assets.spriteSheet.images[6], whichDir);
						} else if (BitFlags.isSet(this.statusFlags, 1)) {
							int bob = BitFlags.isSet(this.flags, 1) ? -1 : 0;
							AppData.drawFrameSpritesWithImage(canvas, screen[0] - 6 + whichDir * 12,
									screen[1] - 3 + bob, assets.spriteSheet.animations[8], assets.spriteSheet.images[7],
									this.animFrame);
						}
					}
					if (BitFlags.isSet(this.statusFlags, 16)) {
						canvas.popClip();
					}
				}
			}
		}
	}

	/**
	 * Draws a 24x7 frame and fills up to 20 pixels in proportion to bonus/10000 against
	 * Customer2.scaledLimit. The fill row comes from pendingValue capped at 4 (row y = band*3+7),
	 * and the number shown is scoreDisplay/10000.
	 */
	public final void drawHealthBar(Canvas dst, int sx, int sy) {
		int limit = Customer2.scaledLimit(this.characterData.loss, this.characterData.extra);
		int filledW = MathUtil.interpolateClampedInt(this.characterData.bonus / 10000, 0, limit, 0, 20, true);
		int stars = this.pendingValue;
		int band = stars > 4 ? 4 : stars;
		dst.drawRegion(assets.spriteSheet.images[20], sx - 6, sy - labelOffsetY, 0, 0, 24, 7);
		dst.drawRegion(assets.spriteSheet.images[20], sx - 6 + 2, sy - labelOffsetY + 2, 2, band * 3 + 7, filledW, 3);
		int score = this.scoreDisplay / 10000;
		assets.drawNumber(dst, 20, "", score, "", sx - 8, sy - labelOffsetY, 0, 4);
	}

	/**
	 * For a visible character on screen this picks the draw layer. Status 16 uses layer 20 and
	 * status 128 layer 48, both drawn through mallScreen right away; ordinary characters are
	 * passed to UnitManager.enqueueAction with their screen y. The mark, popup and bubble sprites
	 * are added on top.
	 */
	public final void queueDrawCommands() {
		if (this.visible) {
			int[] sc = MapCameraController.worldToScreenInto(this.position, this.hoverScreen);
			if (MapCameraController.isOnScreen(sc[0], sc[1] - 12, 7, 12)) {
				int tapY = sc[1] + 50;
				if (BitFlags.isSet(this.statusFlags, 16)) {
					tapY = 20;
				} else if (BitFlags.isSet(this.statusFlags, 128)) {
					tapY = 48;
				}
				if (tapY != sc[1] + 50) {
					if (this.visible) {
						int frameIndex = this.tick % assets.iconSheet.animations[this.spriteVariant].frameCount();
						if (BitFlags.isSet(this.flags, 2)) {
							this.spriteVariant = 1;
						} else {
							this.spriteVariant = 0;
						}
						int shownFrame = !BitFlags.isSet(this.flags, 1) ? 0 : frameIndex;
						assets.mallScreen.drawSprite(2, this.humanId, tapY, this.bodySprite, this.spriteVariant,
								shownFrame, sc[0], sc[1]);
					}
				} else {
					UnitManager.getInstance().enqueueAction(this.humanId, sc[1]);
				}
				// The mark shows for ticks 0 to 42, the sum of the four phase lengths.
				if (this.marked && this.ticks >= 0 && this.ticks <= phaseOne + phaseTwo + phaseThree + phaseFour) {
					assets.mallScreen.drawSprite(9, this.humanId, tapY, 0, 0, 0, sc[0], sc[1]);
				}
				// The popup sprite is queued for timers 0 to 31.
				if (this.popupActive && this.popupTimer >= 0 && this.popupTimer < popupDuration + popupGap) {
					assets.mallScreen.drawSprite(10, this.humanId, tapY, 0, 0, 0, sc[0], sc[1]);
				}
				if (this.bubbleActive != 0 && this.bubbleDelay <= 0 && AppData.showBubbles != 0) {
					// The bubble is raised maxLevel+21 pixels above the feet.
					assets.mallScreen.drawSprite(1000, 0, 310, 78, 41, this.bubbleId, sc[0],
							sc[1] - (UnitManager.maxLevel + 21));
				}
			}
		}
	}

	/**
	 * Restarts the popup at -popupDelay (-15), so it stays hidden for 15 updates; a new value
	 * replaces a popup still showing.
	 */
	public final void showPopup(int val) {
		this.popupActive = true;
		this.popupTimer = -popupDelay;
		this.popupValue = val;
	}

	/**
	 * Type 12 centres on the current cell and then walks to depth 84.
	 */
	public final void queueTurn(int x, int y) {
		enqueue(new int[] { 12, x, y, 1000 });
	}

	/**
	 * Draws the popup animation, then a value badge from popupFrames once the animation is past
	 * frame 3 and the timer past 15. Values above 5 show as 5, and 0 or less show no badge.
	 * Example: popupValue 7 uses row 4, the region at (20,20) sized 23x10, centred by subtracting
	 * 11.
	 */
	public final void drawScorePopup(Canvas g, int destX, int destY) {
		int frameIndex = MathUtil.interpolateClampedInt(this.popupTimer, 1, popupDuration - 1, 0,
				assets.spriteSheet.animations[12].frameCount() - 1, true);
		AppData.drawFrameSpritesWithImage(g, destX, destY, assets.spriteSheet.animations[12],
				assets.spriteSheet.images[21], frameIndex);
		int level = this.popupValue;
		if (level > 5) {
			level = 5;
		}
		if (--level >= 0 && frameIndex > 3 && this.popupTimer > 15) {
			int[] sc = MapCameraController.toCameraRelative(this.popupScreen);
			g.drawRegion(assets.spriteSheet.images[21], sc[0] - this.popupFrames[level][2] / 2,
					sc[1] - this.popupOffsets[frameIndex], this.popupFrames[level][0], this.popupFrames[level][1],
					this.popupFrames[level][2], this.popupFrames[level][3]);
		}
	}

	/**
	 * Projects position into labelScreen for a visible character.
	 */
	public final void updateLabelScreen() {
		if (this.visible) {
			int[] sc = MapCameraController.worldToScreenInto(this.position, this.labelScreen);
			if (!MapCameraController.isOnScreen(sc[0], sc[1] - 11, 7, 11)) {
			}
		}
	}

	/**
	 * Type 26 replays history through followPath.
	 */
	public final void queueFollowPath(int x, int y) {
		enqueue(new int[] { 26, x, y, 1000 });
	}

	/**
	 * Places the character on a random marked cell from UnitManager, a tenth or nine tenths of a
	 * cell in depending on jitter, at depth 115.2. It clears queue, history, flags and per-visit
	 * counters. With no marked cell the position is left unchanged.
	 */
	public final void spawn() {
		UnitManager.getInstance();
		Vector candidates = UnitManager.collectMarkedCells();
		if (candidates.size() > 0) {
			BattleGridCell a = (BattleGridCell) candidates.elementAt(MathUtil.randomBelow(candidates.size()));
			this.position = new Vec3();
			GameMap.getInstance();
			this.position = GameMap.cellToPos(a.row, a.col, this.position);
			this.phase = 0;
			this.jitter = MathUtil.randomBelow(2);
			this.position.x = this.position.x + MapCameraController.stepX / 10.0F
					+ MapCameraController.stepX * 8.0F / 10.0F * this.jitter;
			this.position.z = 115.2F;
			this.stepCounter = 5;
			GameMap.getInstance();
			this.tilePos = GameMap.posToCell(this.position, this.tilePos);
		}
		if (this.characterData != null) {
			this.bodySprite = this.characterData.kind;
		}
		this.statusFlags = 0;
		// The spawn depth 115.2 is above 96, so a character placed on a marked cell starts with
		// status 16.
		if (this.position.z > 96.0F) {
			this.statusFlags = BitFlags.set(this.statusFlags, 16);
		}
		if (this.history != null && this.history.size() != 0) {
			this.history.removeAllElements();
		}
		if (this.actions.size() != 0) {
			this.actions.removeAllElements();
		}
		this.flags = 0;
		this.visitCount = 0;
		this.sameRowPicks = 0;
		this.marked = false;
		this.popupActive = false;
		this.pendingValue = 0;
		this.dirty = false;
		this.bubbleActive = 0;
	}
}
