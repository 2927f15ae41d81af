/*
 * Drives a map cursor (targetPos) and a camera (cameraPos) that share static state with the
 * screen-conversion helpers. Each frame, update moves the cursor and camera according to state:
 * free key or edge scrolling, a timed glide started by moveTo, a step-by-step approach to a unit,
 * or following a locked unit. After moving, it clamps both through clampToBounds or clampCamera
 * and converts the cursor to a grid cell. handleInput reads the same state and cursor to hit-test
 * units or grid cells, then opens dialogs or buys and collects for a cell's holder. render draws
 * the cursor and the locked-unit marker through the world-to-screen helpers. The bounds come from
 * initLayout.
 */
package app.battle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.AppData;
import app.archive.FrameLimiter;
import app.archive.MallScreen;
import game.BattleGridCell;
import game.Customer;
import game.GameState;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.InputManager;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.StreamUtil;

public final class MapCameraController {

    private static MapCameraController instance = null;

    /**
     * Creates the controller lazily, without locking. Its constructor allocates the static
     * cameraPos, prevCameraPos and targetPos vectors. This must therefore run before any static
     * helper here that reads them, such as readState, writeState, clampCamera or the screen
     * conversions, or those helpers hit null vectors.
     */
    public static MapCameraController getInstance() {
        if (instance == null)
            instance = new MapCameraController();
        return instance;
    }

    public AppData game;
    public InputManager input;
    public GameState mapData;
    public boolean enabled = false;
    /**
     * Selects the per-frame branch in update and handleInput. 0 and 1 leave the cursor alone, 2
     * follows scopeTarget, and 3 glides for smoothFrames frames after moveTo, then becomes 5. 4
     * steps toward scopeTarget and becomes 2 on arrival. 5 is free cursor movement, and the
     * constructor starts here. render also picks the cursor image from this value.
     */
    public int state;

    /**
     * World point that computeCameraOffset places at screen (120,120). Every screen conversion
     * reads it, so moving it shifts everything drawn through cameraOffsetOf or worldToScreenInto.
     */
    public static Vec3 cameraPos;
    /**
     * Copy of cameraPos taken at the start of each moving update branch. invalidatePrevCamera
     * pushes it out of range.
     */
    public static Vec3 prevCameraPos;
    /**
     * Added to targetPos each frame. In state 3, direction is first added to velocity, so the step
     * size changes by a fixed amount each frame of a glide.
     */
    public Vec3 velocity;
    public Vec3 direction;
    public Vec3 unusedVec;
    /**
     * Cursor position in world units. render draws it, and each moving update branch maps it to a
     * grid cell in tileCoords.
     */
    public static Vec3 targetPos;
    /**
     * targetPos from the start of the frame. Comparing against it refreshes highlightTimer, and
     * state 4 uses it to detect crossing the goal.
     */
    public Vec3 prevTargetPos;
    /**
     * Grid column and row under the cursor, from GameMap.screenToCell. handleInput uses them only
     * when they fall inside a 30 by 20 grid.
     */
    public int tileCoords[] = new int[2];
    public Vec3 smoothPos = new Vec3();

    /**
     * Unit the cursor is locked onto or hovering. Static, so it is shared with render and
     * handleInput, and handleInput clears it.
     */
    public static Human scopeTarget;

    /**
     * Length of a moveTo glide in update calls, and the divisor moveTo passes to MathUtil when
     * computing its steps.
     */
    public int smoothFrames = 12;
    public int moveFrames;
    /**
     * Frames left to show the cursor. It resets to highlightDuration (60) whenever the cursor
     * moves and drops by one per update. render hides the cursor at 0, and handleInput only hovers
     * units or cells while it is positive.
     */
    public static int highlightTimer;
    public boolean needsUpdate;
    public static boolean isPaused() { return false; }

    public static float scaleX;
    public static float scaleY;
    public static float minWorldX;
    public static float maxWorldX;
    public static float maxWorldY;
    public static float minWorldY;
    public static float stepX;
    public static float stepY;

    /**
     * Passes the source range -5000..5000 and the target range mapMinX..mapMaxX (-512..512 with
     * the defaults) for x, and likewise for y. Height z goes from 0..96 to 0..16 and is added to
     * y, so a raised point moves up to 16 units in y. Only screen.x and screen.y are written. The
     * result is in map pixels, before any camera offset.
     */
    public static void projectToScreen(Vec3 world, Vec3 screen) {
        float x =  MathUtil.interpolateClamped(world.x, -5000, 5000, mapMinX, mapMaxX,
                                                             false);
        float y  = MathUtil.interpolateClamped(world.y, -5000, 5000, mapMinY, mapMaxY,
                                                            false);
        float z = MathUtil.interpolateClamped(world.z, 0, 96, 0, 16,
                                                              false);
        y += z;
        screen.x = x;
        screen.y = y;
    }

    /**
     * Reads six floats stored as raw int bits: camera x, y, z, then target x, y, z. This is the
     * exact order writeState uses, so the values round-trip bit for bit. getInstance must have run
     * first so the vectors exist.
     */
    public static void readState(InputStream in) throws IOException {
        cameraPos.x = Float.intBitsToFloat(StreamUtil.readInt(in));
        cameraPos.y = Float.intBitsToFloat(StreamUtil.readInt(in));
        cameraPos.z = Float.intBitsToFloat(StreamUtil.readInt(in));
        targetPos.x = Float.intBitsToFloat(StreamUtil.readInt(in));
        targetPos.y = Float.intBitsToFloat(StreamUtil.readInt(in));
        targetPos.z = Float.intBitsToFloat(StreamUtil.readInt(in));
    }

    /**
     * Float.floatToIntBits collapses every NaN to one canonical bit pattern. Any other value is
     * written exactly.
     */
    public static void writeState(OutputStream out) throws IOException {
        StreamUtil.writeInt(out, Float.floatToIntBits(cameraPos.x));
        StreamUtil.writeInt(out, Float.floatToIntBits(cameraPos.y));
        StreamUtil.writeInt(out, Float.floatToIntBits(cameraPos.z));
        StreamUtil.writeInt(out, Float.floatToIntBits(targetPos.x));
        StreamUtil.writeInt(out, Float.floatToIntBits(targetPos.y));
        StreamUtil.writeInt(out, Float.floatToIntBits(targetPos.z));
    }

