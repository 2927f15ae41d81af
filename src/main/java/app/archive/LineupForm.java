/*
 * Shows a scrollable list of entries three rows at a time, each with a page image and a title, and
 * lets the user confirm an entry to open its link. loadResources reads the images and a
 * tab-separated table from an archive into static arrays that every instance shares, and it must
 * run before any form is drawn. step moves selected with repeated keys 0x20000 and 0x80000, keeps
 * scrollTop so that the selection stays inside the three-row window, and switches listState
 * between browsing (0) and a confirm prompt (1). draw reads these same fields, and the list and
 * scrollbar controls it draws are tagged with the property keys for selected and scrollTop.
 */
package app.archive;

import java.io.IOException;

import app.AppData;
import app.game.Ticker;
import ralrarex.android.control.ControlStyle;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.InputManager;
import ralrarex.android.ui.Paint;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.StringUtil;

public final class LineupForm extends BaseForm {
	protected static final String[] imageNames = { "lineup_window.png",
			"lineup_parts.png" };
	/**
	 * Loaded from imageNames in the same order. imageWidths gives each image's design width, which
	 * drawing uses for scaling.
	 */
	protected static Image[] windowImages;
	protected static Image[] pageImages;
	protected static final int[] imageWidths = { 320, 512 };
	/**
	 * Only the first pair is read, by resetSelection, as the label indices for the captions.
	 */
	private static final int[][] sections = { { 0, 3 }, { 0, 3 } };
	private static final class LineupEntry {
		public int pageId;
		public int kind;
		public int extra;
		public String title;
		public String target;

		/**
		 * The line needs at least three tab-separated integer fields, or parseInt or the array
		 * index throws. A missing title or target becomes empty, and "<pid>" in the target is
		 * replaced by 30. "2\t1\t0\tNews" gives page 2, kind 1 and an empty target.
		 */
		public LineupEntry(String line) {
			String[] parts = StringUtil.split(line, "\t");
			this.pageId = Integer.parseInt(parts[0]);
			this.kind = Integer.parseInt(parts[1]);
			this.extra = Integer.parseInt(parts[2]);
			this.title = (3 < parts.length) ? parts[3] : "";
			this.target = (4 < parts.length) ? StringUtil.replace(parts[4], "<pid>",
					String.valueOf(30)) : "";
		}
	}

	protected static LineupEntry[] entries;
	protected int selected;
	protected int scrollTop;
	protected int animTick;
	protected int frame;
	protected boolean active;
	/**
	 * 0 while browsing the list, 1 while the confirm prompt is open.
	 */
	private int listState;
	private static int[] tempValues = new int[2];

	// Coordinates are given for the design width and scaled to the loaded image.
	private static void drawScaledImage(Canvas coolNote, int selection,
			int thisX, int thisY, int that1, int that2, int that3, int that4) {
		// The factor is the loaded width over the design width, so an image loaded at 640 pixels
		// for a design width of 320 gives 2.0. Adding .1 before truncating keeps a product like
		// 2.9999 from dropping to 2.
		double factor = (double) windowImages[selection].getWidth() / imageWidths[selection];
		coolNote.drawImage(windowImages[selection], thisX, thisY, that3,
				that4, (int) (that1 * factor + .1), (int) (that2 * factor + .1),
				(int) (that3 * factor + .1), (int) (that4 * factor + .1));
	}

	/**
	 * Always uses the second image. The destination size is kept as given and the source size is
	 * scaled.
	 */
	private static void drawScaledImageFixed(Canvas canvas, int x, int y,
			int sx, int sy, int sw, int sh, int dw, int dh) {
		double factor = (double) windowImages[1].getWidth()
				/ imageWidths[1];
		canvas.drawImage(windowImages[1], x, y, sx, sy, (int) (sw * factor + 0.1),
				(int) (sh * factor + 0.1), (int) (dw * factor + 0.1),
				(int) (dh * factor + 0.1));
	}

