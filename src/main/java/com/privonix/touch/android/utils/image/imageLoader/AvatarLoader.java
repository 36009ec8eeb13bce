/*
 * Loads user avatars into one ImageView through an ImageViewLoader, sending each HTTP request with
 * the current session key header. Users whose fetch failed with code 404 go into a set shared by
 * every instance. For those users, load cancels the pending load and shows the error drawable at
 * once, with no network call. The loader callback clears the in-process params on any outcome, so
 * a 404 is recorded only for the params set by the latest load.
 */
package com.privonix.touch.android.utils.image.imageLoader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.drawables.AvatarPlaceholderDrawable;

import java.util.HashSet;

public class AvatarLoader {

    public static class TaskParams {
        public final int userId;
        public final Drawable errorDrawable;

        TaskParams(int userId, Drawable errorDrawable) {
            this.userId = userId;
            this.errorDrawable = errorDrawable;
        }
    }

    /**
     * Shared by all AvatarLoader instances; filled on 404 and emptied per user by removeFromCache
     * or fully by clearNoAvatarCache.
     */
    private static final HashSet<Integer> noAvatarIds = new HashSet<>();

    public static String getAvatarSource(int userId) {
        // The base comes from the system property touch.pictureUrl when set, else the built-in
        // default, and the id is appended as is, so the base must end with a path separator.
        return System.getProperty("touch.pictureUrl", "https://mapi.photoshare.example/UserPicture/") + userId;
    }

    /**
     * removes the avatar from the cache, both in ImageLoader and in noAvatarIds
     *
     * @param userId user to have his cached avatar removed
     */
    public static void removeFromCache(int userId) {
        noAvatarIds.remove(userId);
        ImageLoader.getInstance().removeFromCache(getAvatarSource(userId));
    }

    public static void clearNoAvatarCache() {
        noAvatarIds.clear();
    }

    public static Request getAvatarRequest(int userId, int width, int height, Request.Callback callback) {
        String source = getAvatarSource(userId);
        Request request = new Request(source, Request.SourceType.URL, width, height, callback);
        // Every avatar request gets this creator so the executor's HTTP call carries the session
        // key.
        request.httpRequestCreator = new AvatarHttpRequestCreator();
        return request;
    }

    private static class AvatarHttpRequestCreator implements Request.HttpRequestCreator {
        @Override
        public okhttp3.Request createHttpRequest(String source, boolean isVideo) {
            // The session key is read when the executor builds the call, not when the Request is
            // created.
            return new okhttp3.Request.Builder().get()
                    .url(source)
                    .addHeader("SessionKey", GlobalData.getInstance().getLoginData().sessionKey)
                    .build();
        }
    }

    private class ImageViewLoaderCallback implements ImageViewLoader.Callback {
        @Override
        public void onImageLoaded(Bitmap bitmap) {
            taskParamsInProcess = null;
        }

        @Override
        public void onFail(ImageLoadError e) {
            // Only 404 marks the user; -1 network errors and other status codes leave the user to
            // be fetched again on the next load.
            if (e.code == 404) {
                // enter user id to no avatar set, so next time we dont try to fetch his avatar again.
                noAvatarIds.add(taskParamsInProcess.userId);
            }
            taskParamsInProcess = null;
        }
    }

    private final ImageView imageView;

    private final ImageViewLoader imageViewLoader;

    private TaskParams taskParamsInProcess;


    public AvatarLoader(ImageView imageView) {
        this.imageView = imageView;
        imageViewLoader = new ImageViewLoader(imageView);
        imageViewLoader.setCallback(new ImageViewLoaderCallback());
    }

    public void setLoadingDrawable(Drawable loadingDrawable) {
        imageViewLoader.setLoadingDrawable(loadingDrawable);
    }

    public void load(int userId, AvatarPlaceholderDrawable.Params placeholderParams) {
        load(new TaskParams(userId, new AvatarPlaceholderDrawable(placeholderParams)));
    }

    public void load(TaskParams taskParams) {
        if (!noAvatarIds.contains(taskParams.userId)) {
            // Kept so the failure callback knows which user to mark.
            taskParamsInProcess = taskParams;
            imageViewLoader.setErrorDrawable(taskParams.errorDrawable);
            // The 512x512 size is overwritten by ImageViewLoader.load with the view's own size.
            imageViewLoader.load(getAvatarRequest(taskParams.userId, 512, 512, null));
        } else {
            // Cancelling first stops an earlier load from later replacing the error drawable.
            imageViewLoader.cancel();
            imageView.setImageDrawable(taskParams.errorDrawable);
        }
    }

    public void cancel() {
        taskParamsInProcess = null;
        imageViewLoader.cancel();
    }

}
