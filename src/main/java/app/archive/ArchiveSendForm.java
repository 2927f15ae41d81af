/*
 * Lets the user pick a save slot or the whole store and upload it in blocks, or download a save
 * and restore it, with the network work done on a background thread. step() runs the state
 * machine. In list mode it moves the selection and asks for confirmation. Once confirmed, it
 * starts a worker thread on run() and then polls `worker` and `done` on each frame until the
 * worker ends. draw() shows either the list or a progress line worked out from how many entries
 * are left in `chunks`. `chunks`, `totalChunks`, `payload`, `done` and `worker` are shared between
 * the UI thread and the worker, and a retry keeps whatever chunks are still unfinished.
 */
package app.archive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import app.AppData;
import app.game.Ticker;
import ralrarex.android.geom.RectPool;
import ralrarex.android.io.ByteBuilder;
import ralrarex.android.io.Connector;
import ralrarex.android.io.SaveStore;
import ralrarex.android.io.StoreException;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.TextStyle;
import ralrarex.android.ui.UiException;
import ralrarex.android.util.DataRecord;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Localizer;
import ralrarex.app.config.UrlConfig;

public final class ArchiveSendForm extends BaseForm implements Runnable {
	private static final String FILE_SYSTEM = "system";
	private static final String FILE_AUTO = "auto";
	private static final String FILE_SAVE = "save";

	private static final int MODE_LIST = 0;
	private static final int MODE_SEND = 1;
	private static final int MODE_RECV = 2;

	/**
	 * Transfers are split into blocks of at most 51200 bytes, so 120000 bytes become blocks of
	 * 51200, 51200 and 17600.
	 */
	private static final int BLOCK_SIZE = 50 * 1024;

	/**
	 * Each row is indexed by mode and holds indices into AppData.labelStrings for the two softkey
	 * captions.
	 */
	private static final int[][] slotTable = {
		// SOFTKEY_OK, SOFTKEY_BACK
		{ 0, 3 }, // MODE_LIST
		{ 0, 0 }, // MODE_SEND
		{ 0, 0 }, // MODE_RECV
	};

	private int mode;
	private int dotTick;
	private int selected;
	/**
	 * Each entry is a String array. Empty slots hold [id, label], slot ids other than empty slots
	 * hold [id, label, size], and filled slots hold [id, label, size, title, date, money]; an
	 * entry with more than two fields is selectable.
	 */
	private Vector items;
	/**
	 * The download buffer, sized from the byte count the server reports and filled block by block
	 * at each block's offset.
	 */
	private byte[] payload;
	private String errorText;
	private String stamp;
	/**
	 * The result of the last worker run. step() reads it only after `worker` has gone back to
	 * null.
	 */
	private boolean done;
	/**
	 * Set before the thread starts and cleared in run's finally block, so step() can tell whether
	 * a transfer is still going.
	 */
	private volatile Thread worker;
	/**
	 * For a send, entries are Object[]{bytes, file name, index}; for a receive, they are
	 * int[]{offset, length}. Each entry is removed only after it succeeds, so a retry picks up at
	 * the first block that has not finished.
	 */
	private Vector chunks;
	private int totalChunks;
	/**
	 * The list row chosen at confirmation, read by buildChunks on the worker thread.
	 */
	private int pendingIndex;

	public ArchiveSendForm() {
		super(3);
	}

	/**
	 * With a null cause, errorText stays null, so initialize adds no entry for showing the error.
	 */
	public ArchiveSendForm(Throwable cause) {
		super(3);
		errorText = null;
		if (cause != null) {
			errorText = "";
			if (Connector.getLastUrl() != null) {
				String cn = Connector.getLastUrl();
				// The error text shows the last address's file name without path or extension, a
				// comma, then the last HTTP status.
				int cp = cn.lastIndexOf('/');
				if (cp != -1) {
					cn = cn.substring(cp + 1);
				}
				cp = cn.lastIndexOf('.');
				if (cp != -1) {
					cn = cn.substring(0, cp);
				}
				errorText += cn + "," + Connector.getLastStatus() + "\n";
			}			
			// Drops anything before the simple class name, so "x.y.FooException: msg" becomes
			// "FooException: msg".
			String ce = "" + cause;
			String cc = cause.getClass().getName();
			int cp = cc.lastIndexOf('.');
			if (cp != -1) {
				cc = cc.substring(cp + 1);
			}
			cp = ce.indexOf(cc);
			if (cp != -1) {
				ce = ce.substring(cp);
			}
			if (cause instanceof StoreException) {
				ce += "," + StoreException.lastInfo();
			}
			if (cause instanceof UiException) {
				ce += "," + UiException.lastInfo();
			}
			errorText += ce;
		}
	}