	/**
	 * Any exception is swallowed, which can leave the static arrays null or partly filled. finally
	 * still closes the archive.
	 */
	public static void loadResources() {
		ralrarex.android.util.Archive resource = null;
		try {
			resource = new ralrarex.android.util.Archive(ralrarex.android.io.ResourceLoader
					.open("lineup.dat"));
			windowImages = new Image[imageNames.length];
			for (int i = 0; i < windowImages.length; i++) {
				windowImages[i] = Image.create(resource
						.read(imageNames[i]));
			}
			byte[] bufs = resource.read("lineup.txt");
			// The text is trimmed before splitting, so trailing newlines do not produce an empty
			// entry.
			String[] lines = StringUtil.split(new String(bufs).trim(), "\n");
			entries = new LineupEntry[lines.length];
			for (int i = 0; i < lines.length; i++) {
				entries[i] = new LineupEntry(lines[i]);
			}
			// pageCount becomes the highest pageId plus one, so ids 0, 2 and 1 give three slots.
			int pageCount = 0;
			for (int i = 0; i < entries.length; i++) {
				if (entries[i].pageId >= pageCount) {
					pageCount = entries[i].pageId;
				}
			}
			pageCount += 1;
			pageImages = new Image[pageCount];
			for (int i = 0; i < entries.length; i++) {
				LineupEntry entry = entries[i];
				// Each page image is read once, from a file named after its id such as "2.png".
				if (pageImages[entry.pageId] == null) {
					pageImages[entry.pageId] = Image
							.create(resource.read(entry.pageId
							+ ".png"));
				}
			}
		} catch (Exception ex) {
		} finally {
			if (resource != null) {
				resource.close();
			}
		}
	}

	/**
	 * Sets the captions and returns the form to the browsing state.
	 */
	private void resetSelection() {
		int[] range = sections[0];
		if (range != null) {
			setCaption(AppData.labelStrings[range[0]], AppData.labelStrings[range[1]]);
		}
		this.listState = 0;
	}

	@Override
	public final int getProperty(int arg1, int arg2) {
		int ret = 0;
		switch (arg1 & 0xffff0000) {
		// Keys 0x20000 and 0x40000 expose the list fields. Any other key is forwarded with its low
		// bits masked off.
		case 0x20000: {
			ret = this.selected;
			break;
		}
		case 0x40000: {
			ret = this.scrollTop;
			break;
		}
		default: {
			ret = super.getProperty(arg1 & 0xffff0000, arg2);
			break;
		}
		}
		return ret;
	}

