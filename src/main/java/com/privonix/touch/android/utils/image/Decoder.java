/*
 * Runs decode requests one at a time on a background thread. executeNext stores each request in
 * the provider and starts a thread only if none is running. run then loops: it takes each request,
 * opens the URI, decodes the requested region downsampled to a pixel budget, rotates it, and posts
 * a Result through the handler to the client callback. The isRunning monitor makes the handoff and
 * the loop's exit atomic. isActive is checked between steps and again before delivery, so cancel
 * stops further work and results.
 */
package com.privonix.touch.android.utils.image;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Handler;

import com.privonix.touch.android.App;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

class Decoder implements Runnable {
    private final DecodeOptionsProvider decodeOptionsProvider = new DecodeOptionsProvider();
    /**
     * Starts true and only ever goes to false, so a cancelled instance never runs or publishes
     * again.
     */
    private final AtomicBoolean isActive = new AtomicBoolean(true);
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private final Handler handler;
    private final UriBmpDecoder.Callback clientCallback;

    Decoder(Handler handler, UriBmpDecoder.Callback clientCallback) {
        this.handler = handler;
        this.clientCallback = clientCallback;
    }

    void executeNext(UriBmpDecoder.DecodeOptions decodeOptions) {
        if (isActive()) {
            // run holds this same lock while it takes a request and decides whether to exit.
            // Storing the request and testing isRunning under it means a request is either picked
            // up by the running loop or starts a new thread.
            synchronized (isRunning) {
                decodeOptionsProvider.set(decodeOptions);
                if (isRunning.get() == false) {
                    isRunning.set(true);
                    new Thread(this).start();
                }
            }
        }
    }

    void cancel(){
        isActive.set(false);
    }

    boolean isActive(){
        return isActive.get();
    }

    @Override
    public void run() {
        // Declared outside the loop so the cleanup after the break can release the stream and
        // decoder left open by the latest iteration.
        InputStream inputStream = null;
        BitmapRegionDecoder bitmapRegionDecoder = null;
        while (true) {
            UriBmpDecoder.DecodeOptions decodeOptions;
            synchronized (isRunning) {
                decodeOptions = decodeOptionsProvider.get();
                if (decodeOptions == null || isActive() == false) {
                    isRunning.set(false);
                    return;
                }
            }

            try {
                ContentResolver cr = App.getContext().getContentResolver();
                inputStream = cr.openInputStream(decodeOptions.uri);
            } catch (FileNotFoundException e) {
                new ResultPublisher(decodeOptions, e).tryPublish();
                continue;
            }
            if (isActive() == false){
                closeStream(inputStream);
                isRunning.set(false);
                return;
            }
            try {
                bitmapRegionDecoder = BitmapRegionDecoder.newInstance(inputStream, false);
                if (bitmapRegionDecoder == null)
                    throw new Throwable("Couldn't create instance of BitmapRegionDecoder");
            } catch (Throwable t) {
                closeStream(inputStream);
                new ResultPublisher(decodeOptions, t).tryPublish();
                continue;
            }
            if (isActive() == false){
                // Leaves the loop with the stream and region decoder still open; they are released
                // after the loop.
                break;
            }

            final int pictureWidth = bitmapRegionDecoder.getWidth();
            final int pictureHeight = bitmapRegionDecoder.getHeight();

            Rect regionRect = decodeOptions.getAbsoluteRotatedRegion(pictureWidth, pictureHeight);

            BitmapFactory.Options decodeOptionBmp = new BitmapFactory.Options();

            // Pixel budget is the product of the requested approximate sizes; for example, 1000 by
            // 800 gives 800000.
            int aproxSimples = decodeOptions.aproxWidth * decodeOptions.aproxHeight;

            int scale = calculateScale(regionRect.width(), regionRect.height(), aproxSimples);

            decodeOptionBmp.inSampleSize = scale;

            Bitmap croppedBmp;
            try {
                croppedBmp = bitmapRegionDecoder.decodeRegion(regionRect, decodeOptionBmp);
            } catch (Throwable t) {
                new ResultPublisher(decodeOptions, t).tryPublish();
                continue;
            } finally {
                bitmapRegionDecoder.recycle();
                closeStream(inputStream);
            }

            if (croppedBmp == null) {
                Throwable t = new Throwable("Decoded null bitmap");
                new ResultPublisher(decodeOptions, t).tryPublish();
                continue;
            }

            // rotateImage recycles the unrotated bitmap and returns a new one.
            if (decodeOptions.rotation != 0) {
                croppedBmp = ImageUtils.rotateImage(croppedBmp, decodeOptions.rotation);
            }

            if (croppedBmp == null) {
                Throwable t = new Throwable("Could not rotate bitmap");
                new ResultPublisher(decodeOptions, t).tryPublish();
            } else {
                int postRotatedWidth;
                int postRotatedHeight;
                // Reported sizes are those of the whole picture, not the cropped region. With
                // rotation 90 or 270, a 4000x3000 picture is reported as 3000x4000.
                if ((decodeOptions.rotation % 180) == 0) {
                    postRotatedWidth = pictureWidth;
                    postRotatedHeight = pictureHeight;
                } else {
                    postRotatedWidth = pictureHeight;
                    postRotatedHeight = pictureWidth;
                }

                new ResultPublisher(decodeOptions, croppedBmp, postRotatedWidth, postRotatedHeight).tryPublish();
            }
        }

        bitmapRegionDecoder.recycle();
        closeStream(inputStream);
        isRunning.set(false);
    }

    private void closeStream(InputStream inputStream) {
        if (inputStream == null) return;
        try {
            inputStream.close();
        } catch (Throwable t) {
        }
    }

    /**
     * Doubles scale until the region, divided by scale with integer division, fits the budget,
     * then returns the previous power of two. For 4000x3000 and 1000000, the area is 3000000 at 2
     * and 750000 at 4, which fits, so 2 is returned.
     */
    private int calculateScale(int prefWidth, int prefHeight, int simples) {
        int scale = 1;
        do {
            scale = scale * 2;
        } while (prefWidth / scale * (prefHeight / scale) > simples);

        return scale / 2;
    }

    /**
     * Delivers one Result on the handler's thread. isActive is checked before posting and again
     * when the runnable runs, so a cancel after posting still keeps the callback from firing.
     */
    private class ResultPublisher implements Runnable {
        private final UriBmpDecoder.Result result;

        ResultPublisher(UriBmpDecoder.DecodeOptions decodeOptions, Throwable error) {
            this.result = new UriBmpDecoder.Result(decodeOptions, error);
        }

        ResultPublisher(UriBmpDecoder.DecodeOptions decodeOptions, Bitmap bmp, int postRotatedWidth, int postRotatedHeight) {
            this.result = new UriBmpDecoder.Result(decodeOptions, bmp, postRotatedWidth, postRotatedHeight);
        }

        void tryPublish() {
            if (isActive()) {
                handler.post(this);
            }
        }

        @Override
        public void run() {
            if (isActive() == false){
                return;
            }
            clientCallback.onResult(result);
        }
    }
}