	private void setMode(int mode) {
		this.mode = mode;
		int[] slot = slotTable[this.mode];
		if (slot != null) {
			int SOFTKEY_OK = slot[0];
			int SOFTKEY_BACK = slot[1];
			setCaption(AppData.labelStrings[SOFTKEY_OK], AppData.labelStrings[SOFTKEY_BACK]);
		}
	}

	/**
	 * The tens digit of a slot id picks the auto slots when it is 1 and the save slots otherwise,
	 * and the ones digit is the slot number. For example, id 11 reads title strings[7], money
	 * strings[9], date ints[9] and record 4, while id 0 reads strings[2], strings[4], ints[6] and
	 * record 1.
	 */
	private void addEntry(int id, String label) {
		SaveStore store = null;
		if (id >= 0) {
			boolean f = id / 10 == 1;
			int n = id % 10;
			String title = game.saveData.strings[(f ? 6 : 2) + n];
			String money = game.saveData.strings[(f ? 8 : 4) + n];
			int date = game.saveData.ints[(f ? 8 : 6) + n];
			// A date of -1 marks an empty slot, which gets a two-field entry and so cannot be
			// selected.
			if (date == -1) {
				items.addElement(new String[] { String.valueOf(id), label });
			} else {
				int size = 0;
				// If the size cannot be read, it is left at 0 and the entry is still added.
				try {
					store = SaveStore.open(0);
					size = store.sizeOf((f ? 3 : 1) + n);
				} catch (Exception ignore) {
				} finally {
					if (store != null) {
						try {
							SaveStore.close();
						} catch (Exception ignore) {
						}
					}
				}
				items.addElement(new String[] {
					String.valueOf(id),
					label,
					String.valueOf(size),
					title,
					String.valueOf(date),
					money });
			}
		} else if (id == -1) {
			// For id -1, the size shown is the sum of every record in store 0.
			int size = 0;
			try {
				store = SaveStore.open(0);
				int len = store.count();
				for (int i = 0; i < len; i++) {
					size += store.sizeOf(i);
				}
			} catch (Exception ignore) {
			} finally {
				if (store != null) {
					try {
						SaveStore.close();
					} catch (Exception ignore) {
					}
				}
			}
			items.addElement(new String[] { String.valueOf(id), label, String.valueOf(size) });
		} else if (id == -2) {
			items.addElement(new String[] { String.valueOf(id), label, String.valueOf(0) });
		} else {
			// Other negative ids get size -1, which draw() skips when it shows sizes.
			items.addElement(new String[] { String.valueOf(id), label, String.valueOf(-1) });
		}
	}

	// 弹出确认对话框.
	private void showConfirm(String message, String softkeys) {
		if (game.fontRegular != null) {
			loadAndStart(message, softkeys);
		} else {
			int style = 0;
			int p = softkeys.indexOf('\t');
			if (p != -1) {
				style = 3;
			}
			MessageDialog box = new MessageDialog(style, "消　息");
			box.setText(message);
			int r = box.show();
			if (style == 3) {
				popup = new Dialog(1);
				if (r == MessageDialog.BUTTON_YES) {
					popup.result = 0;
				} else {
					popup.result = 1;
				}
			}
		}
	}

