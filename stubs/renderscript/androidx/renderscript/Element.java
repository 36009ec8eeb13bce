/*
 * Stand-in for the unavailable androidx.renderscript library (no Maven registry serves it): only
 * the members BlurUtil calls, done in plain Java on the CPU.
 */
package androidx.renderscript;

/**
 * Type of one allocation cell; only four unsigned 8-bit channels (a bitmap pixel) exist here.
 */
public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
