/*
 * Stand-in for the unavailable androidx.renderscript library (no Maven registry serves it): only
 * the members BlurUtil calls, done in plain Java on the CPU.
 */
package androidx.renderscript;

import android.content.Context;

/**
 * The context that allocations and scripts are made in; nothing can be made in it once destroyed.
 */
public class RenderScript {

    private boolean destroyed;

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
        destroyed = true;
    }

    void validate() {
        if (destroyed) {
            throw new IllegalStateException("Calling RS with no Context active.");
        }
    }
}
