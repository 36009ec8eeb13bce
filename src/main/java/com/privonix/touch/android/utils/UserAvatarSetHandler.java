/*
 * Lets the user pick an image through MediaGetter and uploads it as a user's avatar through
 * UserAvatarUploader, reporting the outcome to the client callback. start stores the id and opens
 * the picker with an UploadHandler; the handler uploads the first image received, or reports
 * failure when none arrives, and forwards the upload result unchanged.
 */
package com.privonix.touch.android.utils;

import android.net.Uri;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.UserAvatarUploader;
import com.privonix.touch.android.fragments.BaseFragment;

import java.util.List;

/**
 *  This class handles getting a user avatar image and uploading it.
 *
 *  The release() method must be called when the handler is no longer needed.
 *
 */
public class UserAvatarSetHandler {
    public interface Callback{
        void uploadComplete(boolean uploadSuccess, Uri uploadedImageUri);
    }

    private MediaGetter mediaGetter;
    private BaseFragment fragment;
    private Callback clientCallback;
    /**
     * Set by start and read when the picked image arrives, so it names the user passed to the
     * latest start call.
     */
    private int recordId;

    public UserAvatarSetHandler(BaseFragment fragment, Callback callback){
        this.clientCallback = callback;
        mediaGetter = new MediaGetter(fragment);
        this.fragment = fragment;
    }

    public void start(int userId){
        this.recordId = userId;
        new MediaGetter(this.fragment)
                .start(new UploadHandler(), fragment.getString(R.string.profile_image), false);
    }

    private class UploadHandler implements MediaGetter.Callback, UserAvatarUploader.Callback {
        @Override
        public void onPhotosReceived(List<MediaGetter.MediaData> photos) {
            // Only the first image is uploaded; a null or empty list reports failure with a null
            // Uri.
            if (photos != null && photos.size() > 0){
                new UserAvatarUploader(fragment, this).upload(recordId, photos.get(0).uri);
            } else {
                UserAvatarSetHandler.this.clientCallback.uploadComplete(false, null);
            }
        }

        @Override
        public void uploaded(boolean b, Uri imageUri) {
            UserAvatarSetHandler.this.clientCallback.uploadComplete(b, imageUri);
        }
    }

    public void release(){
        mediaGetter.release();
    }
}