	// 拆分待上传的数据.
	private void buildChunks() throws IOException {
		int id = Integer.parseInt(((String[])items.elementAt(pendingIndex))[0]);
		
		// 创建notes.
		String notes = "dev=" + game.platformInfo + "\n" +
			"ver109\n" +
			"err=" + game.saveData.strings[10] + "\n";
		// The last notes line names what is being sent: "system", "all", or auto/save plus the
		// slot number starting from 1, so id 11 gives "auto2".
		if (id == -1) {
			notes += FILE_SYSTEM;
		} else if (id == -2) {
			notes += "all";
		} else {
			if (id / 10 == 1) {
				notes += FILE_AUTO + (id % 10 + 1);
			} else {
				notes += FILE_SAVE + (id % 10 + 1);
			}
		}
		
		// 创建内容. 文件头为"save", '0', 版本号2.
		ByteBuilder buffer = new ByteBuilder();
		StreamUtil.writeByte(buffer, (byte)'s');
		StreamUtil.writeByte(buffer, (byte)'a');
		StreamUtil.writeByte(buffer, (byte)'v');
		StreamUtil.writeByte(buffer, (byte)'e');
		StreamUtil.writeByte(buffer, (byte)'0');
		StreamUtil.writeByte(buffer, (byte)2);
		if (id >= 0) {
			final boolean f = id / 10 == 1;
			final int n = id % 10;
			try {
				byte[] bytes = SaveStore.readRecord(0, (f ? 3 : 1) + n);
				StreamUtil.writeByte(buffer, (byte)id);
				StreamUtil.writeBytes(buffer, bytes, true);
			} catch (Exception e) {
				notes += "\nfailed-read[" + e.toString() + "]";
				id = -1; //force read all datas
			}
		}
		// This branch is also reached when a single record fails to read, so the upload falls back
		// to the full store.
		if (id == -1) {
			StreamUtil.writeByte(buffer, (byte)id);
			SaveStore store = null;
			try {
				store = SaveStore.open(0);
				final int len = store.count();
				for (int i = 0; i < len; i++) {
					StreamUtil.writeBytes(buffer, store.read(i), true);
				}
			} finally {
				if (store != null) {
					SaveStore.close();
				}
			}
		}
		if (id == -2) {
			StreamUtil.writeByte(buffer, (byte)id);
			StreamUtil.writeBytes(buffer, null, true);
			StreamUtil.writeBytes(buffer, null, true);
		}
		
		// 拆分内容.
		chunks = new Vector();
		chunks.add(new Object[] {
			notes.getBytes(),
			"info",
			String.valueOf(0) });
		int index = 0;
		int begin = 0;
		// A 60000-byte buffer yields blocks of 51200 (index 0) and 8800 (index 1), so totalChunks
		// is 3 once the info chunk is counted.
		while (begin < buffer.size()) {
			final int n = Math.min(buffer.size() - begin, BLOCK_SIZE);
			byte[] block = buffer.toBytes(begin, n);
			chunks.add(new Object[] {
				block,
				FILE_SAVE,
				String.valueOf(index) });
			begin += BLOCK_SIZE;
			index++;
		}
		totalChunks = chunks.size();
	}

	@Override public int getProperty(int key, int arg) {
		// Only the high 16 bits of the key are compared. 0x20000 (131072) is the selected row,
		// matching the 0x20000 | i tag given to each list hotspot.
		switch (key & 0xFFFF0000) {
			case 131072: {
				return selected;
			}
			default: {
				return super.getProperty(key & 0xFFFF0000, arg);
			}
		}
	}
	
	@Override public void setProperty(int key, int value) {
		switch (key & 0xFFFF0000) {
			case 131072: {
				selected = value;
				break;
			}
			default: {
				super.setProperty(key & 0xFFFF0000, value);
			}
		}
	}
	