    /**
     * Each ternary reduces to a range test: x must lie in [-margin, scaledWidth+margin], and y in
     * [-margin2, scaledHeight+30+margin2]. Example with margin 10: x=-5 passes because -5+10>=0,
     * while x=-20 fails because -10<0.
     */
    public static boolean isOnScreen(int x, int y, int margin, int margin2) {
        return ((x - margin < 0) ? x + margin >= 0 : x - margin <= MallScreen.getScaledWidth())
               && ((y - margin2 < 0) ? y + margin2 >= 0
                  : y - margin2 <= MallScreen.getScaledHeight() + 30);
    }

    private static int tmpScreenBuf[] = new int[2];
    /**
     * Applies projection only, with no camera offset. It returns a shared static array that the
     * next call overwrites, and it also overwrites scratchPos.
     */
    public static int[] worldToScreen(Vec3 world) {
        projectToScreen(world, scratchPos);
        tmpScreenBuf[0] = (int) scratchPos.x;
        tmpScreenBuf[1] = (int) scratchPos.y;
        return tmpScreenBuf;
    }

    /**
     * Applies projection plus camera offset, written into the caller's array so the result
     * survives later calls. scratchPos is both input and output of computeCameraOffset. That works
     * because computeCameraOffset reads both coordinates into locals before writing.
     */
    public static int[] worldToScreenInto(Vec3 world, int out[]) {
        projectToScreen(world, scratchPos);
        computeCameraOffset(scratchPos, scratchPos);
        out[0] = (int) scratchPos.x;
        out[1] = (int) scratchPos.y;
        return out;
    }

    private static int screenPosBuf[] = new int[2];

    /**
     * Uses the same formula as computeCameraOffset, on integer coordinates. The returned array is
     * shared, so a second call overwrites the first result.
     */
    public static int[] toCameraRelative(int screenCoords[]) {
        screenPosBuf[0] = screenCoords[0] + 120 - (int) cameraPos.x;
        screenPosBuf[1] = screenCoords[1] + 120 - (int) cameraPos.y;
        screenPosBuf[1] = 240 - screenPosBuf[1];
        int zoom = MallScreen.zoomPercent;
        return screenPosBuf;
    }

    /**
     * Shifts x so that camera.x lands at 120. y is flipped to 120 - wy + camY, so larger world y
     * draws higher on screen. Example: camera (0,-200) and world (10,-150) give x = 130 and y =
     * 240 - 170 = 70. Each coordinate is truncated toward zero separately.
     */
    private static void computeCameraOffset(Vec3 worldPos, Vec3 out) {
        int x = (int) worldPos.x + 120 - (int) cameraPos.x;
        int y = (int) worldPos.y + 120 - (int) cameraPos.y;
        y = 240 - y;
        int zoom = MallScreen.zoomPercent;
        out.x = x;
        out.y = y;
    }

    /**
     * Writes into tmpScreenBuf2, separate from worldToScreen's buffer, so render can keep this
     * result while calling worldToScreenInto. Later calls overwrite it.
     */
    public static int[] cameraOffsetOf(Vec3 worldPos) {
        computeCameraOffset(worldPos, scratchPos);
        tmpScreenBuf2[0] = (int) scratchPos.x;
        tmpScreenBuf2[1] = (int) scratchPos.y;
        return tmpScreenBuf2;
    }

    private static int tmpScreenBuf2[] = new int[2];

    private int screenBuf[] = new int[2];
    private Vec3 deltaBuf = new Vec3();
    public static Vec3 scratchPos = new Vec3();
    public static float scrollOffsetX = 0.0F;
    public static float scrollOffsetY = 0.0F;

    /**
     * Integer.MAX_VALUE becomes about 2.1e9 as a float, so prevCameraPos matches no camera
     * position the clamps allow. z is left as it was.
     */
    public static void invalidatePrevCamera() {
        prevCameraPos.x = Integer.MAX_VALUE;
        prevCameraPos.y = Integer.MAX_VALUE;
    }
    /**
     * Read by clampToBounds. panning loosens the camera limits and cancels any fling. recentering
     * springs the camera back inside, and both flags are cleared once all four edges are within
     * limits.
     */
    public static boolean panning = false;
    public static boolean recentering = false;
    public static boolean needsRedraw = false;
    /**
     * Per-call fling speed. clampToBounds scales it by 100/zoomPercent, multiplies it by 0.6 each
     * call, and zeroes it once its magnitude drops below 3.
     */
    public static float flingVelX = 10F;
    public static float flingVelY = 10F;
    public static boolean flinging  = false;
    /**
     * Per-call recentering step. clampCameraSpring sets it from the overshoot, and clampToBounds
     * decays it with a floor of 3.
     */
    public static float springX = 10F;
    public static float springY = 10F;
    public static float defaultZoom = 16F;
    /**
     * Enters initLayout's offset math ((120-38) = 82 splits into 2 tiles and 18 units) and lowers
     * the cursor's y limit in clampToBounds.
     */
    public static int edgeMargin   = 38;
    public static int mapPixelWidth = 1024;
    public static int mapPixelHeight   = 1200;
    /**
     * Computed once at class init from the defaults: x -512..512, y -600..600. State 5 rewrites
     * mapPixelWidth and mapPixelHeight every frame, but nothing here recomputes these four.
     */
    public static int mapMinX = -mapPixelWidth / 2;
    public static int mapMaxX = mapMinX + mapPixelWidth;
    public static int mapMaxY   = mapPixelHeight / 2;
    public static int mapMinY = mapMaxY - mapPixelHeight;

    /**
     * For each edge past its limit, sets the spring speed to overshoot/6; the inner assignment is
     * overwritten by the division. An edge inside its limit leaves the speed unchanged, and when
     * both x edges overshoot, the right-edge value wins. Example with boundLeft 0: the left limit
     * is 88, so camera x 70 gives springX = 18/6 = 3.
     */
    public static void clampCameraSpring() {
        int left = boundLeft - 32 + 120;
        int left2 = viewLeft;
        int top = boundTop + 80 - 120;
        int top2 = viewTop;
        int margin = edgeMargin;
        if (cameraPos.x < left)
            springX = (springX = left - cameraPos.x) / 6F;
        if (cameraPos.y > top)
            springY = (springY = cameraPos.y - top) / 6F;
        if (cameraPos.x + MallScreen.getScaledWidth() > left2 + 152)
            springX = (springX = (cameraPos.x + MallScreen.getScaledWidth()) - (left2 + 152)) / 6F;
        if (cameraPos.y - MallScreen.getScaledHeight() < top2 - 150)
            springY = (springY = (top2 - 150) - (cameraPos.y - MallScreen.getScaledHeight())) / 6F;
    }

