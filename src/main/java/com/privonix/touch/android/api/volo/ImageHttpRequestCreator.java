/*
 * Builds the HTTP GET used by the image loader for a URL, adding the session key header while a
 * user is logged in. isVideo does not change the request.
 */
package com.privonix.touch.android.api.volo;

import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.utils.image.imageLoader.Request;

public class ImageHttpRequestCreator implements Request.HttpRequestCreator {
    @Override
    public okhttp3.Request createHttpRequest(String url, boolean isVideo) {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().get();
        builder.url(url);
        // Without a login the request goes out with no SessionKey header.
        if (GlobalData.getInstance().isUserLoggedIn()) {
            builder.header("SessionKey", GlobalData.getInstance().getLoginData().sessionKey);
        }
        return builder.build();
    }
}
