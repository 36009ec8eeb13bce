/*
 * Stand-in for the unavailable androidx.renderscript library (no Maven registry serves it): only
 * the members BlurUtil calls, done in plain Java on the CPU.
 */
package androidx.renderscript;

/**
 * Gaussian blur of an allocation into another of the same size: sigma is 0.4 * radius + 0.6, the
 * kernel reaches ceil(radius) pixels to each side, edge pixels are repeated past the border, and
 * colours are blurred premultiplied by alpha.
 */
public class ScriptIntrinsicBlur {

    private float radius;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    /**
     * The element is ignored; RenderScript rejects elements other than U8 and U8_4.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    /**
     * RenderScript throws unless 0 < radius <= 25; this stub does not check it, and 0 gives a
     * single weight of 1, leaving the image as it was apart from rounding.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int width = input.width;
        int height = input.height;
        float[] kernel = createKernel();
        float[] source = toPremultipliedChannels(input.pixels);
        // Separable: a horizontal pass, then a vertical pass over its result.
        float[] horizontal = convolve(source, width, height, kernel, 1, 0);
        float[] blurred = convolve(horizontal, width, height, kernel, 0, 1);
        toPixels(blurred, output.pixels);
    }

    private float[] createKernel() {
        float sigma = 0.4f * radius + 0.6f;
        int reach = (int) Math.ceil(radius);
        float[] kernel = new float[reach * 2 + 1];
        float sum = 0;
        for (int i = -reach; i <= reach; i++) {
            float weight = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            kernel[i + reach] = weight;
            sum += weight;
        }
        // Normalised so the weights add up to 1 and a plain colour stays unchanged.
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }

    /**
     * Four floats per pixel: alpha, then red, green and blue multiplied by alpha / 255.
     */
    private static float[] toPremultipliedChannels(int[] pixels) {
        float[] channels = new float[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int alpha = pixel >>> 24;
            float factor = alpha / 255f;
            channels[i * 4] = alpha;
            channels[i * 4 + 1] = ((pixel >> 16) & 0xff) * factor;
            channels[i * 4 + 2] = ((pixel >> 8) & 0xff) * factor;
            channels[i * 4 + 3] = (pixel & 0xff) * factor;
        }
        return channels;
    }

    private static void toPixels(float[] channels, int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            float alpha = channels[i * 4];
            int a = clampChannel(alpha);
            if (a == 0) {
                pixels[i] = 0;
                continue;
            }
            int r = clampChannel(channels[i * 4 + 1] * 255f / alpha);
            int g = clampChannel(channels[i * 4 + 2] * 255f / alpha);
            int b = clampChannel(channels[i * 4 + 3] * 255f / alpha);
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
    }

    private static int clampChannel(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * One pass along (stepX, stepY), which is (1, 0) for rows or (0, 1) for columns.
     */
    private static float[] convolve(float[] channels, int width, int height, float[] kernel, int stepX, int stepY) {
        float[] result = new float[channels.length];
        int reach = kernel.length / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int target = (y * width + x) * 4;
                for (int k = -reach; k <= reach; k++) {
                    int sampleX = Math.max(0, Math.min(width - 1, x + k * stepX));
                    int sampleY = Math.max(0, Math.min(height - 1, y + k * stepY));
                    int sample = (sampleY * width + sampleX) * 4;
                    float weight = kernel[k + reach];
                    for (int c = 0; c < 4; c++) {
                        result[target + c] += weight * channels[sample + c];
                    }
                }
            }
        }
        return result;
    }
}
