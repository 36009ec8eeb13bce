/*
 * Binds one ImageView to one Request at a time. load sizes the request to the view, shows a
 * loading drawable and starts a 100 ms timer; when it fires, the request is enqueued only if the
 * view has a positive size. A layout listener cancels, resizes and re-arms the request whenever
 * the view's size changes, until a result or failure arrives. RequestCallback then shows the
 * bitmap, after an optional transform, or an error drawable, and forwards the outcome to the
 * client callback.
 */
package com.privonix.touch.android.utils.image.imageLoader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;

public class ImageViewLoader {

    public interface Callback {
        void onImageLoaded(Bitmap bitmap);

        void onFail(ImageLoadError error);
    }

    public interface BitmapTransformer {
        Bitmap transform(Bitmap originalBitmap);
    }

    /**
     * class used as a wrapper for a timer during the satisfaction of an imageView request.
     */
    private class ImageViewRequestHandler extends CountDownTimer implements View.OnLayoutChangeListener {

        ImageViewRequestHandler() {
            // A single 100 ms period, so onTick has nothing to do and onFinish acts as a debounce
            // after the latest enque.
            super(100, 100);
        }


        /**
         * Restarts the time counter and shows the loading drawable
         */
        void enque() {
            // Restarting the timer means rapid layout changes enqueue once, 100 ms after the last
            // one.
            cancel();
            start();
            if (loadingDrawable != null) {
                imageView.setImageDrawable(loadingDrawable);
            } else {
                imageView.setImageDrawable(defaultLoadingDrawable);
            }
        }

        @Override
        public void onFinish() {
            // A view not yet laid out reports 0x0, so nothing is enqueued; once layout gives it,
            // say, 300x300, onLayoutChange sets that size and restarts the timer.
            if (request.imageWidth > 0 && request.imageHeight > 0) {
                ImageLoader.getInstance().enque(request);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                   int oldRight, int oldBottom) {
            int width = imageView.getWidth();
            int height = imageView.getHeight();
            // The old request is cancelled before its size changes, so a result at the old size is
            // not published.
            if (request.imageWidth != width || request.imageHeight != height) {
                ImageLoader.getInstance().cancel(request);
                request.imageWidth = width;
                request.imageHeight = height;
                enque();
            }
        }
    }

    private class RequestCallback implements Request.Callback {

        public void onResult(Bitmap bitmap) {
            if (bitmapTransformer != null) {
                // The transformed bitmap is what both the view and the client callback receive.
                bitmap = bitmapTransformer.transform(bitmap);
            }
            imageView.setImageBitmap(bitmap);
            // After a result the view no longer reloads on size changes.
            imageView.removeOnLayoutChangeListener(imageViewRequestHandler);
            if (clientCallback != null) {
                clientCallback.onImageLoaded(bitmap);
            }
        }

        public void onFail(ImageLoadError throwable) {
            if (errorDrawable != null) {
                imageView.setImageDrawable(errorDrawable);
            } else {
                imageView.setImageDrawable(defaultErrorDrawable);
            }
            imageView.removeOnLayoutChangeListener(imageViewRequestHandler);
            if (clientCallback != null) {
                clientCallback.onFail(throwable);
            }
        }
    }

    /**
     * Shared fallbacks used when an instance has no drawable of its own.
     */
    public static Drawable defaultLoadingDrawable;

    public static Drawable defaultErrorDrawable;

    private ImageView imageView;

    private Drawable loadingDrawable;

    private Drawable errorDrawable;

    private Request request;

    private ImageViewRequestHandler imageViewRequestHandler;

    private BitmapTransformer bitmapTransformer;

    private Callback clientCallback;

    public ImageViewLoader(ImageView imageView) {
        this.imageView = imageView;
        imageViewRequestHandler = new ImageViewRequestHandler();
    }

    public void setErrorDrawable(Drawable errorDrawable) {
        this.errorDrawable = errorDrawable;
    }

    public void setLoadingDrawable(Drawable loadingDrawable) {
        this.loadingDrawable = loadingDrawable;
    }

    public void setTransformer(BitmapTransformer bitmapTransformer) {
        this.bitmapTransformer = bitmapTransformer;
    }

    public void setCallback(Callback clientCallback) {
        this.clientCallback = clientCallback;
    }

    public void load(Request request) {
        // Cancels the previous request so its result cannot land in this view.
        cancel();
        this.request = request;
        this.request.imageWidth = imageView.getWidth();
        this.request.imageHeight = imageView.getHeight();
        // Any callback already on the request is replaced, so results always pass through this
        // loader.
        this.request.callback = new RequestCallback();

        imageViewRequestHandler.enque();

        // if imageView layout change, initiate a request.
        imageView.addOnLayoutChangeListener(imageViewRequestHandler);
    }

    public void loadFromUrl(String url, boolean isVideo) {
        // The 0x0 size is replaced by load with the view's size.
        load(new Request(url, Request.SourceType.URL, 0, 0, null));
    }

    public void loadFromUrl(String url, Request.HttpRequestCreator creator, boolean isVideo) {
        Request request = new Request(url, Request.SourceType.URL, 0, 0, null);
        request.httpRequestCreator = creator;
        load(request);
    }

    public void loadFromUri(String uri, boolean isVideo) {
        load(new Request(uri, Request.SourceType.URI, 0, 0, null));
    }

    public void cancel() {
        // request is null before the first load and after a cancel.
        if (request == null) return;
        imageView.removeOnLayoutChangeListener(imageViewRequestHandler);
        imageViewRequestHandler.cancel();
        ImageLoader.getInstance().cancel(request);
        request = null;
    }

}
