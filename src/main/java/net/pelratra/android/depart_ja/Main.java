/*
 * Boots the application: attaches the game view, initialises the frame limiter's scene list from
 * the boot form, loads soft-key and text tables from an archive into Localizer, then ticks scenes
 * until the list is empty. The static screen and autoCloseTime fields are shared between setScreen
 * and the loop: while a screen is set, channel 0 volume is 0, and the loop clears it after a
 * countdown once its state is 3 or 0. A Throwable from the loop is shown in a dialog, and once
 * game data exists it is logged to save data first.
 */
package net.pelratra.android.depart_ja;

import android.os.Bundle;

import app.AppData;
import app.archive.FrameLimiter;

import ralrarex.android.io.ResourceLoader;
import ralrarex.android.util.Archive;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Localizer;
import ralrarex.android.scene.SceneManager;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.Screen;
import ralrarex.android.ui.AudioManager;

public class Main extends IApplication {
    public static Screen screen;
    /**
     * Reset to 20 by every setScreen call; the post-decrement means the clear happens on the 21st
     * qualifying tick, as the checks see 20 down to 0.
     */
    public static int autoCloseTime;

    public static void setScreen(Screen s_) {
        AppData data = AppData.getInstance();
        AudioManager winRoot = AudioManager.getInstance();
        screen = s_;
        autoCloseTime = 20;
        if(screen == null) {
            // Restores channel 0 volume from save data scaled by 51, so a stored 5 gives 255.
            winRoot.setVolume(0, data.saveData.ints[3]*51);
        } else {
            winRoot.setVolume(0, 0);
        }
    }

    public Main() {
        // The application itself starts as the current screen, so volume begins at 0 and the
        // countdown applies to it.
        setScreen(this);
    }

    @Override
    protected final void runMainLoop() {
        AppData data = AppData.getInstance();
        GameView gm = GameView.getInstance();
        gm.setBackgroundColor(Canvas.rgb(7, 34, 66));
        FrameLimiter fl = FrameLimiter.getInstance();
        gm.attach(this);

        // Must run before the loop, whose exit test is the scene count.
        fl.init(data.bootForm);
        Archive gm_1 = null;
        try {
            //载入字符串资源
            gm_1 = new Archive(ResourceLoader.open(1, 0));
            String[] softKey = StringUtil.readLines(gm_1, "softkey.txt");
            if(softKey!=null) {
                // 按键文字
                String[][] tmp = new String[softKey.length][];
                for(int i=0; i<tmp.length; ++i) {
                    // Each line becomes a row of tab-separated cells.
                    tmp[i] = StringUtil.split(softKey[i], "\t", false);
                }
                Localizer.setSoftKeys(tmp);
            }

            String[] strRes = StringUtil.readLines(gm_1, "text.txt");
            if(strRes!=null) {
                // 文本资源
                String[][] tmp = new String[strRes.length][];
                for(int i=0; i<tmp.length; ++i) {
                    tmp[i] = StringUtil.split(strRes[i], "\t", false);
                }
                Localizer.setTexts(tmp);
            }
        } catch(Exception ex) {
        } finally {
            if(gm_1!=null)
                gm_1.close();
        }

        try {
            // Each pass advances the scenes once, until the scene manager holds none.
            while(fl.size()>0) {
                fl.tick();
                if(screen!=null && (screen.getState()==3 || screen.getState()==0)) {
                    if(autoCloseTime--<=0) {
                        setScreen(null);
                    }
                }
            }
        } catch (Throwable e) {
            // 游戏数据未载入时只显示错误，否则先把错误记录到存档再显示
            if(data.gameData==null) {
                MessageDialog messageBox = new MessageDialog(0, "错误");
                messageBox.setText("发生了①错误"+e.toString());
                messageBox.show();
                // The error report is sent only while the '#' key (bit 11) is held.
                if((gm.getHeldKeys() & 0x0800)!=0)
                    data.sendErrorReport("ERR["+e.toString()+"]");
            } else {
                String stated = "";
                // Builds one line per remaining scene, recording the scene list at the moment of
                // failure.
                for(int i=0; i<fl.size(); ++i) {
                    stated += fl.get(i).toString()+"\n";
                }
                data.saveData.strings[10] += e.toString()+":"+stated;
                // Keeps only the newest 1024 characters, so a 1500-character log keeps characters
                // from index 476 onward.
                if(data.saveData.strings[10].length()>1024)
                    data.saveData.strings[10] = data.saveData.strings[10].substring(data.saveData.strings[10].length()-1024);
                try {
                    // A failed save is ignored so the dialog still appears.
                    data.saveSystemData();
                } catch (Exception e2) {
                }
                MessageDialog messageBox = new MessageDialog(0, "错误");
                messageBox.setText("发生了②错误。"+e.toString());
                messageBox.show();
                if((gm.getHeldKeys() & 0x0800)!=0)
                    data.sendErrorReport("ERR["+e.toString()+"]");
            }

        }

        // Reached both after normal exit and after an error is reported.
        quit();
    }

    @Override
    public final void shutdown() {
        FrameLimiter.getInstance().stop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final SceneManager getSceneManager() {
        // Hands out the same singleton that runMainLoop ticks and shutdown stops.
        return FrameLimiter.getInstance();
    }
}
