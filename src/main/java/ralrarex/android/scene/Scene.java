/*
 * Base class for scenes run by SceneManager. Subclasses supply initialize, step, draw, dispose and
 * isPausable. The manager sets manager on insertion and drives state: 0 for a new scene, 1 and 2
 * for starting and stepping, 3 after step reports done, and 4 when marked for removal.
 */
package ralrarex.android.scene;

import java.io.IOException;

import ralrarex.android.component.Updatable;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.GameView;

public abstract class Scene implements Updatable {
    protected int sceneId;
    protected int state;
    protected SceneManager manager;
    protected int frameCount;
    protected String leftCaption = "";
    protected String rightCaption = "";

    public Scene(int sceneId) {
        this.sceneId = sceneId;
    }

    public abstract void draw(Canvas g);

    public abstract boolean initialize() throws IOException;

    public final boolean insertAfterThis(Scene scene) {
        if (manager != null) {
            manager.insertAfter(this, scene);
        }

        return true;
    }

    public abstract boolean step() throws IOException, InterruptedException;

    public abstract boolean isPausable();
    public abstract boolean dispose();

    public final void setCaption(String leftCaption, String rightCaption) {
        // Captions are neither stored nor shown for a scene that has no manager or is marked for
        // removal.
        if (manager == null ? false : SceneManager.isActive(this)) {
            this.leftCaption = leftCaption;
            this.rightCaption = rightCaption;
            GameView.getInstance().setCaption(leftCaption, rightCaption);
        }
    }

    public final boolean finish() {
        if (manager != null) {
            // pop only marks the scene as removed; SceneManager.tick disposes of it and removes it
            // on a later tick.
            manager.pop(this);
        }

        return true;
    }

    public final int getSceneId() {
        return this.sceneId;
    }
}