	@Override
	public final void draw(Canvas coolNote) {
		int fontstyle = coolNote.getPaint().getTextSize();
		int oldscale = coolNote.getScale();
		coolNote.save();
		// Scales by 240/320 so that the 320-unit layout fits a 240 scale. finally restores the
		// text size, scale and canvas state even if drawing throws.
		coolNote.setScale(coolNote.getScale() * 240 / 320);
		try {
			Paint spinCube = coolNote.getPaint();
			drawScaledImage(coolNote, 0, 0, 0, 0, 0, 320, 320);
			spinCube.setTextSize(16);
			coolNote.setColor(27, 158, 250);
			coolNote.drawString("蓝湾新闻", 160.0F, 14.0F, 0x2 | 0);
			spinCube.setTextSize(0);
			coolNote.setColor(255, 255, 255);
			// Draws up to three rows starting at scrollTop. Each row sits 73 units below the one
			// before, starting at y 53 (123 - 70).
			int idx = this.scrollTop;
			for (int cnt = 0; cnt < 3; cnt++, idx++) {
				if (idx < entries.length) {
					LineupEntry entry = entries[idx];
					// The selected row uses the highlighted frame and two arrows. animTick/10 is 0
					// or 1, which picks one of two source frames.
					if (idx == this.selected) {
						drawScaledImage(coolNote, 1, 33, 123
								+ (73 * cnt) - 70, 1, 1, 254, 70);
						drawScaledImage(coolNote, 1, 110, 170
								+ (73 * cnt) - 70, 299 + (21 * (this.animTick / 10)),
								26, 20, 22);
						drawScaledImage(coolNote, 1, 252, 168
								+ (73 * cnt) - 70, 280 + (30 * (this.animTick / 10)),
								1, 29, 24);
					} else {
						drawScaledImage(coolNote, 1, 33, 123
								+ (73 * cnt) - 70, 1, 74, 254, 70);
					}
					ralrarex.android.control.ControlStyle sprite = ralrarex.android.control.ControlStyle
							.create().configure(120, -10, 3, 3);
					if (this.listState != 0) {
						sprite.addFlags(ControlStyle.INACTIVE);
					}
					// Each row control is tagged 0x20000 | idx, which ties it to the selected
					// property.
					Ticker.drawControl(coolNote, 11, 33,
							123 + (73 * cnt) - 70, 254, 70, 0x20000 | idx,
							sprite);
					int pageId = entry.pageId;
					// The page image sits 8 units into its row, at y 61 + 73 * cnt.
					coolNote.drawImage(pageImages[pageId], 42.0F,
							123 + (73 * cnt) + (73 - 65) - 70);
					TextBox.draw(coolNote, entry.title,
							117.0F, (int) ((123 + (55 * cnt) + 12 - 80) * 1.34),
							156.0F, 30.0F, Canvas.rgb(255, 255, 255),
							6, 34);
				}
			}
			// The scrollbar style receives the entry count, the three visible rows and the
			// selected key.
			ralrarex.android.control.ControlStyle sprite = ralrarex.android.control.ControlStyle
					.create(new int[] { entries.length, 3, 0x20000 });
			if (this.listState != 0) {
				sprite.addFlags(ControlStyle.INACTIVE);
			}
			Ticker.drawControl(coolNote, 15, 293, 52, 8, 218, 0x40000, sprite);
			// This needs at least one entry, since index 0 is read even when entries is empty.
			LineupEntry current = entries[this.selected];
			coolNote.setColor(255, 255, 255);
			spinCube.setTextSize(14);
			if (current.kind == 1) {
				coolNote.drawString("跳转到蓝湾公园", 160.0F, 291.0F, 2);
			} else if (current.kind == 2) {
				coolNote.drawString("跳转到应用介绍页面", 160.0F, 291.0F, 2);
			}
			drawScaledImage(coolNote, 1, 13, 290, 341
					+ (40 * (this.animTick / 10)), 1, 38, 30);
			drawScaledImage(coolNote, 1, 272, 290, 420
					+ (36 * (this.animTick / 10)), 1, 35,
					30);
			// In the prompt without touch mode, a pulse runs on (frame / 2) % 16, which goes from
			// 0 to 15. anime grows from 0 to 30 while alpha falls from 192 to 12.
			if (this.listState == 1) {
				drawScaledImageFixed(coolNote, 0, 103, 320, 128, 258,
						2, 20, 128);
				drawScaledImage(coolNote, 1, 96, 193, 147, 175, 127,
						28);
				Ticker.drawFrame(coolNote);
				if (!BaseForm.renderer.isTouchMode()) {
					int anime = 0;
					anime = 2 * ((this.frame / 2) % 16);
					int alpha = 192 - (12 * ((this.frame / 2) % 16));
					if (alpha < 0) {
						alpha = 0;
					}
					coolNote.setBlend(1, alpha, 255 - alpha);
					drawScaledImageFixed(coolNote, 96 - anime / 2,
							263 - anime / 4 - 70, 127 + anime, 28 + (anime / 2),
							147, 175, 127, 28);
					coolNote.setBlend(0, 255, 0);
				}
				spinCube.setTextSize(16);
				coolNote.setColor(255, 255, 255);
				if (current.kind == 1) {
					coolNote.drawString("连接到蓝湾公园", 160.0F, 142.0F, 2);
				} else {
					coolNote.drawString("连接到应用介绍界面", 160.0F, 142.0F, 2);
				}
				coolNote.drawString("进入网站", 160.0F, 199.0F, 2);
				drawScaledImage(coolNote, 1, 8, 194,
						280 + (32 * (this.animTick / 10)), 49, 31, 32);
				drawScaledImage(coolNote, 1, 280, 194,
						376 - (32 * (this.animTick / 10)), 49, 31, 32);
			}
		} finally {
			coolNote.getPaint().setTextSize(fontstyle);
			coolNote.setScale(oldscale);
			coolNote.restore();
		}
	}

