/*
 * Boots the game on a separate loader thread while the UI thread animates a loading screen and
 * reacts to the result. initialize() prepares system data, clears input, loads the load.dat
 * sprites, enters state 0 and starts the thread, which runs run(). run() moves through the states
 * in one call: 0 picks 3 or 2, 3 fetches version data, 2 loads sprite sheets and text tables and
 * counts progress. It ends in 5 on success or in 4 with an error status. step() polls the volatile
 * bootState: in 4 it shows the error, in 5 it checks the fetched response and either keeps only
 * the title form or enters 6, which exits the app. draw() shows progress in states 2 and 3.
 */
package app.archive;

import app.AppData;
import app.battle.MathUtil;
import game.ApartArea;
import game.Customer;
import game.Customer2;
import game.Facility;
import game.GameState;
import game.ItemRecord;
import game.Project;
import game.RouteTable;
import game.StatusRecord;
import game.TextEvent;
import game.Triangle;
import ralrarex.app.config.UrlConfig;
import ralrarex.android.data.DataPack;
import ralrarex.android.io.ResourceLoader;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.GameView;
import ralrarex.android.util.Archive;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;

public final class BootForm extends BaseForm implements Runnable {
  /**
   * One row per boot state from 0 to 6, holding two indexes into AppData.labelStrings for the
   * caption. Every row is {0, 0}, so every state sets the same caption pair, and a state above 6
   * would overflow the table.
   */
  private static final int[][] stepTable = {
    {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
  /**
   * Set by run() when loading fails and shown in the fallback message box. errorCode is 3 for a
   * failure in state 0, 1 for the network fetch and 2 for data loading.
   */
  public static String errorMessage = null;
  public static int errorCode = 0;
  protected FrameLimiter frameLimiter;
  protected GameView uiManager;

  protected AppData gameData;

  private Dialog errorPage;
  private SpriteSet assets;
  /**
   * Written by the loader thread through enterState() and, for state 6, by the UI thread, so it is
   * volatile to keep step() and draw() from reading a stale value.
   */
  private volatile int bootState;
  private int dotTick;
  private String statusText;
  /**
   * Stays null unless the state 3 fetch succeeded; step() then goes straight to the title form in
   * state 5.
   */
  private byte[] response;
  private Exception loadError;
  private Thread loaderThread;
  private int loadingFrame;
  /**
   * Progress counters written by the loader thread and read by draw() on the UI thread.
   */
  private volatile int loadDone;
  private volatile int loadTotal;

  public BootForm() {
    super(0);
  }

  /**
   * Also resets dotTick, so the dot animation restarts at each state change. The loader thread calls
   * this too, not only the UI thread.
   */
  private void enterState(int state) {
    int[] steps = stepTable[state];
    setCaption(AppData.labelStrings[steps[0]], AppData.labelStrings[steps[1]]);
    bootState = state;
    dotTick = 0;
  }

  private void drawLoading(Canvas g, String msg, int done, int total) {
    g.setColor(Canvas.rgb(11, 180, 255));
    // draw() has already translated the origin, so this 240 by 240 area is centered on screen.
    g.fillRect(0.0F, 0.0F, 240.0F, 240.0F);
    g.drawImage(assets.images[0], 45.0F, 98.0F);
    assets.animations[0].draw(g, 95.0F, 225.0F, assets.images, 5);
    // The progress pair chooses the animation frame for the second draw of animation 0.
    int cells = MathUtil.interpolateClampedInt(done, 0, total, 0, 2, true);
    assets.animations[0].draw(g, 145.0F, 106.0F, assets.images, cells);
    // Alternates between two image regions every four frames: loadingFrame 0 to 3 draws the first,
    // 4 to 7 the second.
    if ((this.loadingFrame % 8) / 4 == 0) {
      g.drawRegion(assets.images[1], 167.0F, 122.0F, 90, 0, 25, 24);
    } else {
      g.drawRegion(assets.images[1], 177.0F, 123.0F, 116, 0, 16, 23);
    }
    // With total 0 no bar is drawn, which also avoids dividing by zero. Example: done 15 of total
    // 23 gives a bar 15*72/23 = 46 px wide.
    if (total > 0) {
      g.setColor(Canvas.rgb(64, 40, 50));
      g.fillRect(58.0F, 130.0F, done * 72 / total, 4.0F);
      g.setColor(Canvas.rgb(234, 63, 60));
      g.fillRect(58.0F, 129.0F, done * 72 / total, 1.0F);
      g.setColor(Canvas.rgb(235, 82, 80));
      g.fillRect(58.0F, 130.0F, done * 72 / total, 1.0F);
      g.setColor(Canvas.rgb(235, 110, 107));
      g.fillRect(58.0F, 131.0F, done * 72 / total, 1.0F);
      g.setColor(Canvas.rgb(237, 139, 138));
      g.fillRect(58.0F, 132.0F, done * 72 / total, 1.0F);
    }
    g.setColor(Canvas.rgb(20, 60, 120));
    g.drawString(msg, 58.0F, 110.0F);
    g.setColor(Canvas.rgb(240, 240, 240));
    g.drawString(msg, 58.0F, 109.0F);
  }

  @Override
  public int getProperty(int id, int value) {
    return 0;
  }

  @Override
  public void draw(Canvas g) {
    super.draw(g);
    g.setColor(Canvas.rgb(11, 180, 255));
    g.fillRect(0.0F, 0.0F, renderer.getWidth(), renderer.getHeight());
    // Centers the 240 by 240 layout. On a 480 pixel wide view, for example, the x offset is (480 -
    // 240) / 2 = 120.
    g.translate(
        (renderer.getWidth() - 240) / 2,
        (renderer.getHeight() - 240) / 2);
    // States 0, 4, 5 and 6 draw only the background. State 3 passes 0 of 0, so no bar is drawn
    // while the version check runs.
    switch (bootState) {
    case 0:
      break;
    case 2: {
      String msg = Localizer.get("\u73bb\u7483\u5fc3\u6c49\u5316\u4e2d");
      // dotTick cycles 0..15, so this adds 0 to 3 dots. For example, dotTick 13 passes dotIdx 4, 8 and
      // 12, which adds 3 dots.
      for (int dotIdx = 4; dotIdx < dotTick; dotIdx += 4) {
        msg = msg + ".";
      }
      drawLoading(g, msg, loadDone, loadTotal);
    } break;
    case 3: {
      String msg = Localizer.get("\u73bb\u7483\u5fc3\u7834\u89e3\u4e2d");
      for (int dotIdx = 4; dotIdx < dotTick; dotIdx += 4) {
        msg = msg + ".";
      }
      drawLoading(g, msg, 0, 0);
    } break;
    }
    g.translate(0, 0);
  }

  @Override
  public boolean initialize() throws IOException {
    super.initialize();
    gameData = AppData.getInstance();
    uiManager = GameView.getInstance();
    frameLimiter = FrameLimiter.getInstance();
    // With no stored system data, reads two entries from pack 0, closes every pack if one was
    // opened, then creates and saves fresh save data.
    if (!gameData.loadSystemData()) {
      DataPack.init();
      DataPack pack = null;
      try {
        pack = DataPack.open(0);
        pack.next();
        pack.next();
      } finally {
        if (pack != null) {
          DataPack.closeAll();
        }
      }
      gameData.initSaveData();
      gameData.saveSystemData();
    }
    // Drops input left over from before the boot screen so it cannot trigger the vibrate toggle or
    // the error keys.
    uiManager.clearKeys();
    uiManager.clearTouches();
    uiManager.clearEvents();
    assets = new SpriteSet();
    // Must load before draw(), which uses images 0 and 1 and animation 0 of this set.
    assets.load(ResourceLoader.open("load.dat"));
    // Set before the thread starts, so run() begins with its state 0 block.
    enterState(0);
    statusText = null;
    response = null;
    // Loading runs in run() on this thread; step() only polls bootState, which the thread changes.
    loaderThread = new Thread(this);
    loaderThread.start();
    return true;
  }

  @Override
  public void setProperty(int id, int nh) {}

  @Override
  public boolean step() throws IOException, InterruptedException {
    boolean el = true;
    super.step();

    // Key 2 toggles the vibrate setting at any boot state.
    if (uiManager.isKeyPressed(2)) {
      UrlConfig.vibrateEnabled = !UrlConfig.vibrateEnabled;
    }
    dotTick = (dotTick + 1) % 16;
    // Wraps before overflowing, so the modulo in drawLoading never sees a negative value.
    loadingFrame = (loadingFrame + 1) % Integer.MAX_VALUE;
    // Error state, handled in three ways. If the dialog is already shown, key bit 0x800 sends an
    // error report and all scenes are finished. If the fonts have loaded, a Dialog is built once
    // from statusText. Otherwise a system MessageDialog is used, and bit 0x800 opens an
    // ArchiveSendForm.
    if (bootState == 4) {
      if (errorPage != null) {
        if ((uiManager.getKeyState() & 0x800) != 0) {
          gameData.sendErrorReport("ERR[" + loadError + "]");
        }
        el = frameLimiter.finishAll();
      } else if (gameData.fontRegular != null) {
        errorPage = Dialog.create(statusText);
        el = frameLimiter.insertAfter(null, errorPage);
      } else {
        // fonts are not loaded yet, so fall back to a system message box
        MessageDialog dlg = new MessageDialog(0,
            Localizer.get("\u9519\u8bef") + " errcode : " + errorCode + "  " + errorMessage);
        dlg.setText(statusText);
        dlg.show();
        frameLimiter.finishAll();
        if ((uiManager.getKeyState() & 0x800) != 0) {
          frameLimiter.insertAfter(null, new ArchiveSendForm(loadError));
        }
      }
    } else if (bootState == 6) {
      String path = AppData.stampText;
      GameView.exitApp();
      el = frameLimiter.finishAll();
    } else {
      // Success state. A null response skips the version check and keeps only the title form.
      if (bootState == 5) {
        if (response == null) {
          frameLimiter.keepOnly(gameData.titleForm);
        } else {
          String str = new String(response);
          String[] tokens = StringUtil.split(str, "\n");
          // the second line of the response holds the required version
          if (Integer.parseInt(tokens[1]) > 109) {
            // Setting the counter to 1 makes the next boot load normally and decrement it to 0, so
            // the boot after that checks the server again.
            gameData.saveData.ints[5] = 1;
            gameData.saveSystemData();
            frameLimiter.insertAfter(null, Dialog.create(
                "\u8bf7\u524d\u5f80\u66f4\u65b0\u5e94\u7528"));
            // State 6 makes the next step() exit the app after the dialog was inserted.
            enterState(6);
          } else {
            frameLimiter.keepOnly(gameData.titleForm);
          }
        }
      }
      // Throttles polling while the loader thread is still working.
      Thread.sleep(50L);
    }
    return el;
  }

  @Override
  public boolean isPausable() {
    return super.isPausable();
  }

  @Override
  public boolean dispose() {
    super.dispose();
    // Guarded because dispose() can run when initialize() never loaded the set.
    if (assets != null) {
      assets.dispose();
    }
    assets = null;
    return true;
  }

  @Override
  public void run() {
    // Reset first, so a bar from an earlier run is not drawn while the new run starts.
    loadTotal = 0;
    loadDone = 0;
    try {
      // Each block tests bootState again, so one call can fall through 0, 3 and 2 in order and end
      // in 5. Any block that fails returns early in state 4.
      if (bootState == 0) {
        System.gc();
        try {
          // Raises the stored value to 109 when it is lower and saves it. A higher value is left
          // unchanged.
          if (gameData.saveData.ints[0] < 109) {
            gameData.saveData.ints[0] = 109;
            gameData.saveSystemData();
          }
          // saveData.ints[5] counts down successful loads. Once it reaches 0 or below, the server is
          // contacted again.
          if (gameData.saveData.ints[5] <= 0) {
            enterState(3);
          } else {
            enterState(2);
          }
        } catch (Exception ex) {
          loadError = ex;
          statusText = "\u8bfb\u53d6\u5931\u8d25\u3002";
          errorMessage = ex.getMessage();
          errorCode = 3;
          enterState(4);
          return;
        }
      }
      if (bootState == 3) {
        try {
          response = AppData.fetchVersionInfo("-1", "0");
          // The counter restarts at 30 and the state 2 block below lowers it to 29 in this same
          // run. That leaves 29 boots without a server check before it reaches 0 again.
          gameData.saveData.ints[5] = 30;
          gameData.saveSystemData();
          enterState(2);
        } catch (Exception ex) {
          loadError = ex;
          // errorMessage is not set here, so the message box shows whatever value it held before.
          statusText = AppData.getNetworkError();
          errorCode = 1;
          enterState(4);
          return;
        }
      }
      if (bootState == 2) {
        try {
          // The progress bar measures loadDone against 23, the steps below that each add one.
          loadTotal = 23;
          loadDone = 0;
          String[] scriptTasks = new String[]{
              "g00.dat", "g01.dat", "g02.dat", "g03.dat", "g04.dat"};
          try {
            DataPack pack = DataPack.open(1);
            // Each sheet disposes the one it replaces before loading, so repeated boots release
            // the older sheets. The entries are read in order, from 1 to 7, from pack 1.
            if (gameData.fontRegular != null) {
              gameData.fontRegular.dispose();
            }
            gameData.fontRegular = new SpriteSet();
            gameData.fontRegular.load(DataPack.readEntry(1, 1));
            loadDone++;
            if (gameData.spriteSheet != null) {
              gameData.spriteSheet.dispose();
            }
            gameData.spriteSheet = new SpriteSet();
            gameData.spriteSheet.load(DataPack.readEntry(1, 2));
            loadDone++;
            if (gameData.iconSheet != null) {
              gameData.iconSheet.dispose();
            }
            gameData.iconSheet = new SpriteSet();
            gameData.iconSheet.load(DataPack.readEntry(1, 3));
            loadDone++;
            if (gameData.frameSheet != null) {
              gameData.frameSheet.dispose();
            }
            gameData.frameSheet = new SpriteSet();
            gameData.frameSheet.load(DataPack.readEntry(1, 4));
            loadDone++;
            if (gameData.panelSheet != null) {
              gameData.panelSheet.dispose();
            }
            gameData.panelSheet = new SpriteSet();
            gameData.panelSheet.load(DataPack.readEntry(1, 5));
            loadDone++;
            if (gameData.stampSheet != null) {
              gameData.stampSheet.dispose();
            }
            gameData.stampSheet = new SpriteSet();
            gameData.stampSheet.load(DataPack.readEntry(1, 6));
            loadDone++;
            if (gameData.titleForm.sheet != null) {
              gameData.titleForm.sheet.dispose();
            }
            gameData.titleForm.sheet = new SpriteSet();
            gameData.titleForm.sheet.load(DataPack.readEntry(1, 7));
            loadDone++;
            if (gameData.tileSheet != null) {
              gameData.tileSheet.dispose();
            }
            gameData.tileSheet = null;
            gameData.tileSheet = new SpriteSet();
            // Unlike the sheets above, this one is loaded from AppData.packEntries rather than
            // through readEntry.
            gameData.tileSheet.load(AppData.packEntries[1][8]);
            // Parts in tilePartsMode0 are reset and set to mode 0. The mode 1 loop runs
            // afterwards, so a part listed in both ends in mode 1.
            for (int idx = 0; idx < AppData.tilePartsMode0.length; idx++) {
              gameData.tileSheet.parts[AppData.tilePartsMode0[idx]].reset();
              gameData.tileSheet.parts[AppData.tilePartsMode0[idx]].setMode(0);
            }
            for (int idx = 0; idx < AppData.tilePartsMode1.length; idx++) {
              gameData.tileSheet.parts[AppData
                  .tilePartsMode1[idx]].setMode(1);
            }
            // Entry 0 of pack 1 is an archive holding every text table read below. It stays open
            // until ar.close().
            byte[] assetBuf = pack.read(0);
            Archive ar = new Archive(assetBuf);
            loadDone++;

            // Each text table gives one record per line, so each array is as long as its file.
            String[] tenant_names = StringUtil.readLines(ar, "tenant.txt");
            gameData.tenantTypes = new Customer[tenant_names.length];
            for (int idx = 0; idx < gameData.tenantTypes.length; idx++) {
              gameData.tenantTypes[idx] = new Customer(idx, tenant_names[idx]);
            }

            // Places each tenant type at its id (the first id is 0), so later lookups can use the id as index.
            gameData.tenantTypes = (Customer[]) AppData.indexById(
                gameData.tenantTypes, 0);
            loadDone++;

            // Must run after tenantTypes is filled, since it derives weights from those records.
            GameState.getInstance().calcWeights();

            String[] internet_names = StringUtil.readLines(ar, "service.txt");
            gameData.serviceTypes = new ItemRecord[internet_names.length];
            for (int idx = 0; idx < gameData.serviceTypes.length; idx++) {
              gameData.serviceTypes[idx] = new ItemRecord(internet_names[idx]);
            }
            loadDone++;

            String[] buy_names = StringUtil.readLines(ar, "sp_floor.txt");
            gameData.shopTables = new Triangle[buy_names.length];
            for (int idx = 0; idx < gameData.shopTables.length; idx++) {
              gameData.shopTables[idx] = new Triangle(buy_names[idx]);
            }
            loadDone++;

            String[] area_names = StringUtil.readLines(ar, "apart_area.txt");
            gameData.areas = new ApartArea[area_names.length];
            for (int idx = 0; idx < gameData.areas.length; idx++) {
              gameData.areas[idx] = new ApartArea(area_names[idx]);
            }
            loadDone++;

            String[] diary_names = StringUtil.readLines(ar, "apart_project2.txt");
            gameData.projects = new Project[diary_names.length];
            for (int idx = 0; idx < gameData.projects.length; idx++) {
              gameData.projects[idx] = new Project(diary_names[idx]);
            }

            loadDone++;
            // Needs areas and projects both loaded, so these two files must be read first.
            ApartArea.assignProjects(gameData.areas,
                gameData.projects);

            String[] member_names = StringUtil.readLines(ar, "customer.txt");
            gameData.guestSlots = new Customer2[member_names.length];
            for (int idx = 0; idx < gameData.guestSlots.length; idx++) {
              gameData.guestSlots[idx] = new Customer2(member_names[idx]);
            }

            // Runs only after guestSlots is filled from customer.txt.
            Customer2.assignSpecialCharaIds();

            loadDone++;

            String[] league2_names = StringUtil.readLines(ar, "customer_comment.txt");
            gameData.customerComments = new TextEvent[league2_names.length];
            for (int idx = 0; idx < gameData.customerComments.length; idx++) {
              gameData.customerComments[idx] = new TextEvent(league2_names[idx]);
            }
            loadDone++;

            String[] keikoman_names = StringUtil.readLines(ar, "clerk.txt");
            gameData.staffs = new Facility[keikoman_names.length];
            for (int idx = 0; idx < gameData.staffs.length; idx++) {
              gameData.staffs[idx] = new Facility(keikoman_names[idx]);
            }
            loadDone++;

            String[] rank_categories = StringUtil.readLines(ar, "ranking_eva.txt");
            gameData.rooms = new StatusRecord[rank_categories.length];
            for (int idx = 0; idx < gameData.rooms.length; idx++) {
              gameData.rooms[idx] = new StatusRecord(rank_categories[idx]);
            }
            loadDone++;

            InputStream ris = null;
            try {
              ris = ar.open("manual.txt");
              byte[] text_buf = StreamUtil.readAll(ris);
              gameData.manualTexts = StringUtil.split(new String(text_buf), "|");
            } finally {
              if (ris != null) {
                ris.close();
              }
            }
            loadDone++;

            InputStream ris2 = null;
            try {
              ris2 = ar.open("talk.txt");
              byte[] text_buf = StreamUtil.readAll(ris2);
              AppData.talkTexts = StringUtil.split(new String(text_buf), "|");
            } finally {
              if (ris2 != null) {
                ris2.close();
              }
            }
            loadDone++;

            InputStream ris3 = null;
            try {
              ris3 = ar.open("news.txt");
              byte[] text_buf = StreamUtil.readAll(ris3);
              // Each news entry is split on tabs into id, player name and shop name. For example,
              // "12\tA\tB" stores id 12, player A and shop B. An entry with fewer than three
              // fields, or a non-numeric id, throws and ends the boot in state 4.
              String[] news_entries = StringUtil.split(new String(text_buf), "|");
              gameData.newsIds = new int[news_entries.length];
              gameData.playerNames = new String[news_entries.length];
              gameData.shopNames = new String[news_entries.length];
              for (int idx = 0; idx < news_entries.length; idx++) {
                String[] fields = StringUtil.split(
                    news_entries[idx], "\t");
                gameData.newsIds[idx] = Integer.parseInt(fields[0]);
                gameData.playerNames[idx] = fields[1];
                gameData.shopNames[idx] = fields[2];
              }
            } finally {
              if (ris3 != null) {
                ris3.close();
              }
            }
            loadDone++;

            String[] room_names = StringUtil.readLines(ar, "events.txt");
            gameData.scenes = new RouteTable[room_names.length];
            for (int idx = 0; idx < room_names.length; idx++) {
              gameData.scenes[idx] = new RouteTable(room_names[idx]);
            }
            // Same placing by id as the tenant types, this time with the first id 1.
            gameData.scenes = (RouteTable[]) AppData.indexById(
                gameData.scenes, 1);
            loadDone++;

            InputStream ris4 = null;
            try {
              ris4 = ar.open("evtmsgs.txt");
              byte[] text_buf = StreamUtil.readAll(ris4);
              gameData.eventMessages = StringUtil.split(
                  new String(text_buf), "|");
            } finally {
              if (ris4 != null) {
                ris4.close();
              }
            }
            loadDone++;

            // Point.initialize() runs only after the archive is closed and every table is loaded.
            ar.close();
            Point.initialize();
            loadDone++;
            // resize the saved per-customer levels to the current customer count
            if (gameData.saveData.blobs[2].length < gameData.guestSlots.length) {
              // Example: 40 saved bytes and 45 customers copy all 40 bytes into a 45-byte array,
              // and the 5 new levels start at 0.
              byte[] levels = new byte[gameData.guestSlots.length];
              System.arraycopy(gameData.saveData.blobs[2],
                  0, levels, 0, gameData.saveData.blobs[2].length);
              gameData.saveData.blobs[2] = levels;
            }
            if (gameData.saveData.blobs[2].length > gameData.guestSlots.length) {
              // Example: 50 saved bytes and 45 customers keep only the first 45 bytes.
              byte[] levels = new byte[gameData.guestSlots.length];
              System.arraycopy(gameData.saveData.blobs[2],
                  0, levels, 0, gameData.guestSlots.length);
              gameData.saveData.blobs[2] = levels;
            }
            // Raises each level from Customer2.baseIndex up to the minimum its flags demand: 2 if
            // flag 2 is set, else 1 if flag 1 is set, else 0. Higher saved levels are never
            // lowered.
            for (int idx = Customer2.baseIndex; idx < gameData.guestSlots
                .length; idx++) {
              int minLevel;
              if (BitFlags.isSet(gameData.guestSlots[idx].flags, 2)) {
                minLevel = 2;
              } else {
                if (BitFlags.isSet(gameData.guestSlots[idx].flags, 1)) {
                  minLevel = 1;
                } else {
                  minLevel = 0;
                }
              }
              if (idx < gameData.saveData.blobs[2].length
                  && gameData.saveData.blobs[2][idx] < minLevel) {
                gameData.saveData.blobs[2][idx] = (byte) minLevel;
              }
            }
          } catch (Exception ex) {
            // Rethrown so the outer handler below records the error and enters state 4.
            ex.printStackTrace();
            throw ex;
          }

          // Counts down toward the next server check; see the saveData.ints[5] check above.
          gameData.saveData.ints[5]--;
          // Saved right away, so the lowered counter persists even if the game stops before
          // reaching the title.
          gameData.saveSystemData();
        } catch (Exception ex) {
          loadError = ex;
          statusText = "\u8bfb\u53d6\u5931\u8d25\u3002";
          errorCode = 2;
          errorMessage = ex.getMessage();
          enterState(4);
          return;
        }
      }
      // Reached only when no block returned early.
      enterState(5);
    } finally {
      // Runs on every exit, including the early returns in state 4.
      loaderThread = null;
    }
  }

  @Override
  public final String toString() {
    // Reports the current boot state, for example "BootForm:2" during loading.
    return "BootForm:" + bootState;
  }
}
