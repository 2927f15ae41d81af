/*
 * Shows the best-score screen in two modes that repeated keys 0x10000 and 0x40000 toggle: mode 0
 * shows best points and mode 1 shows best money. Each mode shows a name from the save strings, the
 * formatted score and three rank images chosen by thresholds. On screens larger than 240 in either
 * dimension, draw centres a 240 by 240 area. initialize loads an animation and sets the captions,
 * dispose releases the animation, and step pops the scene when soft key 3 is pressed.
 */
package app.archive;

import java.io.IOException;

import app.AppData;
import app.game.Ticker;
import ralrarex.android.ui.Animation;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Paint;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.StringUtil;

public final class RankForm extends BaseForm {
	/**
	 * Holds the current row's image index while draw runs its loop.
	 */
	int rowId;
	private static final int[][] slotRanges = { { 0, 3 } };

	private int frame;
	/**
	 * 0 for points, 1 for money. It also picks the save string and the threshold pair.
	 */
	private int rankMode;
	/**
	 * The shown code only sets this to 0, which makes the whole panel draw.
	 */
	private int stage;
	private Animation animation;
	/**
	 * Three panel image indices, where -1 skips that slot.
	 */
	int[] rowTypes;

	@Override
	public final int getProperty(int arg1, int arg2) {
		int ret = 0;
		// Every key gives 0, so none of the base properties can be read through this form.
		switch (arg1 & 0xffff0000) {
		}
		return ret;
	}

	public RankForm() {
		super(3);
		this.rowTypes = new int[3];
	}

	@Override
	public final void draw(Canvas coolNote) {
		super.draw(coolNote);
		int locationx;
		int locationy;
		int h1 = 240;
		int w1 = 240;
		// A screen at most 240 in both dimensions draws at the origin. Otherwise the area is
		// centred, so a 480 by 320 screen gives origin (120, 40).
		if (BaseForm.renderer.getWidth() <= 240
				&& BaseForm.renderer.getHeight() <= 240) {
			locationx = 0;
			locationy = 0;
		} else {
			this.sceneManager.get(0).getSceneId();
			h1 = 240;
			locationx = (BaseForm.renderer.getWidth() - w1) / 2;
			w1 = 240;
			locationy = (BaseForm.renderer.getHeight() - h1)
					/ 2;
		}
		this.sceneManager.top();
		coolNote.setOrigin(locationx, locationy);
		try {
			long value;
			String mallName;
			Paint paint = coolNote.getPaint();
			this.game.getPopularity();
			value = this.game.getBestPoints();
			if (this.rankMode == 1) {
				this.game.getWeekCount();
				value = this.game.getBestMoney();
			}
			if (this.stage == 0) {
				this.game.drawDialogBox(coolNote, 200, 170,
						Localizer.translate("高分") + " " + (this.rankMode + 1) + "/2");
				this.game.drawPanel(coolNote, 27, 75, 213, 200);
				Ticker.drawSprite(coolNote, 44 - ((this.frame % 20) / 5), 42,
						this.game.spriteSheet.frames[11], 3, 16);
				Ticker.drawSprite(coolNote, 193 + ((this.frame % 20) / 5), 42,
						this.game.spriteSheet.frames[11], 2, 18);
				String leftText = Localizer.translate("最高通关点数");
				if (this.rankMode == 1) {
					leftText = StringUtil.format(Localizer
							.translate("<0>年为止的最高资金"), String
							.valueOf(15));
				}
				coolNote.setColor(Canvas.rgb(60, 100, 200));
				coolNote.drawString(leftText, 120 - (paint.measureText(leftText) / 2.0f),
						59.0F);
				// The save string at index 0 or 1 is shown as the name for the current mode.
				mallName = this.game.saveData.strings[0 + this.rankMode];
				coolNote.setColor(Canvas.rgb(0, 0, 60));
				coolNote.drawString(mallName, 120 - (paint.measureText(mallName) / 2.0f), 160.0F);
				coolNote.setColor(Canvas.rgb(60, 100, 200));
				coolNote.drawString(Localizer.translate("高分"), 58.0F, 180.0F);
				String scoreText = "";
				if (this.rankMode == 0) {
					// Outside Chinese, formatCount drops the "P", so it is appended again below.
					scoreText = formatCount("P", value);
				} else if (this.rankMode == 1) {
					scoreText = formatMoney("万元", value);
				}
				if (!Localizer.isChinese()
						&& (this.rankMode == 0)) {
					scoreText = scoreText + "P";
				}
				coolNote.setColor(Canvas.rgb(200, 100, 60));
				coolNote.drawString(scoreText, 186.0F - paint.measureText(scoreText), 180.0F);
				int rectx = 40;
				// Tiles are drawn at x 40 and x 120, and the loop stops when rectx reaches 200.
				do {
					coolNote.drawRegion(
							this.game.panelSheet
									.images[0],
							rectx, 84.0F, 0, 0, 80, 68);
					rectx += 80;
				} while (rectx < 200);
				// The thresholds are 2000 and 20000 for points, and 20000 and 100000 for money. A
				// value of 0 shows only image 4 in the centre. In points mode, 5000 selects the
				// middle set 0x10, 0x15 and 0x1f.
				long[][] timeTable = { { 2000, 20000 }, { 20000, 100000 } };
				if (value == 0) {
					this.rowTypes[0] = -1;
					this.rowTypes[1] = 4;
					this.rowTypes[2] = -1;
				} else if (value > timeTable[this.rankMode % 2][1]) {
					this.rowTypes[0] = 0x12;
					this.rowTypes[1] = 0x16;
					this.rowTypes[2] = 0x20;
				} else if (value > timeTable[this.rankMode % 2][0]) {
					this.rowTypes[0] = 0x10;
					this.rowTypes[1] = 0x15;
					this.rowTypes[2] = 0x1f;
				} else {
					this.rowTypes[0] = 0x11;
					this.rowTypes[1] = 0x14;
					this.rowTypes[2] = 1;
				}
				for (int row = 0; row < 3; row++) {
					this.rowId = this.rowTypes[row];
					if (this.rowId != -1) {
						int yOffset;
						int xOffset;
						switch (this.rowId) {
						case 0x1: {
							yOffset = 24;
							xOffset = 0;
							break;
						}
						case 0x4: {
							xOffset = 13;
							yOffset = 24;
							break;
						}
						case 0x10: {
							yOffset = 14;
							xOffset = 0;
							break;
						}
						case 0x11: {
							yOffset = 30;
							xOffset = 0;
							break;
						}
						case 0x12: {
							yOffset = 7;
							xOffset = 0;
							break;
						}
						case 0x14: {
							xOffset = 6;
							yOffset = 21;
							break;
						}
						case 0x15: {
							xOffset = 3;
							yOffset = 12;
							break;
						}
						case 0x16: {
							yOffset = -1;
							xOffset = 0;
							break;
						}
						case 0x1f: {
							yOffset = 21;
							xOffset = 0;
							break;
						}
						case 0x20: {
							yOffset = 19;
							xOffset = 0;
							break;
						}
						default: {
							yOffset = 0;
							xOffset = 0;
							break;
						}
						}
						// The final position is x = 44 + 52 * row + xOffset and y = 100 + yOffset.
						// Row 1 with image 0x15 lands at (99, 112).
						Image rankImage = this.game.panelSheet
								.images[this.rowId];
						yOffset += 100;
						coolNote.drawImage(rankImage,
								xOffset + (52 * row) + 44, yOffset);
					}
				}
			}
		} finally {
			// The origin is reset even if drawing throws, so later drawing is not shifted.
			coolNote.setOrigin(0, 0);
		}
	}

