/*
 * Provides the shared base for the archive scenes. initialize caches the application, game data,
 * input, scene manager, ticker, stage and camera singletons in fields, clears pending input and
 * drops the ticker's effects, and dispose drops those effects again. A property key carries its
 * group in the high 16 bits: getProperty reads the matching game or save slot, and setProperty
 * writes it and applies side effects such as volume, control mode and screen mode. Static helpers
 * format amounts with comma grouping and pick dollars, yen or the raw unit from option 14 and the
 * current language. The subclasses shown call super.initialize before their own setup.
 */
package app.archive;

import java.io.IOException;

import app.AppData;
import app.battle.MapCameraController;
import app.game.EffectManager;
import app.game.GameScreen;
import app.game.Stage;
import app.game.Ticker;
import ralrarex.android.control.ControlEvent;
import ralrarex.android.ui.AudioManager;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.InputManager;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.StringUtil;

/**
 * Base for the archive forms. initialize() takes the shared singletons, and getProperty and
 * setProperty map the high 16 bits of a key to save and game values.
 */
public class BaseForm extends ralrarex.android.scene.Scene {

	protected IApplication app;
	protected AppData game;
	protected InputManager keys;
	protected FrameLimiter sceneManager;
	/**
	 * Static, so each form's initialize overwrites it for every form, and subclasses read it as
	 * BaseForm.renderer.
	 */
	public static Ticker renderer;
	protected Stage keypad;
	protected MapCameraController cameraController;
	/**
	 * Advanced once per step and wrapped at Integer.MAX_VALUE, so it stays non-negative.
	 */
	protected int tick;
	/**
	 * Advanced once per draw call, in the same way as tick.
	 */
	protected int animCount;
	protected Dialog popup;
	/**
	 * Set to -1 by initialize, meaning no row is chosen yet.
	 */
	protected int cursor;
	/**
	 * Advances only in layoutDialog, and only while this form is the top scene.
	 */
	protected int counter;

	/**
	 * Allocated on first use and then reused, so the array that layoutDialog returns changes on
	 * the next call.
	 */
	private int[] layoutRect;

	protected BaseForm(int id) {
		super(id);
	}

	/**
	 * Builds the digits from the right and puts a comma before every third digit, so 1234567 gives
	 * "1,234,567" and -1200 gives "-1,200".
	 */
	private static String formatWithCommas(long n) {
		boolean b = n < 0;
		if (b) {
			n = -n;
		}
		String str = String.valueOf(n);
		int j = str.length() - 1;
		String buf = "";
		// i counts the digits already placed, so the comma goes before the 4th, 7th and later
		// digits from the right.
		for (int i = 0; j >= 0; j--, i++) {
			if ((i > 0) && ((i % 3) == 0)) {
				buf = "," + buf;
			}
			buf = str.charAt(j) + buf;
		}
		if (b) {
			buf = "-" + buf;
		}
		return buf;
	}

	public static String localize(String arg0) {
		return Localizer.translate(arg0);
	}