    /**
     * Treats camera x as the left edge and x+scaledWidth as the right, y as the top and
     * y-scaledHeight as the bottom. Limits are left ≥ boundLeft+88, top ≤ boundTop-40, right ≤
     * viewLeft+152 and bottom ≥ viewTop-150. Right and bottom apply last, so they win when the
     * view is wider than the range. Example: boundLeft 0, viewLeft 100 and width 240 make x ≤ 12,
     * overriding x ≥ 88.
     */
    public static void clampCamera() {
        int left = boundLeft - 32 + 120;
        int left2 = viewLeft;
        int top = boundTop + 80 - 120;
        int top2 = viewTop;
        int margin = edgeMargin;
        cameraPos.x = AppData.max((int) cameraPos.x, left);
        cameraPos.y = AppData.min((int) cameraPos.y, top);
        cameraPos.x = AppData.min((int) cameraPos.x + MallScreen.getScaledWidth(),
                                                    left2 + 152);
        cameraPos.x -= MallScreen.getScaledWidth();
        cameraPos.y = AppData.max((int) cameraPos.y - MallScreen.getScaledHeight(),
                                                    top2 - 150);
        cameraPos.y += MallScreen.getScaledHeight();
        needsRedraw = true;
    }

    /**
     * Counts consecutive state-5 frames with nonzero cursor speed; a frame without movement resets
     * it to 0.
     */
    private int stillFrames;
    /**
     * Order matters here. Vectors must exist before use, the scale fields read the static bounds
     * sizes, and initLayout fills the bound fields every clamp reads. The controller then starts
     * in state 5.
     */
    private MapCameraController() {
        cameraPos = new Vec3();
        prevCameraPos = new Vec3();
        velocity = new Vec3();
        direction = new Vec3();
        unusedVec = new Vec3();
        targetPos = new Vec3();
        prevTargetPos = new Vec3();
        game = AppData.getInstance();
        input = InputManager.getInstance();
        mapData = GameState.getInstance();
        // With the defaults, scaleX = 960*10000/1024 = 9375 and scaleY = 960*10000/1200 = 8000.
        // That gives x from -4687.5 to 4687.5, y from -4000 to 4000, stepX 312.5 per column over
        // 30 columns and stepY 400 per row over 20 rows.
        scaleX = ((float) boundsWidth * 10000F) / (float) mapPixelWidth;
        scaleY = ((float) boundsHeight * 10000F) / (float) mapPixelHeight;
        minWorldX = -scaleX / 2.0F;
        maxWorldX = minWorldX + scaleX;
        maxWorldY = scaleY / 2.0F;
        minWorldY = maxWorldY - scaleY;
        stepX = (maxWorldX - minWorldX) / 30F;
        stepY = (maxWorldY - minWorldY) / 20F;
        // Starts camera and cursor at (0, -200) with the default mapMinY of -600.
        cameraPos.set(0.0F, mapMinY + 400, 0.0F);
        targetPos.set(0.0F, mapMinY + 400, 0.0F);
        // Keeps the cursor visible for its first 60 frames.
        highlightTimer = highlightDuration;
        initLayout();
        state = 5;
    }

    /**
     * Insets added to the cursor limits in clampToBounds: index 0 for the top y limit, 1 for the
     * bottom y limit, 2 for the left x limit and 3 for the right x limit.
     */
    private final int edgeInsets[] = { -22, 40, 0, -6 };
    public static int layerOffset = 0;
    public static int fadeFrames = 20;
    public int initialTop;
    public int initialViewTop;

    /**
     * Picks two grid cells and converts each with cellToLayoutPos into boundLeft/boundTop and
     * viewLeft/viewTop, also keeping initial copies. The first cell is column 15 - seasonCount/2
     * at row 5+level; the second is seasonCount columns further at row 5-rank. Example:
     * seasonCount 4, level 1 and rank 2 give cells (13,6) and (17,3). The bounds only follow those
     * GameState values when this runs.
     */
    public final void initLayout() {
        int tileIdx1    = 15 - GameState.seasonCount / 2;
        int tileIdx2     = tileIdx1 + GameState.seasonCount;
        int tileRow1   = 5 + GameState.level;
        int tileRow2  = 5 - GameState.rank;
        originPos = GameMap.getInstance().cellToLayoutPos(
                tileIdx1, tileRow1, originPos);
        boundLeft          = (int) originPos.x;
        boundTop           = (int) originPos.y;
        initialLeft          = (int) originPos.x;
        initialTop           = (int) originPos.y;
        originPos2 = GameMap.getInstance().cellToLayoutPos(tileIdx2,
                tileRow2, originPos2);
        viewLeft = (int) originPos2.x;
        viewTop  = (int) originPos2.y;
        initialViewLeft   = (int) originPos2.x;
        initialViewTop  = (int) originPos2.y;
        // With edgeMargin 38, (120-38) = 82 gives sideMargin 18 and topMargin 2. tileOffset is
        // therefore cell (15,7) shifted by 18 in y.
        int sideMargin       = (120 - edgeMargin) % 32;
        int topMargin        = (120 - edgeMargin) / 32;
        tileOffset = GameMap.getInstance().cellToLayoutPos(15,
                5 + topMargin,
                tileOffset);
        tileOffset.y += sideMargin;
    }
    public static int tileWidth = 32;
    public static int tileHeight = 32;
    public static int boundLeft;
    public static int viewLeft;
    public static int boundTop;
    public static int viewTop;
    public Vec3 originPos = new Vec3();
    public Vec3 originPos2 = new Vec3();
    public Vec3 tileOffset = new Vec3();
    public static int offsetX = 0;
    public static int offsetY = 0;

    /**
     * sceneId indexes UnitManager's units directly with no range check. Setting state 2 makes the
     * next update follow that unit.
     */
    public final void selectTarget(int sceneId) {
        app.battle.Human objs[] = app.battle.UnitManager.getInstance()
                                          .units;
        state = 2;
        scopeTarget = objs[sceneId];
    }
    /**
     * Computed at class init from the default map size: 1024-64 = 960 wide and 1200-240 = 960
     * high, so both ranges run from -480 to 480.
     */
    public static final int boundsWidth = mapPixelWidth - 64;
    public static final int boundsHeight = mapPixelHeight - 240;
    public static final int boundsMinX = -boundsWidth / 2;
    public static final int boundsMaxX = boundsMinX + boundsWidth;
    public static final int boundsMaxY = boundsHeight / 2;
    public static final int boundsMinY = boundsMaxY - boundsHeight;
    public static int tileSize = 16;

