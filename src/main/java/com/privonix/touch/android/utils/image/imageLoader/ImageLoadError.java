/*
 * Load failure with a code: an HTTP status, or -1 without one.
 */
package com.privonix.touch.android.utils.image.imageLoader;

public class ImageLoadError extends Throwable {

    public final int code;

    public ImageLoadError(String message, int code) {
        super(message);
        this.code = code;
    }


}
