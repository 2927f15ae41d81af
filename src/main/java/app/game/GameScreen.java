/*
 * Sets up the game screen with two components, a ticker and a stage, lays them out for the display
 * and draws the active effects over them. init must run once before layout or draw, because both
 * use the static ticker and stage it creates after loading their data from one resource. layout
 * sizes the ticker from the scale percent and picks a keypad mode for the stage from the free
 * height. draw renders each effect by its type, then advances and expires the effects through
 * Effect.update.
 */
package app.game;

import android.graphics.Matrix;

import app.AppData;
import app.archive.Dialog;
import app.archive.FrameLimiter;
import app.archive.MallScreen;
import app.battle.Human;
import app.battle.MapCameraController;
import ralrarex.android.component.Screen;
import ralrarex.android.io.ResourceLoader;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.util.DataReader;

public final class GameScreen extends Screen {
    protected static GameScreen instance;
    /**
     * True when the display at init matched the app's default orientation: taller than wide for a
     * portrait default, or wider than tall for a landscape one.
     */
    protected boolean mirrored;
    public static Ticker ticker;
    public static Stage stage;

    private GameScreen() {
    }

    public static void init() {
        if (instance != null) {
            return;
        }

        instance = new GameScreen();

        IApplication app = IApplication.getInstance();
        if (!app.isLandscapeDefault()) {
            instance.mirrored = app.getDisplayHeight() > app.getDisplayWidth();
        } else {
            instance.mirrored = app.getDisplayHeight() < app.getDisplayWidth();
        }

        GameView.getInstance().setScreen(instance);

        DataReader reader = null;
        try {
            // Ticker and then Stage read from the same stream, so their order must match the file.
            // A load failure is swallowed, and the components are still created afterwards.
            reader = new DataReader(ResourceLoader.open("system.dat"));
            Ticker.load(reader);
            Stage.load(reader);
        } catch (Exception err) {
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        instance.components.add(ticker = Ticker.create());
        instance.components.add(stage = Stage.create());
    }

    @Override
    public final void layout() {
        AppData appData = AppData.getInstance();
        GameView overlay = GameView.getInstance();
        EffectManager els = EffectManager.getInstance();
        FrameLimiter sceneManager = FrameLimiter.getInstance();
        Scene scene = sceneManager.get(0);

        if (!overlay.isBarMeasured()) {
            overlay.getBarHeight();
        }

        if (!overlay.isPanelReady()) {
            overlay.preparePanel();
        }

        IApplication app = IApplication.getInstance();
        int screenHeight = app.getDisplayHeight();
        int screenWidth = app.getDisplayWidth();
        int overlayWidth = GameView.getScreenWidth();
        int overlayHeight = overlay.getScreenHeight();
        int layoutWidth;

        // The device orientation decides which display edge limits the room below the ticker
        if (!mirrored && (!app.isLandscapeDefault() ? screenHeight > screenWidth : screenHeight < screenWidth) || mirrored && (!app.isLandscapeDefault() ? screenHeight < screenWidth : screenHeight > screenWidth)) {
            // Taken when that orientation test now gives a different answer than it did at init. A
            // square display fails both tests and takes the else branch, which measures against
            // the overlay height and display width instead.
            layoutWidth = overlayWidth;
        } else {
            layoutWidth = overlayHeight;
            screenHeight = screenWidth;
        }

        int viewScale = app.getScalePercent();
        // At a scale of 100 the ticket scale is 240 and the stage scale is 240*100/320 = 75, so
        // the stage gets three quarters of the view scale in integer steps.
        int ticketScale = viewScale * 240 / 100;
        ticker.setScale(viewScale);
        stage.setScale(ticketScale * 100 / 320);

        // These sizes from before this pass are compared at the end to drop effects whose target
        // was resized.
        int tickerWidth = ticker.getWidth();
        int tickerHeight = ticker.getHeight();
        int stageWidth = stage.getWidth();
        int stageHeight = stage.getHeight();

        int stageBaseHeight = ticker.getScale();
        int seatBaseHeight = stage.getScale();
        ticker.setSize(stageBaseHeight * 240 / 100, stageBaseHeight * 240 / 100);
        stage.setSize(ticker.getWidth(), layoutWidth);
        // The thresholds scale with the stage; at a stage scale of 75 they are 120, 67 and 30.
        int minimumSpectatorHeight = seatBaseHeight * 160 / 100;
        int defaultSpectatorHeight = seatBaseHeight * 90 / 100;
        int stageClipHeight = seatBaseHeight * 40 / 100;
        int availableHeight = screenHeight - ticker.getHeight();
        stage.getMode();
        // Mode 2 is chosen when the free height is under the clip threshold and mode 1 when it is
        // under the minimum. Otherwise the mode is the saved preference in ints[15], or 0 without
        // save data. For example, a screen of 400 minus a ticker of 240 leaves 160, which is at
        // least 120, so the saved value applies.
        int layoutMode = availableHeight < stageClipHeight ? 2 : (availableHeight < minimumSpectatorHeight ? 1 : (appData.saveData == null ? 0 : (appData.saveData.ints == null ? 0 : appData.saveData.ints[15])));
        if (layoutMode != stage.getMode()) {
            stage.setMode(layoutMode);
        }

        // stageY is the keypad height. It is the minimum in mode 0, and 0 in mode 2. In mode 1 it
        // is the free height less the bar, capped at the default, so 100 less 20 gives 80, which
        // becomes 67.
        int stageY = minimumSpectatorHeight;
        if (layoutMode != 0) {
            if (layoutMode == 1) {
                availableHeight -= overlay.getBarHeight();
                stageY = (availableHeight < defaultSpectatorHeight) ? availableHeight : defaultSpectatorHeight;
            } else {
                stageY = 0;
            }
        }

        stage.setKeypadHeight(stageY);
        // The bar is shown in mode 2, whenever keypad, ticker and bar together exceed the screen,
        // and always while the scene manager is paused. It is only set when the value changes.
        boolean overlayVisible = layoutMode == 2 || stageY + ticker.getHeight() + overlay.getBarHeight() > screenHeight;
        if (sceneManager.isPaused()) {
            overlayVisible = true;
        }

        if (overlayVisible != overlay.isBarVisible()) {
            overlay.setBarVisible(overlayVisible);
        }

        // The dimensions are read again so that placement uses the overlay's own size rather than
        // the orientation-swapped values used to pick the mode.
        layoutWidth = GameView.getScreenWidth();
        screenHeight = overlay.getScreenHeight();
        if (layoutMode == 2) {
            ticker.setSize(layoutWidth, screenHeight);
            ticker.setPosition(0, 0);
        } else {
            // Outside mode 2 the ticker fills the height above the keypad, capped at 310% of its
            // scale except in scene 6, and is centred just above the keypad. For example, screen
            // 600, keypad 120 and scale 100 give a height of 310 and a y of 170.
            int maxTickerY = stageBaseHeight * 310 / 100;
            ticker.setHeight(screenHeight - stageY);
            if (scene.getSceneId() != 6 && ticker.getHeight() > maxTickerY) {
                ticker.setHeight(maxTickerY);
            }
            ticker.setPosition((layoutWidth - ticker.getWidth()) / 2, screenHeight - (stageY + ticker.getHeight()));
        }

        stage.setSize(layoutWidth, screenHeight);
        stage.setPosition((layoutWidth - stage.getWidth()) / 2, 0);
        // When keypad plus ticker are taller than the screen, y would be negative, so the ticker
        // is pinned to the top.
        if (ticker.getY() < 0) {
            ticker.setPosition(ticker.getX(), 0);
        }

        // Effects are drawn at offsets scaled from the target's origin, so effects placed against
        // the old size are discarded.
        if (stageWidth != stage.getWidth() || stageHeight != stage.getHeight()) {
            els.removeFor(stage);
        }

        if (tickerWidth != ticker.getWidth() || tickerHeight != ticker.getHeight()) {
            els.removeFor(ticker);
        }
    }

    @Override
    public final void draw(Canvas g) {
        GameView overlay = GameView.getInstance();
        EffectManager els = EffectManager.getInstance();

        g.setColor(0, 0, 0);
        g.fillRect(0.0F, 0.0F, overlay.getWidth(), overlay.getHeight());

        super.draw(g);

        for (int i = 0; i < els.effects.size(); i++) {
            try {
                // Each effect is drawn inside its own try, so a failure such as data of the wrong
                // type skips only that effect.
                Effect et = els.effects.elementAt(i);
                float scale = et.target.getScale() / 100.0F;
                int frameCount = (int) (System.currentTimeMillis() - et.startTime) / 50;
                if (et.type == 0) {
                    // Type 0 data is an image plus a float array holding width, height and four
                    // source values, each rounded to the nearest int. The copy fades from alpha
                    // 160 by 18 per frame and grows by 2.5 scaled units per frame, shifted half
                    // that up and left to stay centred. At frame 4, for example, alpha is 88 and
                    // the growth is 10 units.
                    Object[] info = (Object[]) et.data;
                    Image texture = (Image) info[0];
                    float[] uv = (float[]) info[1];
                    int alpha = 160 - frameCount * 18;
                    if (alpha > 0) {
                        float inflate = frameCount * 2.5F * scale;
                        float left = et.target.getX() + et.x * scale - inflate / 2.0F;
                        float top = et.target.getY() + et.y * scale - inflate / 2.0F;
                        float width = uv[0] * scale;
                        float height = uv[1] * scale;
                        g.setBlend(1, alpha, 255 - alpha);
                        g.drawImage(texture, left, top, width + inflate, height + inflate, (int) (uv[2] + 0.5F), (int) (uv[3] + 0.5F), (int) (uv[4] + 0.5F), (int) (uv[5] + 0.5F));
                        g.setBlend(0, 255, 0);
                    }
                } else if (et.type == 1) {
                    // Type 1 starts a 10-frame shake only when the two shake values differ, then
                    // makes them equal so the next pass does not restart it.
                    if (Dialog.shakeX != Dialog.shakeY) {
                        Dialog.shakeFrames = 10;
                    }

                    Dialog.shakeX = Dialog.shakeY;
                } else if (et.type == 2) {
                    AppData appData = AppData.getInstance();
                    Human human = (Human) et.data;
                    if (human != null) {
                        // Type 2 redraws the Human as a fading ghost whose alpha is 128 less 15
                        // per frame.
                        int alpha = 128 - frameCount * 15;
                        if (alpha > 0) {
                            Matrix t2d = g.getMatrix();
                            boolean flag = g.isFiltering();

                            try {
                                int[] pos = new int[2];
                                pos = MapCameraController.worldToScreenInto(human.position, pos);
                                // yOff acts as a scale factor, 2.0 at frame 0 and 3.5 at frame 5,
                                // applied around a point 10 units above the human's screen
                                // position. The zoom percent then scales the result about the
                                // target origin, and (1 − zoom) × 22 scaled units move it down as
                                // the zoom shrinks.
                                float yOff = frameCount * 0.3F + 2.0F;
                                float alphaOff = MallScreen.zoomPercent / 100.0F;
                                Matrix t2 = new Matrix();
                                t2.postScale(scale, scale);
                                t2.postTranslate(et.target.getX(), et.target.getY());
                                t2.postScale(yOff, yOff, (int) (pos[0] * scale) + et.target.getX(), (int) ((pos[1] - 10) * scale) + et.target.getY());
                                t2.postScale(alphaOff, alphaOff, et.target.getX(), et.target.getY());
                                t2.postTranslate(0.0F, (1.0F - alphaOff) * 22.0F * scale);
                                g.setMatrix(t2);
                                g.setBlend(1, alpha, 255 - alpha);
                                g.setFiltering(true);
                                human.draw(g);
                                g.setBlend(0, 255, 0);
                            } finally {
                                g.setFiltering(flag);
                                g.setMatrix(t2d);
                            }
                        }
                    }
                } else if (et.type == 3 && MallScreen.scaleFrames == 0 && MallScreen.flashAllowed) {
                    MallScreen.scaleFrames += 7;
                }
            } catch (Exception err) {
            }
        }

        // Every effect is advanced after drawing, and expired effects are removed. The walk goes
        // backward so removals skip nothing, which means effects are only removed while this
        // screen draws.
        for (int i = els.effects.size() - 1; i >= 0; i--) {
            if (els.effects.elementAt(i).update()) {
                els.effects.removeElementAt(i);
            }
        }

    }

    @Override
    public final void drawOverlay(Canvas g) {
        // The overlay layer is drawn only while the stage's visible flag is set and at least one
        // component reports itself visible.
        if (stage.visible) {
            if (stage.isVisible() || ticker.isVisible()) {
                super.drawOverlay(g);
            }
        }
    }
}