    /**
     * Draws only when the top FrameLimiter scene id is 6. With a dialog open, it draws nothing
     * while MallScreen.mode is 0.
     */
    public final void render(Canvas g) {
        if (FrameLimiter.getInstance().top().getSceneId() !=
            6)
            return;
        if (game.mallScreen.hasDialog()) {
            MallScreen screen = game.mallScreen;
            if (MallScreen.mode == 0)
                return;
        }
        // Cursor screen position, held in the shared tmpScreenBuf2.
        int leavr[] = cameraOffsetOf(targetPos);
        // A glide in state 3 with a locked unit draws nothing at all.
        if (state != 3 || scopeTarget == null) {
            // Draws the cursor only while highlightTimer is positive. States 0, 3 and 5 use
            // fontRegular image 2, plus a yellow square centered on the cursor when markerMode is
            // 1 (size 6 spans -3..+3). States 1 and 4 use spriteSheet image 38.
            if (highlightTimer > 0) {
                if (state == 0 || state == 3 || state == 5) {
                    g.drawImage(game.fontRegular.images[2], leavr[0], leavr[1]);
                    if (markerMode == 1) {
                        g.setColor(Canvas.getColor(255, 255, 0));
                        g.fillRect(leavr[0] - markerSize / 2,
                                        leavr[1] - markerSize / 2,
                                        markerSize,
                                        markerSize);
                    }
                } else if (state == 1 || state == 4)
                    g.drawImage(game.spriteSheet.images[38], leavr[0],
                                    leavr[1]);
            }
            if (scopeTarget != null) {
                // The locked-unit marker is spriteSheet image 26, drawn 4 left of and 40 above the
                // unit's screen position. It is skipped in state 5 or while enabled is set.
                int unitPos[] = worldToScreenInto(scopeTarget.position, screenBuf);
                if (!getInstance().enabled && state != 5)
                    g.drawImage(game.spriteSheet.images[26], unitPos[0] - 4,
                                    unitPos[1] - 40);
            }
        }
    }