	/**
	 * The stored value's scale depends on the unit. For the first two unit strings, dollar mode
	 * shows the value times 100 and yen mode shows it times ten with a "k" suffix. For the other
	 * units, dollar mode divides by 100.
	 */
	public static String formatMoney(String arg0, long arg1) {
		// Option 14 set to 1 shows amounts in dollars.
		boolean dollar = AppData.getInstance().saveData.ints[14] == 1;
		if (arg0.equals("\u4e07\u5143") || arg0.equals("\u4e07")) {
			if (dollar) {
				// Because the last digit becomes the hundreds, 25 gives "$2,500" and 7 gives
				// "$700".
				if (arg1 <= -10) {
					// The sign stands before the thousands only, so -25 gives "$-2,500".
					return "$" + formatWithCommas(arg1 / 10) + ","
							+ Math.abs(arg1 % 10) + "00";
				}
				// For -9 to -1 the remainder keeps its sign, so -5 gives "$-500".
				if (arg1 < 0) {
					return "$" + (arg1 % 10) + "00";
				}
				if (arg1 == 0) {
					return "$0";
				}
				if (arg1 >= 10) {
					return "$" + formatWithCommas(arg1 / 10) + ","
							+ (arg1 % 10) + "00";
				}
				return "$" + (arg1 % 10) + "00";
			}
			if (!Localizer.isChinese()) {
				// 25 gives "¥250k". In Chinese the code skips this and falls to the last line, so
				// 25 gives "25" followed by the unit.
				return "\u00a5" + formatWithCommas(arg1 * 10) + "k";
			}
		} else if (arg0.equals("\u5143")) {
			if (dollar) {
				// Integer division drops the last two digits, so 12345 gives "$123".
				return "$" + formatWithCommas(arg1 / 100);
			}
			if (!Localizer.isChinese()) {
				return "\u00a5" + formatWithCommas(arg1);
			}
		} else if (arg0.equals("\\")) {
			if (dollar) {
				return "$" + formatWithCommas(arg1 / 100);
			}
			if (!Localizer.isChinese()) {
				return "\u00a5" + formatWithCommas(arg1);
			}
			// In Chinese the backslash stays as the prefix, so 1200 gives "\1,200".
			return "\\" + formatWithCommas(arg1);
		}
		// Reached by any other unit, and by the first three units in Chinese when dollar mode is
		// off.
		if (dollar) {
			return formatWithCommas(arg1 / 100) + arg0;
		}
		return formatWithCommas(arg1) + arg0;
	}

	/**
	 * Outside Chinese the unit is dropped. If the unit contains 万, the value is scaled by ten and
	 * gets a "k" suffix, so 5 gives "50k".
	 */
	public static String formatCount(String arg0, long arg1) {
		if (Localizer.isChinese()) {
			return formatWithCommas(arg1) + arg0;
		}
		if (arg0.contains("万")) {
			return formatWithCommas(arg1 * 10) + "k";
		}
		return String.valueOf(formatWithCommas(arg1));
	}

	public static String localizeFormat(String arg0, String arg1) {
		return StringUtil.format(Localizer.translate(arg0), arg1);
	}

	public static Font getFont(String arg0) {
		return Font.create(arg0);
	}

	/**
	 * The cast to short and the mask keep only the low 16 bits of arg1. packKey(0x20000, 5) gives
	 * 0x20005, and an arg1 of -1 becomes 0xffff.
	 */
	public static int packKey(int arg0, int arg1) {
		int k = ((short) arg1) & 0xffff;
		return arg0 | k;
	}

	protected static boolean usesChineseText() {
		return Localizer.isChinese();
	}

	@Override
	public int getProperty(int arg1, int arg2) {
		int result = 0;
		// Only the high 16 bits choose the slot. The low bits and arg2 are ignored, and an unknown
		// group gives 0.
		switch (arg1 & 0xffff0000) {
		case 0x60000: {
			result = this.game.gameData.ints[10];
			break;
		}
		case 0x70000: {
			result = this.game.gameData.ints[11];
			break;
		}
		case 0x80000: {
			result = this.game.saveData.ints[3];
			break;
		}
		case 0x90000: {
			result = this.game.saveData.ints[4];
			break;
		}
		case 0xA0000: {
			result = this.game.saveData.ints[14];
			break;
		}
		case 0xB0000: {
			result = this.game.saveData.ints[13];
			break;
		}
		}
		return result;
	}

	@Override
	public void draw(Canvas arg0) {
		this.animCount = (this.animCount + 1) % Integer.MAX_VALUE;
	}