	@Override
	public final boolean initialize() throws IOException {
		super.initialize();
		this.animation = new Animation("img2.inf",
				"seb2.inf");
		this.animation.load(ralrarex.android.resource.ResourceOption.of(1, 4));
		this.stage = 0;
		// The captions come from label indices 0 and 3.
		int[] range = slotRanges[this.stage];
		if (range != null) {
			setCaption(AppData.labelStrings[range[0]], AppData.labelStrings[range[1]]);
		}
		return true;
	}

	@Override
	public final void setProperty(int arg2, int arg3) {
	}

	@Override
	public final boolean step() throws IOException, InterruptedException {
		super.step();
		this.frame = (this.frame + 1) % Integer.MAX_VALUE;
		if (this.stage == 0) {
			if (this.keys.isRepeated(0x10000)) {
				// With two modes, either key flips rankMode between 0 and 1.
				this.rankMode = (this.rankMode - 1 + 2) % 2;
			} else if (this.keys.isRepeated(0x40000)) {
				this.rankMode = (this.rankMode + 1) % 2;
			} else if (this.game.isSoftKeyPressed(3)) {
				// The result of popCurrent is passed back to the caller.
				return this.sceneManager.popCurrent();
			}
		}
		return true;
	}

	@Override
	public final boolean isPausable() {
		return true;
	}

	@Override
	public final boolean dispose() {
		// The base call drops renderer effects. The animation is then disposed and dropped, so
		// update must load it again.
		super.dispose();
		if (this.animation != null) {
			this.animation.dispose();
		}
		this.animation = null;
		return true;
	}

	@Override
	public final String toString() {
		return "RankForm:" + this.stage;
	}
}