	@Override
	public final boolean initialize() throws IOException {
		// The base initialize must run first so that keys, sceneManager and game are set before resetSelection
		// and step use them.
		super.initialize();
		// Every entry into the form starts at the top of the list, in browsing state.
		this.selected = 0;
		this.scrollTop = 0;
		this.animTick = 0;
		this.frame = 0;
		this.active = true;
		resetSelection();
		return true;
	}

	@Override
	public final void setProperty(int arg2, int arg3) {
		// No range check is made, so a value written here is used directly as an index into
		// entries.
		switch (arg2 & 0xffff0000) {
		case 0x20000: {
			this.selected = arg3;
			break;
		}
		case 0x40000: {
			this.scrollTop = arg3;
			break;
		}
		default: {
			super.setProperty(arg2 & 0xffff0000, arg3);
			break;
		}
		}
	}

	@Override
	public final boolean step() {
		int count;
		LineupEntry current;
		// animTick cycles from 0 to 19, so animTick/10 switches frames every ten steps.
		this.animTick = (this.animTick + 1) % 20;
		this.frame = (this.frame + 1) % Integer.MAX_VALUE;
		if (this.listState == 0) {
			count = entries.length;
			if (count > 0) {
				if (this.keys.isRepeated(0x20000)) {
					// Selection wraps, so moving back from 0 goes to count - 1.
					this.selected = (this.selected - 1 + count) % count;
				} else if (this.keys.isRepeated(0x80000)) {
					this.selected = (this.selected + 1) % count;
				}
				int temp = this.selected;
				if (count > 0) {
					// With scrollTop 0, moving to 3 sets scrollTop to 1, and wrapping to 0 pulls
					// scrollTop back to 0.
					if (temp >= this.scrollTop + 3) {
						this.scrollTop = temp - 2;
					}
					if (temp < this.scrollTop) {
						this.scrollTop = temp;
					}
					// Keeps scrollTop low enough that three rows fit when possible. With two
					// entries, scrollTop goes to 0.
					while ((this.scrollTop > 0)
							&& (count < this.scrollTop + 3)) {
						this.scrollTop -= 1;
					}
				}
			}
			current = entries[this.selected];
			// Confirming an entry of kind 0 does nothing, and in that case the back check in the
			// else branch still runs.
			if (this.keys.isTriggered(0x100000) && (current.kind != 0)) {
				this.listState = 1;
			} else if (this.game.isSoftKeyPressed(3)) {
				return finish();
			}
		} else if (this.listState == 1) {
			// Confirming closes the prompt first, then opens the target for kinds 1 and 2 and
			// returns without requesting a redraw.
			if (this.keys.isTriggered(0x100000)) {
				resetSelection();
				current = entries[this.selected];
				if (current.kind == 1) {
					InputManager.openUrl(current.target);
					return true;
				}
				if (current.kind == 2) {
					InputManager.openUrl(current.target);
					return true;
				}
			} else if (this.game.isSoftKeyPressed(3)) {
				resetSelection();
			}
		}
		this.sceneManager.requestRedraw();
		return true;
	}

	@Override
	public final boolean isPausable() {
		return true;
	}

	@Override
	public final boolean dispose() {
		return true;
	}

	@Override
	public final String toString() {
		return "LineupForm:" + this.listState;
	}

	protected LineupForm() {
		super(0);
	}
}
