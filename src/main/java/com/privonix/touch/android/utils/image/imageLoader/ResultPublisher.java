/*
 * Holds either a decoded result or an error, plus the callback to notify once. A null callback
 * marks the publisher as spent, so a cancelled or already delivered publisher does nothing.
 */
package com.privonix.touch.android.utils.image.imageLoader;

import com.privonix.touch.android.utils.image.BitmapDecodeResult;

class ResultPublisher {

    BitmapDecodeResult result;

    private ImageLoadError error;

    private Request.Callback requestCallback;

    ResultPublisher(Request.Callback callback, BitmapDecodeResult result) {
        requestCallback = callback;
        this.result = result;
    }

    ResultPublisher(Request.Callback callback, ImageLoadError error) {
        requestCallback = callback;
        this.error = error;
    }

    boolean cancelIfMatches(Request.Callback callback) {
        // A null argument never matches.
        if (callback == null) return false;
        if (requestCallback.equals(callback)) {
            requestCallback = null;
            return true;
        }
        return false;
    }

    void publish() {
        if (requestCallback == null) return;
        // A null result means the error constructor was used.
        if (result != null) {
            requestCallback.onResult(result.bitmap);
        } else {
            requestCallback.onFail(error);
        }
        requestCallback = null;
    }

}
