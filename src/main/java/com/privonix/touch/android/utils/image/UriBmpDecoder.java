/*
 * Public front end for asynchronous region decoding. decode lazily creates a Decoder bound to this
 * object's Handler and callback, then queues the request. cancel deactivates and drops it, so the
 * next decode starts a fresh one. Results reach Callback.onResult on the thread that created this
 * object.
 */
package com.privonix.touch.android.utils.image;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;

public class UriBmpDecoder {
    /**
     * The no-argument Handler binds to the creating thread's Looper, so construction must happen
     * on a thread that has one.
     */
    private final Handler handler = new Handler();
    private final Callback clientCallback;
    private Decoder decoder;

    public UriBmpDecoder(Callback clientCallback) {/*work in main thread*/
        this.clientCallback = clientCallback;
    }

    public void decode(UriBmpDecoder.DecodeOptions decodeOptions) {
        if (decoder == null) {
            decoder = new Decoder(handler, clientCallback);
        }
        decoder.executeNext(decodeOptions);
    }

    /**
     * The old thread may finish its current step, but it publishes nothing more.
     */
    public void cancel() {
        if (decoder != null){
            decoder.cancel();
            decoder = null;
        }
    }

    public interface Callback {
        public void onResult(Result result);
    }

    /**
     * Either a success, with bmp and the whole picture's post-rotation size, or a failure, with
     * error set, bmp null and both sizes -1.
     */
    public static class Result {
        public final DecodeOptions decodeOptions;
        public final Bitmap bmp;
        public final int postRotatedWidth;
        public final int postRotatedHeight;
        public final Throwable error;

        Result(DecodeOptions decodeOptions, Bitmap bmp, int postRotatedWidth, int postRotatedHeight) {
            this.decodeOptions = decodeOptions;
            this.bmp = bmp;
            this.postRotatedWidth = postRotatedWidth;
            this.postRotatedHeight = postRotatedHeight;
            this.error = null;
        }

        Result(DecodeOptions decodeOptions, Throwable error) {
            this.decodeOptions = decodeOptions;
            this.error = error;
            bmp = null;
            postRotatedWidth = -1;
            postRotatedHeight = -1;
        }
    }

    public static class DecodeOptions {
        final int rotation;
        public final Uri uri;
        public final int aproxWidth;
        public final int aproxHeight;
        public final RectF region;

        /**
         * @param region - crop region in normalized (0..1) coordinates of the unrotated picture
         */
        public DecodeOptions(int rotation, Uri uri, int aproxWidth, int aproxHeight, RectF region) {
            // Only multiples of 90 no greater than 270 pass.
            if ((rotation % 90) != 0)
                throw new Error("Invalid rotation");
            if (rotation > 270)
                throw new Error("Invalid rotation");

            this.rotation = rotation;
            this.uri = uri;
            this.aproxWidth = aproxWidth;
            this.aproxHeight = aproxHeight;
            this.region = region;
        }

        /**
         * Maps the normalized region through the rotation onto the picture as stored, then scales
         * to pixels, truncating toward zero. With rotation 90, region (0,0,0.5,1) becomes
         * (0,0.5,1,1), which on a 4000x3000 picture is Rect(0,1500,4000,3000). Rotation 0 uses the
         * region itself.
         */
        Rect getAbsoluteRotatedRegion(int pictureWidth, int pictureHeight) {
            RectF rotatedRegion = new RectF();
            if (rotation == 90) {
                rotatedRegion.left = region.top;
                rotatedRegion.top = 1 - region.right;
                rotatedRegion.right = region.bottom;
                rotatedRegion.bottom = 1 - region.left;
            } else if (rotation == 180) {
                rotatedRegion.left = 1 - region.right;
                rotatedRegion.top = 1 - region.bottom;
                rotatedRegion.right = 1 - region.left;
                rotatedRegion.bottom = 1 - region.top;
            } else if (rotation == 270) {
                rotatedRegion.left = 1 - region.bottom;
                rotatedRegion.top = region.left;
                rotatedRegion.right = 1 - region.top;
                rotatedRegion.bottom = region.right;
            } else {
                rotatedRegion = region;
            }

            Rect absoluteRotatedRegion = new Rect();
            absoluteRotatedRegion.left = (int) (pictureWidth * rotatedRegion.left);
            absoluteRotatedRegion.right = (int) (pictureWidth * rotatedRegion.right);
            absoluteRotatedRegion.top = (int) (pictureHeight * rotatedRegion.top);
            absoluteRotatedRegion.bottom = (int) (pictureHeight * rotatedRegion.bottom);

            return absoluteRotatedRegion;
        }

    }
}