	@Override public void draw(Canvas g) {
		super.draw(g);
		// Centres a 240 by 240 layout area on the renderer.
		g.translate((renderer.getWidth() - 240) / 2 + 0, (renderer.getHeight() - 240) / 2 + 0);
		try {
			if (AppData.isTopScene(this)) {
				{
					// The dialog height is 48 plus 35 for each slot row and 19 for each other row.
					// Four slots and "send all" give 48 + 140 + 19 = 207.
					int total = 16 + 32;
					for (int i = 0; i < items.size(); i++) {
						int id = Integer.parseInt(((String[])items.elementAt(i))[0]);
						total += (id >= 0) ? 35 : 19;
					}
					int h = total;
					int[] rect;
					try {
						rect = layoutDialog(g, 220, h, "存档数据的发送", 6, 6, 21);
					} catch (Exception e) {
						rect = new int[12];
						rect[0] = 120 - h / 2 + 15;
						rect[3] = 10;
						rect[1] = rect[3] + 220;
						rect[2] = rect[0] + h - 15;
						rect[9] = rect[3] + 6;
						rect[7] = rect[1] - 6;
						rect[6] = rect[0] + 6;
						rect[8] = rect[2] - 21;
					}
					int x = rect[9] + 10;
					int y = rect[6] + 6;
					int width;
					if (mode == MODE_LIST) {
						for (int i = 0; i < items.size(); i++) {
							String[] item = (String[])items.elementAt(i);
							boolean exists = item.length > 2;
							int id = Integer.parseInt(item[0]);
							String s = item[1];
							width = rect[7] - rect[9] - 10 - 10;
							int extra = 16;
							if (id < 0) {
								extra = 0;
							}
							if (selected == i) {
								g.setColor(200, 200, 255);
								g.fillRect(x - 6, y - 2, width + 12, extra + 16);
							}
							Ticker.addHotspot(
								g,
								3,
								x - 6,
								y - 2,
								width + 12,
								16,
								0x20000 | i,
								RectPool.getInstance().obtain(0, 0, 10, 10 + extra));
							if (exists) {
								g.setColor(30, 30, 30);
							} else {
								g.setColor(128, 128, 128);
							}
							if (id >= 0) {
								g.drawString(s, x + 20, y + (exists ? 0 : 10));
							} else {
								g.drawString(s, x, y);
							}
							if (exists) {
								int size = Integer.parseInt(item[2]);
								if (size != -1) {
									// Sizes are shown in kilobytes rounded up, so 1025 bytes
									// appear as "2k".
									g.drawAnchored((size + 1024 - 1) / 1024 + "k", rect[7] - 10, y, 4);
								}
							}
							if (id >= 0) {
								int left = x + 20 + 60;
								int w = rect[7] - 10 - 24 - left;
								g.drawAnchored(exists ? item[3] : "",
									left + w / 2,
									y,
									2);
							}
							if (id >= 0) {
								y += 16;
								if (exists) {
									int date = Integer.parseInt(item[4]);
									// The date is packed as year*10000 + month*100 + week, each
									// part counted from zero, so one is added to every part for
									// display.
									int monthDay = date % 10000;
									String args = StringUtil.format(String.valueOf(date / 10000 + 1)) + "\t" + StringUtil.padLeft(String.valueOf(monthDay / 100 + 1), 2, ' ') + "\t" + String.valueOf(monthDay % 100 + 1);
									int yearMonthDay = 66;
									g.setColorValue(Canvas.rgb(30, 30, 30));
									g.drawStyled(TextStyle.parse("10,,+2"),
										localizeFormat("<0>年<1>月<2>周", args),
										x + 24 + yearMonthDay - 72,
										y);
									String money = item[5];
									g.drawAnchored(formatMoney("万元", Long.parseLong(money)), rect[7] - 10, y, 4);
								}
							}
							if (i < items.size() - 1) {
								g.setColorValue(Canvas.rgb(206, 187, 153));
								g.drawLine(rect[9] + 2, y + 16 - 1, rect[7] - 3, y + 16 - 1);
								y += 3;
							}
							y += 16;
						}
						y = rect[8] + 4;
						g.setColor(60, 100, 200);
						g.drawTextAnchored("请选择发送的内容", 120.0F, y, 2);
					} else if (mode == MODE_SEND) {
						y = rect[6] + (rect[8] - rect[6] - 28) / 2;
						Font font = g.getFont();
						g.setColor(30, 30, 30);
						{
							String s = Localizer.translate("数据发送中");
							String p = "";
							// dotTick % 16 yields zero to three dots, one more every four frames.
							for (int dot = 4; dot < dotTick % 16; dot += 4) {
								p += ".";
							}
							int progress = 0;
							if (totalChunks != 0) {
								// The percentage is finished chunks over total chunks. With 3 in
								// total and 1 left, (3 - 1) * 100 / 3 = 66.
								progress = (totalChunks - (chunks == null ? 0 : chunks.size())) * 100 / totalChunks;
							}
							g.drawText(s + p, 105.0F - font.stringWidth(s) / 2.0F, y);
							g.drawText(progress + "%", 105.0F + font.stringWidth(s) / 2.0F + 19.0F, y);
						}
						y += 16;
						g.drawTextAnchored("请不要按压电源键。", 120.0F, y, 2);
					} else if (mode == MODE_RECV) {
						y = rect[6] + (rect[8] - rect[6] - 28) / 2;
						Font font = g.getFont();
						g.setColor(30, 30, 30);
						{
							String s = "数据接收中";
							String p = "";
							for (int dot = 4; dot < dotTick % 16; dot += 4) {
								p += ".";
							}
							int progress = 0;
							if (totalChunks != 0) {
								progress = (totalChunks - (chunks == null ? 0 : chunks.size())) * 100 / totalChunks;
							}
							g.drawText(s + p, 105.0F - font.stringWidth(s) / 2.0F, y);
							g.drawText(progress + "%", 105.0F + font.stringWidth(s) / 2.0F + 19.0F, y);
						}
						y += 16;
						g.drawTextAnchored("请不要按压电源键。", 120.0F, y, 2);
					}
				}
			}
		} finally {
			g.translate(0, 0);
		}
	}

