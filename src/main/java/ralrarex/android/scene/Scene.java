package ralrarex.android.scene;

import java.io.IOException;

import ralrarex.android.component.Updatable;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.GameView;

public abstract class Scene implements Updatable {
    protected int context;
    protected int state;
    protected SceneManager manager;
    protected int frameCount;
    protected String title = "";
    protected String url = "";

    public Scene(int context) {
        this.context = context;
    }

    public abstract void draw(Canvas g);

    public abstract boolean update() throws IOException;

    /**
     * Inserts the given scene right after this one; without a manager nothing happens. Always
     * returns true.
     */
    public final boolean replaceWith(Scene scene) {
        if (manager != null) {
            manager.insertAfter(this, scene);
        }

        return true;
    }

    public abstract boolean step() throws IOException, InterruptedException;

    public abstract boolean isPausable();
    public abstract boolean isTransient();

    public final void setCaption(String title, String url) {
        // Caption only changes while this scene is managed and not in state 4, the removed state.
        if (manager == null ? false : SceneManager.isActive(this)) {
            this.title = title;
            this.url = url;
            GameView.getInstance().setCaption(title, url);
        }
    }

    /**
     * Marks this scene removed through its manager; the manager drops it later.
     */
    public final boolean finish() {
        if (manager != null) {
            manager.pop(this);
        }

        return true;
    }

    public final int getSceneId() {
        return this.context;
    }
}