	@Override
	public boolean initialize() throws IOException {
		this.app = IApplication.getInstance();
		this.game = AppData.getInstance();
		this.keys = InputManager.getInstance();
		this.sceneManager = FrameLimiter.getInstance();
		// renderer has to be set before removeFor below, so that the effects of the current ticker
		// are the ones removed.
		this.renderer = GameScreen.ticker;
		this.keypad = GameScreen.stage;
		this.cameraController = MapCameraController.getInstance();
		this.cursor = -1;
		// keys has to be assigned above before clear is called on it.
		this.keys.clear();
		EffectManager.getInstance().removeFor(this.renderer);
		return true;
	}

	/**
	 * Stores the dialog in popup, then handleEvent inserts it after this scene.
	 */
	protected final boolean loadAndStart(String arg0, String arg1) {
		this.popup = Dialog.create(arg0, arg1);
		return handleEvent(this.popup);
	}

	public boolean handleEvent(ControlEvent arg0) {
		// The cast means any event that is not a Dialog throws ClassCastException.
		return insertAfterThis((Dialog) arg0);
	}

	protected int[] layoutDialog(Canvas c, int dropTime, int grid, String text,
			int paddleX, int paddleR, int paddleL) {
		if (this.layoutRect == null) {
			this.layoutRect = new int[12];
		}

		// The box is drawn before the layout is computed, so the layout values do not affect the
		// box.
		this.game.drawDialogBox(c, dropTime, grid, text);
		if (this.game.isTopScene(this)) {
			this.counter = (this.counter + 1) % Integer.MAX_VALUE;
		}
		// With grid 200: top = 120 - 100 + 16 = 36, bottom = 36 + 200 - 16 = 220, height = 185.
		this.layoutRect[0] = 0x78 - (grid / 2) + 0x10;
		this.layoutRect[3] = 0x78 - (dropTime / 2);
		this.layoutRect[1] = this.layoutRect[3] + dropTime;
		this.layoutRect[2] = this.layoutRect[0] + grid - 0x10;
		this.layoutRect[4] = this.layoutRect[1] - this.layoutRect[3] + 1;
		this.layoutRect[5] = this.layoutRect[2] - this.layoutRect[0] + 1;
		// The inner rectangle trims the dropTime span by paddleX at both ends, and trims the grid
		// span by paddleR at the start and paddleL at the end. With dropTime 200 and paddleX 10:
		// slot 3 is 20, slot 1 is 220, slot 4 is 201, slot 9 is 30, slot 7 is 210 and slot 10 is
		// 181.
		this.layoutRect[9] = this.layoutRect[3] + paddleX;
		this.layoutRect[7] = this.layoutRect[1] - paddleX;
		this.layoutRect[6] = this.layoutRect[0] + paddleR;
		this.layoutRect[8] = this.layoutRect[2] - paddleL;
		this.layoutRect[10] = this.layoutRect[7] - this.layoutRect[9] + 1;
		this.layoutRect[11] = this.layoutRect[8] - this.layoutRect[6] + 1;
		// The inner panel is drawn only while this flag is set. The rectangle is still returned
		// either way.
		if (BitFlags.isSet(4, 4)) {
			this.game.drawPanel(c, this.layoutRect[9], this.layoutRect[6],
					this.layoutRect[7], this.layoutRect[8]);
		}
		return this.layoutRect;
	}

