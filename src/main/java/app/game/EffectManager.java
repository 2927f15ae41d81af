/*
 * Keeps one lazily created list of live effects. add appends an effect, removeFor drops every
 * effect bound to a component, and GameScreen reads, updates and prunes the same public Vector
 * while drawing.
 */
package app.game;

import java.util.Vector;

import ralrarex.android.component.Component;

public final class EffectManager {
    protected static EffectManager instance;

    public Vector<Effect> effects = new Vector<Effect>();

    private EffectManager() {
    }

    public static EffectManager getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = new EffectManager();
        return instance;
    }

    public final void add(Effect e) {
        effects.add(e);
    }

    public final void removeFor(Component target) {
        // Walks backward so that removing an element never shifts one not yet visited.
        for (int i = effects.size() - 1; i >= 0; i--) {
            Effect e = effects.elementAt(i);
            if (e.target == target) {
                effects.removeElementAt(i);
            }
        }
    }
}