	@Override public boolean isPausable() {
		return true;
	}
	
	@Override public boolean dispose() {
		super.dispose();
		return true;
	}
	
	/**
	 * The short sleep lets the UI thread draw a frame before the transfer begins. Any Throwable
	 * sets done to false, and the finally block clears worker so step() will act on the result.
	 */
	@Override public void run() {
		String label = "Config.URL_SP : " + UrlConfig.saveUrl;
		try {
			Thread.sleep(100);
		} catch (InterruptedException ignore) {
		}
		try {
			if (mode == MODE_SEND) {
				String url = UrlConfig.saveUrl + "&ver=109";
				// A retry after a failed send keeps the existing list and does not rebuild it.
				if (chunks == null) {
					buildChunks();
				}
				while (chunks.size() > 0) {
					final Object[] item = (Object[])chunks.elementAt(0);
					Connector.request(url + "&file=" + item[1] + "&index=" + item[2] + "&date=(" + stamp + ")", (byte[])item[0], true);
					// Completed.
					item[0] = null;
					// The chunk is removed only after the request returns, so a failed request
					// stays at the front of the list for the next attempt.
					chunks.removeElementAt(0);
				}
			} else if (mode == MODE_RECV) {
				String url = UrlConfig.saveUrl + "&ver=109&load=save.bin";
				if (chunks == null) {
					// The first request asks only for the total size. A reply starting with "NG"
					// counts as an error.
					byte[] bytes = Connector.request(url + "&size=1", null, false);
					if (1 < bytes.length && bytes[0] == 'N' && bytes[1] == 'G') {
						throw new IOException();
					}
					int size = Integer.parseInt(new String(bytes));
					chunks = new Vector();
					int begin = 0;
					while (begin < size) {
						// The last range is cut short to the remaining bytes, so a size of 60000
						// gives ranges (0, 51200) and (51200, 8800).
						final int n = begin + BLOCK_SIZE > size ? size - begin: BLOCK_SIZE;
						chunks.add(new int[] { begin, n });
						begin += BLOCK_SIZE;
					}
					totalChunks = chunks.size();
					payload = new byte[size];
				}
				while (chunks.size() > 0) {
					final int[] chunk = (int[])chunks.elementAt(0);
					byte[] block = Connector.request(url + "&pos=" + chunk[0] + "&len=" + chunk[1], null, false);
					if (1 < block.length && block[0] == 'N' && block[1] == 'G') {
						throw new IOException();
					}
					System.arraycopy(block, 0, payload, chunk[0], block.length);
					chunks.removeElementAt(0);
				}
			}
			done = true;
		} catch (Throwable e) {
			done = false;
		} finally {
			worker = null;
		}
	}

	@Override public boolean initialize() throws IOException {
		super.initialize();
		
		// Every entry added below keeps the id form that addEntry, step() and buildChunks decode.
		setMode(MODE_LIST);
		
		// 创建菜单项.
		items = new Vector();
		
		addEntry(10, localizeFormat("中断数据<0>", "1"));
		addEntry(0, localizeFormat("存档数据<0>", "1"));
		addEntry(11, localizeFormat("中断数据<0>", "2"));
		addEntry(1, localizeFormat("存档数据<0>", "2"));
		
		addEntry(-1, "发送所有数据");
		if (errorText != null) {
			addEntry(-3, "显示错误内容");
		}
		
		{
			// Builds a zero-padded local time stamp, year.MM.dd_HH.mm.ss, for example turning
			// minute 5 into "05". Every upload block of this form, including retries, carries the
			// same stamp.
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(System.currentTimeMillis()));
			String year = "" + cal.get(Calendar.YEAR);
			String month = "" + (cal.get(Calendar.MONTH) + 1);
			if (month.length() == 1) {
				month = "0" + month;
			}
			String day = "" + cal.get(Calendar.DAY_OF_MONTH);
			if (day.length() == 1) {
				day = "0" + day;
			}
			String hour = "" + cal.get(Calendar.HOUR_OF_DAY);
			if (hour.length() == 1) {
				hour = "0" + hour;
			}
			String minute = "" + cal.get(Calendar.MINUTE);
			if (minute.length() == 1) {
				minute = "0" + minute;
			}
			String second = "" + cal.get(Calendar.SECOND);
			if (second.length() == 1) {
				second = "0" + second;
			}
			stamp = year + "." + month + "." + day + "_" + hour + "." + minute + "." + second;
		}
		
