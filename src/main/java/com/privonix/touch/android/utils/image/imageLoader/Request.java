/*
 * Describes one image load: where it comes from, the target size, the callback and how to build
 * its HTTP request. The source string is produced by a SourceGenerator from the current size, so a
 * size change before execution can change the URL; getHttpRequest uses a custom creator when one
 * is set, else a plain GET.
 */
package com.privonix.touch.android.utils.image.imageLoader;

import android.graphics.Bitmap;

public class Request {

    public enum SourceType {
        URL, URI
    }

    public interface SourceGenerator {
        String getSource(int width, int height);
    }

    public static class StaticSourceGenerator implements SourceGenerator {

        public String source;

        public StaticSourceGenerator(String source) {
            this.source = source;
        }

        public String getSource(int width, int height) {
            return source;
        }
    }

    public interface HttpRequestCreator {
        okhttp3.Request createHttpRequest(String source, boolean isVideo);
    }

    public interface Callback {
        void onResult(Bitmap bitmap);

        void onFail(ImageLoadError throwable);
    }

    public final SourceGenerator sourceGenerator;

    public final SourceType sourceType;

    /**
     * Mutable: ImageViewLoader sets the size to the view's size, and an executor thread reads it
     * later.
     */
    public int imageWidth;

    public int imageHeight;

    /**
     * Also the key that cancelPublish matches on.
     */
    public Callback callback;

    public HttpRequestCreator httpRequestCreator;

    public boolean isVideo;

    public Request(SourceGenerator sourceGenerator, SourceType sourceType, int imageWidth, int imageHeight, Callback callback) {
        this.sourceGenerator = sourceGenerator;
        this.sourceType = sourceType;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.callback = callback;
    }

    public Request(String source, SourceType sourceType, int imageWidth, int imageHeight, Callback callback) {
        sourceGenerator = new StaticSourceGenerator(source);
        this.sourceType = sourceType;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.callback = callback;
    }


    String getSource() {
        // Passes the current size, e.g. 300x200 for a view of that size; StaticSourceGenerator
        // ignores both values.
        return sourceGenerator.getSource(imageWidth, imageHeight);
    }

    okhttp3.Request getHttpRequest() {
        if (httpRequestCreator != null) {
            return httpRequestCreator.createHttpRequest(getSource(), isVideo);
        }
        return new okhttp3.Request.Builder().get()
                .url(getSource())
                .build();
    }

}
