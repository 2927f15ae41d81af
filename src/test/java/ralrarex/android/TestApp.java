package ralrarex.android;

import ralrarex.android.scene.SceneManager;
import ralrarex.android.ui.IApplication;

/** The smallest application the framework runs in: its game loop ends at once. */
public class TestApp extends IApplication {
    public final SceneManager scenes = new SceneManager() {
    };

    @Override
    protected void runMainLoop() {
    }

    @Override
    public void shutdown() {
    }

    @Override
    public SceneManager getSceneManager() {
        return scenes;
    }
}