		return true;
	}
	
	@Override public boolean step() throws IOException, InterruptedException {
		super.step();
		
		// A "yes" in list mode starts a new transfer with empty chunks. In send or receive mode,
		// "yes" retries with the chunks that remain and anything else drops them and goes back to
		// the list. A "no" in list mode only closes the popup.
		if (popup != null) {
			if (mode == MODE_LIST && popup.result == 0) {
				int id = Integer.parseInt(((String[])items.elementAt(selected))[0]);
				pendingIndex = selected;
				chunks = null;
				totalChunks = 0;
				if (id == -4) {
					setMode(MODE_RECV);
				} else {
					setMode(MODE_SEND);
				}
				worker = new Thread(this);
				worker.start();
			} else if (mode == MODE_SEND || mode == MODE_RECV) {
				if (popup.result == 0) {
					// 重试.
					worker = new Thread(this);
					worker.start();
				} else {
					if (chunks != null) {
						chunks.removeAllElements();
					}
					chunks = null;
					setMode(MODE_LIST);
				}
			}
			popup = null;
		}
		
		// The frame a window closes in, its key is not taken again by the list.
		if (frameCount == 0) {
			keys.clear();
		}

		// The modulo wraps before overflow so dotTick never turns negative.
		dotTick = (dotTick + 1) % Integer.MAX_VALUE;

		if (mode == MODE_LIST) {
			if (keys.isRepeated(131072)) {
				// Up and down wrap around, so moving up from row 0 of 6 lands on row 5.
				selected = (selected - 1 + items.size()) % items.size();
			} else if (keys.isRepeated(524288)) {
				selected = (selected + 1) % items.size();
			} else if (keys.isPressed(1048576)) {
				String[] item = (String[])items.elementAt(selected);
				// Entries with only two fields, which are the empty slots, ignore the select key.
				if (item.length > 2) {
					int id = Integer.parseInt(item[0]);
					if (id == -3) {
						keys.showText(errorText);
					} else if (id == -4) {
						showConfirm("接收存档数据", "确定\t取消");
					} else if (id == -1) {
						showConfirm("全部的数据一起发送", "确定\t取消");
					} else if (id == -2) {
						showConfirm("全部一起发送", "确定\t取消");
					} else {
						int n = id % 10 + 1;
						if (id / 10 == 1) {
							showConfirm(localizeFormat("发送中断数据<0> ", String.valueOf(n)), "确定\t取消");
						} else {
							showConfirm(localizeFormat("发送存档数据<0> ", String.valueOf(n)), "确定\t取消");
						}
					}
				}
			} else if (AppData.isSoftKeyPressed(3)) {
				return finish();
			}
		} else if (mode == MODE_SEND) {
			// While the worker is still running, this frame does nothing else.
			if (worker != null) {
				return true;
			} else if (done) {
				// 去除标识符.
				game.saveData.strings[10] = "";
				try {
					game.saveSystemData();
				} catch (Exception ignore) {
				}

				// 发送结束了. 谢谢您的支持.
				MessageDialog box = new MessageDialog(0, "完成");
				box.setText(
					"发送结束了。\n" +
					"谢谢您的支持。\n" +
					"今后也请继续关照示例工作室。");
				box.show();
				return finish();
			} else {
				showConfirm("发生了错误\n" + "是否重试？", "确定\t取消");
			}
		} else if (mode == MODE_RECV) {
			if (worker != null) {
				return true;
			} else if (done) {
				try {
					// A payload with the "save" header is read as magic, the '0' byte, the version
					// and the type byte, in the same order that buildChunks writes them.
					if (7 <= payload.length
						&& payload[0] == 's'
						&& payload[1] == 'a'
						&& payload[2] == 'v'
						&& payload[3] == 'e') {
						ByteArrayInputStream bis = new ByteArrayInputStream(payload);
						bis.skip(4);
						StreamUtil.readByte(bis);
						// 版本号.
						byte version = StreamUtil.readByte(bis);
						byte type = StreamUtil.readByte(bis);
						// datas.
						if (type >= 0) {
							byte[] bytes = StreamUtil.readBytes(bis);
							SaveStore.restore(bytes);
							try {
								DataRecord saveData = new DataRecord(
									AppData.defaultInts,
									AppData.defaultFlags,
									AppData.defaultLongs,
									AppData.defaultStrings,
									AppData.defaultBlobs);
								saveData.load(bytes);
								// Same packing as the list: year*10000 + month*100 + week, taken
								// from fields 1, 2 and 3 of the loaded record.
								game.saveData.ints[6] = saveData.ints[1] * 100 * 100 + saveData.ints[2] * 100 + saveData.ints[3];
								game.saveData.strings[4] = String.valueOf(saveData.longs[0]);
								game.saveData.strings[2] = saveData.strings[0];
								game.saveSystemData();
							} catch (Exception ignore) {
							}
						}
						// system.
						if (type == -1) {
							// A full-store dump is accepted only with version 2; otherwise an
							// error is shown and the form returns to the list.
							if (version != 2) {
								MessageDialog box = new MessageDialog(2, "错误");
								box.setText("数据之间没有互换性");
								box.show();
								setMode(MODE_LIST);
								return true;
							}
							SaveStore store = null;
							try {
								store = SaveStore.open(0);
								int len = store.count();
								for (int i = 0; i < len; i++) {
									byte[] bytes = StreamUtil.readBytes(bis);
									store.write(i, bytes);
									if (i != 0) {
										try {
											DataRecord saveData = new DataRecord(
												AppData.defaultInts,
												AppData.defaultFlags,
												AppData.defaultLongs,
												AppData.defaultStrings,
												AppData.defaultBlobs);
											saveData.load(bytes);
											// Records 1 to 4 update the summaries for save 1, save
											// 2, auto 1 and auto 2, in that order. Record 0 is
											// written without a summary.
											boolean f = (i == 3 || i == 4);
											boolean first = (i == 3 || i == 1);
											int n = first ? 0 : 1;
											game.saveData.ints[(f ? 8 : 6) + n] = saveData.ints[1] * 100 * 100 + saveData.ints[2] * 100 + saveData.ints[3];
											game.saveData.strings[(f ? 8 : 4) + n] = String.valueOf(saveData.longs[0]);
											game.saveData.strings[(f ? 6 : 2) + n] = saveData.strings[0];
										} catch (Exception ignore) {
										}
									}
								}
							} finally {
								if (store != null) {
									SaveStore.close();
								}
							}
							try {
								game.saveSystemData();
							} catch (Exception ignore) {
							}
						}
						if (type == -2) {
							StreamUtil.readBytes(bis);
							StreamUtil.readBytes(bis);
						}
						bis.close();
					} else {
						// Data without a header is treated as one raw record, and an empty payload
						// means nothing was found on the server.
						if (payload.length == 0) {
							MessageDialog box = new MessageDialog(0, "失败");
							box.setText("没有找到文档。");
							box.show();
							setMode(MODE_LIST);
							return true;
						}
						SaveStore.restore(payload);
						DataRecord saveData = new DataRecord(
								AppData.defaultInts,
								AppData.defaultFlags,
								AppData.defaultLongs,
								AppData.defaultStrings,
								AppData.defaultBlobs);
						saveData.load(payload);
						game.saveData.ints[6] = saveData.ints[1] * 100 * 100 + saveData.ints[2] * 100 + saveData.ints[3];
						game.saveData.strings[4] = String.valueOf(saveData.longs[0]);
						game.saveData.strings[2] = saveData.strings[0];
						game.saveSystemData();
					}
				} catch (Exception ignore) {
				}

				// 结束.
				MessageDialog box = new MessageDialog(0, "完成");
				box.setText("接收结束了。");
				box.show();

				return finish();
			} else {
				showConfirm("发生了错误\n" + "是否重试？", "确定\t取消");
			}
		}

		return true;
	}

	@Override public String toString() {
		return "SpForm:" + mode;
	}
}