    /**
     * Runs one branch per call, chosen by state. Each moving branch first copies camera and cursor
     * into their prev fields, which the later comparisons need.
     */
    public final void update() {
        if (state == 0 || state == 1) { }
        else if (state == 2) {
            prevCameraPos.copyFrom(cameraPos);
            prevTargetPos.copyFrom(targetPos);
            // The camera follows the unit's focusPoint, offset by 120 - W/2 in x and H/2 - 90 in
            // y. Example: W 240 and H 320 give offsets 0 and 70. The cursor itself does not move
            // in this branch.
            if (scopeTarget != null) {
                String povString =
                    "scope_obj.screen_pos.x : " + (int) scopeTarget.focusPoint.x;
                povString = "scope_obj.screen_pos.y : " + (int) scopeTarget.focusPoint.y;
                cameraPos.copyFrom(scopeTarget.focusPoint);
                cameraPos.x =
                    cameraPos.x + (120 - MallScreen.getScaledWidth() / 2);
                cameraPos.y =
                    cameraPos.y + (MallScreen.getScaledHeight() / 2 - 90);
                clampToBounds();
                tileCoords = GameMap.getInstance().screenToCell(targetPos.x, targetPos.y,
                        tileCoords);
                InputManager keys = InputManager.getInstance();
                // Holding any direction key keeps the cursor lit while following.
                if (keys.isDown(0x20000) || keys.isDown(0x80000) || keys.isDown(0x10000) || keys.isDown(0x40000))
                    highlightTimer = highlightDuration;
                if (highlightTimer > 0)
                    highlightTimer--;
            }
        } else if (state == 3) {
            prevCameraPos.copyFrom(cameraPos);
            prevTargetPos.copyFrom(targetPos);
            // Adding direction before moving means even the first glide frame steps by
            // velocity+direction.
            velocity.add(direction);
            targetPos.add(velocity);
            int left   = boundLeft;
            int right    = viewLeft;
            int top = boundTop + 80 - 120;
            int bottom    = viewTop;
            int margin = edgeMargin;
            cameraPos.x = targetPos.x + MallScreen.view.width() / 2 -
                    MallScreen.getScaledWidth() / 2;
            cameraPos.y =
                     (targetPos.y - 120F + MallScreen.getScaledHeight() / 2) + 14F;
            // Clamps y like clampCamera's top and bottom limits, with the bottom limit winning.
            cameraPos.y = AppData.min((int) cameraPos.y, top);
            cameraPos.y = AppData.max((int) cameraPos.y - MallScreen.getScaledHeight(),
                                                        bottom - 150);
            cameraPos.y += MallScreen.getScaledHeight();
            float offsetXByZoom;
            // Example: zoom 100 gives -90 when landscape and 0 when portrait. Zoom 150 gives
            // 0.6*150-100 = -10 when landscape and 30 when portrait.
            if (MallScreen.zoomPercent > 100) {
                if (MallScreen.view.width() > MallScreen.view.height())
                    offsetXByZoom = (float) (0.6D * (double) MallScreen.zoomPercent - 100D);
                else
                    offsetXByZoom = (float) (0.6D * (double) MallScreen.zoomPercent - 60D);
            } else if (MallScreen.view.width() > MallScreen.view.height())
                offsetXByZoom = (float) (1.6D * (double) MallScreen.zoomPercent - 250D);
            else
                offsetXByZoom = (float) (1.6D * (double) MallScreen.zoomPercent - 160D);
            cameraPos.x = offsetXByZoom + targetPos.x;
            String debugText = "TestForm.view_.getGameWidth()/2  - TestForm.getGameWidth()/2 : " +
                 (MallScreen.view.width() / 2 - MallScreen.getScaledWidth() / 2);
            // Re-clamps all four edges and requests a redraw.
            clampCamera();
            tileCoords = GameMap.getInstance().screenToCell(targetPos.x, targetPos.y,
                    tileCoords);
            if (targetPos.x != prevTargetPos.x ||
                targetPos.y != prevTargetPos.y)
                highlightTimer = highlightDuration;
            if (highlightTimer > 0)
                highlightTimer--;
            // The glide ends after smoothFrames updates (12 by default). Velocity is left as is,
            // and state 5 zeroes it.
            moveFrames++;
            if (moveFrames >= smoothFrames) {
                moveFrames = 0;
                state = 5;
            }
        } else if (state == 4) {
            prevCameraPos.copyFrom(cameraPos);
            prevTargetPos.copyFrom(targetPos);
            // Derives per-axis speeds from the absolute x and y distances and 12 via MathUtil,
            // then sets each sign toward the goal. scopeTarget must be non-null here; this branch
            // has no check.
            velocity.x = MathUtil.weightedShare(Math.abs(scopeTarget.focusPoint.x - targetPos.x),
                    Math.abs(scopeTarget.focusPoint.y - targetPos.y),
                    12F);
            velocity.y = MathUtil.inverseShare(Math.abs(scopeTarget.focusPoint.x - targetPos.x),
                    Math.abs(scopeTarget.focusPoint.y - targetPos.y),
                    12F);
            if (scopeTarget.focusPoint.x < targetPos.x)
                velocity.x = -velocity.x;
            if (scopeTarget.focusPoint.y < targetPos.y)
                velocity.y = -velocity.y;
            targetPos.add(velocity);
            // A product ≤ 0 means the cursor reached or crossed the goal on that axis, so it snaps
            // there. Example: an offset of -5 before and +3 after gives -15, and it snaps.
            if ((prevTargetPos.x - scopeTarget.focusPoint.x) *
                (targetPos.x - scopeTarget.focusPoint.x) <=
                0.0F) {
                targetPos.x = scopeTarget.focusPoint.x;
            }
            if ((prevTargetPos.y - scopeTarget.focusPoint.y) *
                    (targetPos.y - scopeTarget.focusPoint.y) <=
                0.0F) {
                targetPos.y = scopeTarget.focusPoint.y;
            }
            cameraPos.copyFrom(targetPos);
            clampToBounds();
            tileCoords = GameMap.getInstance().screenToCell(targetPos.x, targetPos.y,
                    tileCoords);
            if (targetPos.x != prevTargetPos.x ||
                targetPos.y != prevTargetPos.y)
                highlightTimer = highlightDuration;
            if (highlightTimer > 0)
                highlightTimer--;
            // Needs both axes exactly on the goal, which the snapping guarantees once each is
            // crossed. scopeTarget was dereferenced above, so arrival leads to state 2.
            boolean arrived =
                targetPos.x == scopeTarget.focusPoint.x
                && targetPos.y == scopeTarget.focusPoint.y;
            if (arrived) {
                state = 0;
                if (scopeTarget != null)
                    state = 2;
            }
        } else if (state == 5) {
            // Overwrites the map size fields with the scaled screen size every free-cursor frame.
            mapPixelWidth = MallScreen.getScaledWidth();
            mapPixelHeight = MallScreen.getScaledHeight();
            InputManager keys = InputManager.getInstance();
            prevCameraPos.copyFrom(cameraPos);
            prevTargetPos.copyFrom(targetPos);
            // Clears any glide values left from state 3.
            direction.set(0.0F, 0.0F, 0.0F);
            velocity.set(0.0F, 0.0F, 0.0F);
            // speed grows the longer the cursor keeps moving
            int diagSpeed;
            int speed;
            // Speed tiers: frames 0..3 move 3 per axis, frames 4..20 move 6 (5 on diagonals) and
            // later frames move 12 (9 on diagonals). The diagonal cuts keep diagonal travel near
            // the straight speed: about 7.1 and 12.7 units per frame.
            if (stillFrames <= 3) {
                diagSpeed = 3;
                speed = 3;
            } else if (stillFrames <= 20) {
                diagSpeed = 5;
                speed = 6;
            } else {
                diagSpeed = 9;
                speed = 12;
            }
            boolean up = keys.isDown(0x20000);
            boolean down = keys.isDown(0x80000);
            boolean left = keys.isDown(0x10000);
            boolean right = keys.isDown(0x40000);
            boolean edgeScroll = false;
            // Edge scrolling needs no direction key held, MallScreen.mode 1..5, view flag 0x11, no
            // open menu and a build being dragged.
            if (!up && !down && !left && !right &&
                (MallScreen.mode == 1 ||
                 MallScreen.mode == 2 ||
                 MallScreen.mode == 3 ||
                 MallScreen.mode == 4 ||
                 MallScreen.mode == 5) &&
                 MallScreen.view.checkFlag(0x11) &&
                 !MallScreen.menuOpen &&
                 MallScreen.draggingBuild) {
                // a dragged item near the screen edge scrolls the view
                int draggedViewPosX = MallScreen.view.posX;
                int draggedViewPosY = MallScreen.view.posY;
                int gameWidth  = MallScreen.gameWidth;
                // Thresholds: up when posY < 46, right when posX > gameWidth-24, and down when
                // posY > gameHeight-24, since the -22 and +22 cancel. Left is when posX < 24.
                // Example: gameWidth 240 scrolls right once posX passes 216.
                int gameHeight = MallScreen.gameHeight - 22;
                if (draggedViewPosY < 46)
                    up = true;
                gameWidth += 0;
                if (draggedViewPosX > gameWidth  - 24)
                    right = true;
                if (draggedViewPosY > gameHeight + 22 - 24)
                    down = true;
                if (draggedViewPosX < 24)
                    left = true;
                edgeScroll  = up || right || down || left;
            }
            int xSpeed;
            int ySpeed;
            // The chain sets priority. Diagonals come first, then up over down and right over
            // left, so holding up and down together moves up.
            if (right && up) {
                xSpeed = diagSpeed;
                ySpeed = diagSpeed;
            } else if (right && down) {
                xSpeed = diagSpeed;
                ySpeed = -diagSpeed;
            } else if (left && up) {
                xSpeed = -diagSpeed;
                ySpeed = diagSpeed;
            } else if (left && down) {
                xSpeed = -diagSpeed;
                ySpeed = -diagSpeed;
            } else if (up) {
                xSpeed = 0;
                ySpeed = speed;
            } else if (down) {
                xSpeed = 0;
                ySpeed = -speed;
            } else if (right) {
                xSpeed = speed;
                ySpeed = 0;
            } else if (left) {
                xSpeed = -speed;
                ySpeed = 0;
            } else {
                xSpeed = 0;
                ySpeed = 0;
            }
            velocity.set(xSpeed, ySpeed, 0.0F);
            targetPos.add(velocity);
            if (up || down || left || right) {
                // Edge scrolling moves the camera by the same step directly. Key movement instead
                // recenters the camera on the cursor and applies clampCamera's limits, without
                // setting needsRedraw.
                if (edgeScroll) {
                    cameraPos.x += xSpeed;
                    cameraPos.y += ySpeed;
                } else {
                    clampToBounds();
                    int startedX = boundLeft - 32 + 120;
                    int endedX    = viewLeft;
                    int startedY = boundTop + 80 - 120;
                    int endedY    = viewTop;
                    int margin = edgeMargin;
                    cameraPos.x = targetPos.x + MallScreen.view.width() / 2 - MallScreen.getScaledWidth() / 2;
                    cameraPos.y = (targetPos.y - 120F + MallScreen.getScaledHeight() / 2) + 14F;
                    cameraPos.x = AppData.max((int) cameraPos.x, startedX);
                    cameraPos.y = AppData.min((int) cameraPos.y, startedY);
                    cameraPos.x = AppData.min((int) cameraPos.x + MallScreen.getScaledWidth(),
                                                                endedX + 152);
                    cameraPos.x -= MallScreen.getScaledWidth();
                    cameraPos.y = AppData.max(
                            (int) cameraPos.y - MallScreen.getScaledHeight(),
                            endedY - 150);
                    cameraPos.y += MallScreen.getScaledHeight();
                }
            }
            // Feeds the speed tiers above.
            if (xSpeed != 0 || ySpeed != 0)
                stillFrames++;
            else
                stillFrames = 0;
            // Clamps once more on every free-cursor frame, moving or not, which also keeps the
            // cursor inside its limits.
            clampToBounds();
            tileCoords = GameMap.getInstance().screenToCell(targetPos.x, targetPos.y,
                    tileCoords);
            if (targetPos.x != prevTargetPos.x ||
                targetPos.y != prevTargetPos.y)
                highlightTimer = highlightDuration;
            if (highlightTimer > 0)
                highlightTimer--;
        }
    }
    public static int initialLeft;
    public static int initialViewLeft;

