/*
 * Stand-in for the unavailable androidx.renderscript library (no Maven registry serves it): only
 * the members BlurUtil calls, done in plain Java on the CPU.
 */
package androidx.renderscript;

import android.content.Context;

/**
 * The context that allocations and scripts are made in; the blur here needs nothing from it.
 */
public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /**
     * Does nothing, unlike RenderScript, after which the context is unusable.
     */
    public void destroy() {
    }
}