	@Override
	public void setProperty(int arg0, int arg1) {
		AudioManager perspective = AudioManager.getInstance();
		switch (arg0 & 0xffff0000) {
		case 0x10000: {
			// Taps a single key bit, so an arg1 of 3 taps mask 8.
			this.keys.tapKeys(1 << arg1);
			break;
		}
		case 0x60000: {
			// A value of 1 switches input to the alternate mode. The previous camera is
			// invalidated and a redraw is requested.
			this.game.gameData.ints[10] = arg1;
			this.keys.setAlternateMode(arg1 == 1);
			MapCameraController.invalidatePrevCamera();
			sceneManager.requestRedraw();
			break;
		}
		case 0x70000: {
			this.game.gameData.ints[11] = arg1;
			break;
		}
		case 0x80000: {
			// Volume is applied only when the value changes. Each step is worth 51, so level 5
			// gives 255 and level 0 mutes channel 0.
			if (this.game.saveData.ints[3] != arg1) {
				this.game.saveData.ints[3] = arg1;
				perspective.setVolume(0,
						(this.game.saveData.ints[3] * 51));
				perspective.setMuted(0, this.game.saveData.ints[3] == 0);
				perspective.apply();
			}
			break;
		}
		case 0x90000: {
			if (this.game.saveData.ints[4] != arg1) {
				this.game.saveData.ints[4] = arg1;
				perspective.setVolume(1,
						(this.game.saveData.ints[4] * 51));
				perspective.setMuted(1, this.game.saveData.ints[4] == 0);
				perspective.apply();
				// After the new effect volume is applied, sound id 9 is played.
				perspective.play(this.game.sounds.ids[9]);
			}
			break;
		}
		case 0xA0000: {
			// Sets the money option and resets the cached cursor, scroll and elapsed values to -1
			// before requesting a redraw.
			this.game.saveData.ints[14] = arg1;
			this.game.cursorY = -1;
			this.game.scrollX = -1;
			this.game.scrollY = -1;
			this.game.elapsedMs = -1;
			this.game.cursorX = -1;
			sceneManager.requestRedraw();
			break;
		}
		case 0xB0000: {
			this.game.saveData.ints[13] = arg1;
			// -1 selects screen mode -1, and any other value selects the application's default
			// mode. The view is marked changed only when one exists.
			if (arg1 == -1) {
				this.app.setScreenMode(-1);
			} else {
				this.app.setScreenMode(this.app.getDefaultScreenMode());
			}
			MapCameraController.invalidatePrevCamera();
			sceneManager.requestRedraw();
			if (this.keys.getView() != null) {
				this.keys.getView().setChanged(true);
			}
			break;
		}
		}
	}

	@Override
	public boolean step() throws IOException, InterruptedException {
		this.tick = (this.tick + 1) % Integer.MAX_VALUE;
		return true;
	}

	@Override
	public boolean isPausable() {
		return true;
	}

	@Override
	public boolean dispose() {
		EffectManager.getInstance().removeFor(this.renderer);
		return true;
	}

	/** The first n settings and their values now (the fifth is the game's own). */
	protected java.util.Vector<String> settingNames(int n) {
		// The rows follow the same key order as stepSetting, so an index into this list can be
		// passed to it as the row.
		java.util.Vector<String> rows = new java.util.Vector<String>();
		rows.add("背景音乐: " + getProperty(0x80000, 0));
		rows.add("音效: " + getProperty(0x90000, 0));
		rows.add("金额: " + (getProperty(0xA0000, 0) == 1 ? "美元" : "日元"));
		rows.add("画面方向: " + (getProperty(0xB0000, 0) == -1 ? "自动" : "竖向"));
		if (n > 4) {
			rows.add("操作方式: " + (getProperty(0x60000, 0) == 1 ? "B" : "A"));
		}
		return rows;
	}

	/** Steps setting row to its next value and keeps it in the system record. */
	protected void stepSetting(int row) throws IOException {
		// Rows 0 and 1 cycle from 0 to 5, row 3 toggles between -1 and 0, and rows 2 and 4 flip
		// between 0 and 1. Volume 5 becomes 0, and orientation 0 becomes -1. A row above 4 throws
		// ArrayIndexOutOfBoundsException.
		int[] keys = { 0x80000, 0x90000, 0xA0000, 0xB0000, 0x60000 };
		int now = getProperty(keys[row], 0);
		int next = row < 2 ? (now + 1) % 6 : row == 3 ? (now == -1 ? 0 : -1) : 1 - now;
		setProperty(keys[row], next);
		// Saves after setProperty, so the record holds the new value.
		game.saveSystemData();
	}

	protected final boolean isCurrentForm() {
		// True only when this form is the top scene and the application is active.
		return ((this == FrameLimiter.getInstance().top()) && this.app.isActive());
	}
}