    /**
     * Does nothing while a dialog is open. States 0, 1, 3 and 4 ignore input.
     */
    public final void handleInput() {
        if (game.mallScreen.hasDialog())
            return;
        if (state != 0 && state != 1)
            if (state == 2) {
                // A direction key drops the lock and returns to the free cursor. The confirm check
                // below then sees no target, so that frame opens no dialog.
                if (input.isDown(0x20000) || input.isDown(0x80000) || input.isDown(0x10000) || input.isDown(0x40000)) {
                    state = 5;
                    scopeTarget = null;
                }
                // Confirm (bit 1<<20) on a locked unit opens a dialog chosen by
                // characterData.state. 1 opens 53, 0 opens 54, and 2 opens 69 with targetStaff
                // taken from game.staffs[skinIndex]. Any other value opens nothing.
                if (input.isTriggered(1 << 20) && scopeTarget != null) {
                    int inter = scopeTarget.characterData.state;
                    if (inter == 1) {
                        app.archive.Dialog dialog = new app.archive.Dialog(53, scopeTarget.characterData.id);
                        game.mallScreen.addDialog(dialog);
                        app.archive.Dialog.targetHumanId = scopeTarget.humanId;
                    } else if (inter == 0) {
                        app.archive.Dialog dialog = new app.archive.Dialog(54, scopeTarget.characterData.id);
                        game.mallScreen.addDialog(dialog);
                        app.archive.Dialog.targetHumanId = scopeTarget.humanId;
                    } else if (inter == 2) {
                        app.archive.Dialog.targetStaff = game.staffs[scopeTarget.skinIndex];
                        app.archive.Dialog dialog = new app.archive.Dialog(69);
                        app.archive.Dialog.targetHumanId = scopeTarget.humanId;
                        game.mallScreen.addDialog(dialog);
                    }
                } else if (scopeTarget != null && scopeTarget.state == 0)
                    scopeTarget = null;
            } else
            if (state == 5) {
                // Free cursor: confirm and hover both depend on whether the cursor is lit.
                boolean confirm = input.isTriggered(1 << 20);
                boolean showHighlight = highlightTimer > 0;
                // A hovered target is kept only while the cursor is lit, a target exists and no
                // direction key was released this frame. Otherwise it is cleared.
                if (!(showHighlight == true && scopeTarget != null
                      && !input.isReleased(0x20000) &&
                      !input.isReleased(0x80000) &&
                      !input.isReleased(0x10000) &&
                      !input.isReleased(0x40000)))
                    scopeTarget = null;
                app.battle.UnitManager manager = app.battle.UnitManager.getInstance();
                boolean hit = false;
                int index = 0;
                // Scans the first 300 units, skipping state 0, and the first overlap wins, so
                // lower indexes take priority. With markerSize 6, the box starts at cursor x-3
                // with y+3 as its edge, 6 by 6. It is tested against the unit's focusPoint shifted
                // by (-7, +23). units must hold at least 300 entries.
                for (; index < 300; index++) {
                    if (manager.units[index].state == 0)
                        continue;
                    app.battle.Human unit = manager.units[index];
                    hit = MathUtil.overlaps(targetPos.x - markerSize / 2, targetPos.y + markerSize / 2,
                            markerSize, markerSize,
                            unit.focusPoint.x - 7F, unit.focusPoint.y + 23F);
                    if (hit) {
                        break;
                    }
                }
                // Hovering sparks and selects the unit only while lit, but confirm works either
                // way. Here state 0 opens dialog 55, not 54.
                if (hit) {
                    app.battle.Human hitUnit = manager.units[index];
                    if (showHighlight) {
                        hitUnit.hasSpark = true;
                        scopeTarget = hitUnit;
                    }
                    if (confirm) {
                        if (hitUnit.characterData.state == 1) {
                            app.archive.Dialog dialog = new app.archive.Dialog(53, hitUnit.characterData.id);
                            app.archive.Dialog.targetHumanId = hitUnit.humanId;
                            game.mallScreen.addDialog(dialog);
                        } else if (hitUnit.characterData.state == 0) {
                            app.archive.Dialog dialog = new app.archive.Dialog(55, hitUnit.characterData.id);
                            app.archive.Dialog.targetHumanId = hitUnit.humanId;
                            game.mallScreen.addDialog(dialog);
                        } else if (hitUnit.characterData.state == 2) {
                            app.archive.Dialog.targetStaff = game.staffs[hitUnit.skinIndex];
                            app.archive.Dialog dialog = new app.archive.Dialog(69);
                            app.archive.Dialog.targetHumanId = hitUnit.humanId;
                            game.mallScreen.addDialog(dialog);
                        }
                    }
                } else if (!hit && scopeTarget != null && confirm) {
                    app.battle.Human target = scopeTarget;
                    if (target.characterData.state == 1) {
                        app.archive.Dialog dialog = new app.archive.Dialog(53, target.characterData.id);
                        app.archive.Dialog.targetHumanId = target.humanId;
                        game.mallScreen.addDialog(dialog);
                    } else if (target.characterData.state == 0) {
                        app.archive.Dialog dialog = new app.archive.Dialog(55, target.characterData.id);
                        app.archive.Dialog.targetHumanId = target.humanId;
                        game.mallScreen.addDialog(dialog);
                    } else if (target.characterData.state == 2) {
                        app.archive.Dialog.targetStaff = game.staffs[target.skinIndex];
                        app.archive.Dialog dialog = new app.archive.Dialog(69);
                        app.archive.Dialog.targetHumanId = target.humanId;
                        game.mallScreen.addDialog(dialog);
                    }
                } else if (scopeTarget == null) {
                    int mouseGridX = tileCoords[0];
                    int mouseGridY = tileCoords[1];
                    if (mouseGridX >= 0 && mouseGridX < 30 &&
                            mouseGridY >= 0 && mouseGridY < 20) {
                        BattleGridCell cell =
                                GameMap.getInstance().cells[mouseGridY][mouseGridX];
                        if (cell.hasTarget && cell.target != null) {
                            // A cell with a target redirects to the cell named by the first
                            // entries of targetX and targetY.
                            BattleGridCell targetCell =
                                    GameMap.getInstance().cells[cell.targetY[0]][cell.targetX[0]];
                            Customer customer = targetCell.target;
                            if (targetCell.holder != null) {
                                if (showHighlight) {
                                    targetCell.flashing = true;
                                }
                                if (confirm) {
                                    // Cost comes from the customer's curve at the holder's level.
                                    // If progress covers it, the cost is paid and the purchase
                                    // added, then it returns with no dialog. Example: progress 50
                                    // and cost 30 leave 20.
                                    int cost = customer.curveValue(
                                            targetCell.holder.level);
                                    if (targetCell.holder.progress >= cost) {
                                        targetCell.holder.progress -= cost;
                                        targetCell.holder.addPurchase(customer);
                                        return;
                                    }
                                    // Otherwise it collects when the holder can upgrade, again
                                    // without dialogs.
                                    if (targetCell.holder.canUpgrade()) {
                                        targetCell.holder.collect();
                                        return;
                                    }
                                    // the hint is shown only once
                                    int newBitmask = BitFlags.isSet(game.gameData.ints[7], 4096) ? 0 : 4096;
                                    if (newBitmask != 0) {
                                        app.archive.Dialog dialog = app.archive.Dialog.createMessage(-1, "请通过下拉右侧滚动条来查看租铺的详细信息。", "");
                                        game.mallScreen.addDialog(dialog);
                                        game.gameData.ints[7]    |= newBitmask;
                                    }
                                    // Any confirm that reaches here opens dialog 30 focused on the
                                    // target cell.
                                    app.archive.Dialog tenantDialog = new app.archive.Dialog(30);
                                    game.mallScreen.addDialog(tenantDialog);
                                    app.archive.Dialog.focusCell(targetCell);
                                }
                            }
                        }
                    }
                }
            }
    }

    public static int baseSpeed = 50;
    public static int slowSpeed = 30;
    /**
     * Number of updates the cursor stays lit after moving.
     */
    public static int highlightDuration = 60;
    /**
     * Side length of the hover hit box and of the yellow square render draws.
     */
    public static int markerSize = 6;
    public static int markerMode = 0;

    /**
     * Starts a glide to vec3 from the current cursor, ignoring z. MathUtil turns each axis delta
     * and smoothFrames into a starting velocity and a per-frame change. State 3 then applies these
     * for smoothFrames updates with the camera following.
     */
    public final void moveTo(Vec3 vec3) {
        state = 3;
        moveFrames = 0;
        Vec3 vec4    = deltaBuf;
        vec4.set(vec3.x - targetPos.x, vec3.y - targetPos.y,
                 0.0F);
        velocity.set(0.0F, 0.0F, 0.0F);
        direction.set(0.0F, 0.0F, 0.0F);
        velocity.x = MathUtil.stepSize(vec4.x, smoothFrames);
        direction.x = MathUtil.decelStep(vec4.x, smoothFrames);
        velocity.y = MathUtil.stepSize(vec4.y, smoothFrames);
        direction.y = MathUtil.decelStep(vec4.y, smoothFrames);
    }

    /**
     * Uses two regimes. When GameMap.level is 0, it clamps against the fixed map extents.
     * Otherwise it clamps against the layout bounds from initLayout, with spring, pan, mode and
     * fling handling.
     */
    public final void clampToBounds() {
        if (GameMap.level == 0) {
            String debugText = "MAP_SCREEN_LEFT  : " + mapMinX;
            debugText = "MAP_SCREEN_RIGHT : " + mapMaxX;
            // Default extents keep the camera x within -392..392 and y within -480..480.
            if (cameraPos.x < mapMinX + 120)
                cameraPos.x = mapMinX + 120;
            if (cameraPos.x > mapMaxX - 120)
                cameraPos.x = mapMaxX - 120;
            if (cameraPos.y < mapMinY + 120)
                cameraPos.y = mapMinY + 120;
            if (cameraPos.y > mapMaxY - 120)
                cameraPos.y = mapMaxY - 120;
            // With the insets, the cursor stays within x -512..506 and y -560..578.
            if (targetPos.x < mapMinX + edgeInsets[2])
                targetPos.x = mapMinX + edgeInsets[2];
            if (targetPos.x > mapMaxX + edgeInsets[3])
                targetPos.x = mapMaxX + edgeInsets[3];
            if (targetPos.y < mapMinY + edgeInsets[1])
                targetPos.y = mapMinY + edgeInsets[1];
            if (targetPos.y > mapMaxY + edgeInsets[0])
                targetPos.y = mapMaxY + edgeInsets[0];
        } else {
            // Same limits as clampCamera: left ≥ boundLeft+88, top ≤ boundTop-40, right edge ≤
            // viewLeft+152 and bottom edge ≥ viewTop-150.
            int min_x    = boundLeft - 32 + 120;
            int max_x    = viewLeft;
            int min_y    = boundTop + 80 - 120;
            int max_y    = viewTop;
            int margin   = edgeMargin;
            // safe_x equals boundLeft-32 and safe_y equals boundTop-160.
            int safe_x   = boundLeft - 32 + 120 - 120;
            int safe_y   = boundTop + 80 - 120 - 120;
            // Each call, recentering nudges each overshooting edge back by the spring step.
            if (recentering) {
                if (cameraPos.x < min_x + 0)
                    cameraPos.x += springX;
                if (cameraPos.y > min_y + 0)
                    cameraPos.y -= springY;
                if (cameraPos.x + MallScreen.getScaledWidth() > max_x + 152 + 0)
                    cameraPos.x -= springX;
                if (cameraPos.y - MallScreen.getScaledHeight() < max_y - 150 + 0)
                    cameraPos.y += springY;
                // Example: springX 18 decays to 14.76, then 12.1, and so on, never below 3.
                springX = (float) (springX * 0.82D);
                springY = (float) (springY * 0.82D);
                if (springX < 3F)
                    springX = 3F;
                if (springY < 3F)
                    springY = 3F;
                if (cameraPos.x >= min_x + 0 && cameraPos.y <= min_y + 0
                    && cameraPos.x + MallScreen.getScaledWidth() <= max_x + 152 + 0
                    && cameraPos.y - MallScreen.getScaledHeight() >= max_y - 150 + 0) {
                    recentering = false;
                    panning = false;
                }
            }
            // Panning uses looser limits: left ≥ boundLeft-82, top ≤ boundTop+110, right edge ≤
            // viewLeft+352 and bottom edge ≥ viewTop-300.
            if (panning) {
                cameraPos.x = AppData.max((int) cameraPos.x, safe_x + 0 - 50);
                cameraPos.y = AppData.min((int) cameraPos.y, safe_y + 220 + 0 + 50);
                cameraPos.x = AppData.min((int) cameraPos.x + MallScreen.getScaledWidth(), max_x + 152 + 150 + 0 + 50);
                cameraPos.x -= MallScreen.getScaledWidth();
                cameraPos.y = AppData.max((int) cameraPos.y - MallScreen.getScaledHeight(), max_y - 150 - 150 + 0);
                cameraPos.y += MallScreen.getScaledHeight();
            } else {
                cameraPos.x = AppData.max((int) cameraPos.x, min_x + 0);
                cameraPos.y = AppData.min((int) cameraPos.y, min_y + 0);
                cameraPos.x = AppData.min((int) cameraPos.x + MallScreen.getScaledWidth(), max_x + 152 + 0);
                cameraPos.x -= MallScreen.getScaledWidth();
                cameraPos.y = AppData.max((int) cameraPos.y - MallScreen.getScaledHeight(), max_y - 150 + 0);
                cameraPos.y += MallScreen.getScaledHeight();
                needsRedraw = true;
            }
            // Modes 1, 2 and 4 enforce the strict limits even while panning.
            if (MallScreen.mode == 1 ||
                MallScreen.mode == 2 ||
                MallScreen.mode == 4) {
                cameraPos.x = AppData.max((int) cameraPos.x, min_x + 0);
                cameraPos.y = AppData.min((int) cameraPos.y, min_y + 0);
                cameraPos.x = AppData.min((int) cameraPos.x + MallScreen.getScaledWidth(), max_x + 152 + 0);
                cameraPos.x -= MallScreen.getScaledWidth();
                cameraPos.y = AppData.max((int) cameraPos.y - MallScreen.getScaledHeight(), max_y - 150 + 0);
                cameraPos.y += MallScreen.getScaledHeight();
                needsRedraw = true;
            }
            // Mode 0 enforces the strict limits for as many calls as keepInsideFrames holds,
            // counting it down to 0.
            if (MallScreen.mode == 0 && MallScreen.keepInsideFrames > 0) {
                cameraPos.x = AppData.max((int) cameraPos.x, min_x    + 0);
                cameraPos.y = AppData.min((int) cameraPos.y, min_y    + 0);
                cameraPos.x = AppData.min((int) cameraPos.x + MallScreen.getScaledWidth(), max_x + 152 + 0);
                cameraPos.x -= MallScreen.getScaledWidth();
                cameraPos.y = AppData.max((int) cameraPos.y - MallScreen.getScaledHeight(),
                                                            max_y   - 150 + 0);
                cameraPos.y += MallScreen.getScaledHeight();
                needsRedraw = true;
                if (MallScreen.keepInsideFrames > 0)
                    MallScreen.keepInsideFrames--;
                if (MallScreen.keepInsideFrames <= 0)
                    MallScreen.keepInsideFrames = 0;
            }
            if (panning)
                flinging = false;
            else if (flinging && !recentering) {
                // Integer truncation then /3 zeroes any component whose magnitude is below 3.
                // Example: flingVelX 10 at zoom 200 moves 5, then decays to 6, then 3.6, then
                // 2.16, which is zeroed.
                if (flingVelX >= 0.0F && (int) flingVelX / 3 == 0)
                    flingVelX = 0.0F;
                if (flingVelX <= 0.0F && (int) flingVelX / 3 == 0)
                    flingVelX = 0.0F;
                if (flingVelY <= 0.0F && (int) flingVelY / 3 == 0)
                    flingVelY = 0.0F;
                if (flingVelY >= 0.0F && (int) flingVelY / 3 == 0)
                    flingVelY = 0.0F;
                // The fling applies after the clamps, so it can carry the camera past the limits
                // until the next call. zoomPercent must be nonzero.
                cameraPos.x -= flingVelX * 100F / MallScreen.zoomPercent;
                cameraPos.y += flingVelY * 100F / MallScreen.zoomPercent;
                flingVelX = (float) (flingVelX * 0.6D);
                flingVelY = (float) (flingVelY * 0.6D);
            }
            // Cursor limits with the defaults: x boundLeft-32..viewLeft+26 and y
            // viewTop+2..boundTop+58.
            min_x    = boundLeft - 32;
            max_x    = viewLeft + 32;
            min_y    = boundTop + 80;
            max_y    = viewTop - edgeMargin;
            if (targetPos.x < min_x + edgeInsets[2])
                targetPos.x = min_x + edgeInsets[2];
            if (targetPos.x > max_x + edgeInsets[3])
                targetPos.x = max_x + edgeInsets[3];
            if (targetPos.y < max_y + edgeInsets[1])
                targetPos.y = max_y + edgeInsets[1];
            if (targetPos.y > min_y + edgeInsets[0])
                targetPos.y = min_y + edgeInsets[0];
        }
    }

    public final void markDirty() {
        needsUpdate = true;
    }
}
