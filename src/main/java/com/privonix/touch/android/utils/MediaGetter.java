/*
 * Lets a fragment pick images from the gallery or capture one with the camera and returns them as
 * MediaData with a file Uri and aspect ratio. start shows a source dialog; gallery and camera
 * intents are launched with request codes from ActivityResultMessenger, whose callbacks receive
 * the results. A single image goes through ImageCropperActivity and comes back via
 * ComponentMessenger; several gallery images are decoded and written as PNG files directly. Temp
 * files are grouped under this instance's identity hash, and release deletes them and unregisters
 * the result callbacks.
 */
package com.privonix.touch.android.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privonix.touch.android.App;
import com.privonix.touch.android.FileContentProvider;
import com.privonix.touch.android.R;
import com.privonix.touch.android.activityes.BaseActivity;
import com.privonix.touch.android.activityes.ImageCropperActivity;
import com.privonix.touch.android.dialogs.MediaSourceDialog;
import com.privonix.touch.android.fragments.BaseFragment;
import com.privonix.touch.android.utils.PermissionHandler.Permission;
import com.privonix.touch.android.utils.image.BitmapDecodeResult;
import com.privonix.touch.android.utils.image.ImageUtils;
import com.privonix.touch.android.utils.image.UriBmpDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaGetter {

    public static class MediaData {
        public Uri uri;
        /**
         * Width divided by height, e.g. 1280 x 720 gives about 1.78.
         */
        public float aspectRatio;
    }

    public interface Callback {
        void onPhotosReceived(List<MediaData> uris);
    }

    /**
     * Passed to ImageUtils as the size limit when several gallery images are decoded.
     */
    private static final int MAX_IMAGE_WIDTH_HEIGHT_SUM = 640;

    private BaseFragment fragment;
    /**
     * Target of the camera capture; set when the capture starts and read when its result arrives.
     */
    private File currentMediaFile;
    private Callback clientCallback;

    private static final String IDN_GALLERY = "Gallery";
    private static final String IDN_CAMERA = "Camera";


    public MediaGetter(BaseFragment fragment) {
        this.fragment = fragment;
    }

    private File createTempFile(String extension) {
        // The identity hash names a group holding all temp files of this instance, so release can
        // delete them together.
        return TempFileManager.getInstance().createFile(System.identityHashCode(MediaGetter.this) + "", extension);
    }

    private File createImageFile() {
        currentMediaFile = createTempFile("jpg");
        return currentMediaFile;
    }

    private void showImageCropper(Uri uri) {
        Context context = fragment.getContext();
        Intent intent = ImageCropperActivity.createIntent(uri, context, new ImageCropCallback());
        context.startActivity(intent);
    }

    /**
     * Gathers Uris from both the single data Uri and the ClipData items; the Set drops a Uri that
     * appears in both. Exactly one image goes to the cropper; any other count goes to
     * processImages, so an empty pick gives the client an empty list.
     */
    private void processGalleryMedia(Intent data) {
        Set<Uri> uris = new HashSet<>();
        List<Uri> photos = new ArrayList<>();

        if (data != null) {
            if (data.getData() != null) {
                Uri photoUri = data.getData();
                if (photoUri != null)
                    uris.add(photoUri);
            }
            if (data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    Uri photoUri = item.getUri();
                    if (photoUri != null)
                        uris.add(photoUri);
                }
            }
        }

        photos.addAll(uris);

        if (photos.size() == 1) {
            showImageCropper(photos.get(0));
        } else {
            processImages(photos);
        }
    }

    /**
     * Each Uri is decoded with its orientation corrected, written as a PNG temp file, and given a
     * ratio from the source image size, e.g. 4000 x 3000 gives 1.33.
     */
    private void processImages(List<Uri> uris) {
        List<MediaData> photos = new ArrayList<>();

        for (Uri uri : uris) {
            final Context context = fragment.getContext();
            final BitmapDecodeResult result =
                    ImageUtils.getImageWithNormalOrientation(context, uri, MAX_IMAGE_WIDTH_HEIGHT_SUM);
            File outputFile = createTempFile("png");
            ImageUtils.writeToFile(outputFile, result.bitmap, Bitmap.CompressFormat.PNG);

            MediaData data = new MediaData();
            data.uri = Uri.fromFile(outputFile);

            Point pictureSize = ImageUtils.getPictureSizes(fragment.getContext(), uri);
            data.aspectRatio = (float) pictureSize.x / pictureSize.y;
            photos.add(data);
        }

        // No client is set if start was never called.
        if (clientCallback != null)
            clientCallback.onPhotosReceived(photos);
    }

    /**
     * Nothing happens, and the client is not told, when no app can handle image capture.
     */
    private void startCameraInent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(fragment.getContext().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = createImageFile();
            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri imageUri = FileContentProvider.generateUri(photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            List<ResolveInfo> resInfoList =
                    fragment.getContext().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // Each matching camera app gets read and write access to the content Uri so it can
            // store the photo in the provider-backed file.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                fragment.getContext().grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // Registered under the fixed key "Camera", the same key release unregisters.
            int code = ActivityResultMessenger.getInstance().registerCallback(IDN_CAMERA, new CameraActivityResultCallback());
            fragment.getActivity().startActivityForResult(takePictureIntent, code);
        }
    }

    /**
     * Each call replaces the client callback used by every later result.
     */
    public void start(Callback clientCallback, String enterText, boolean allowMultiple) {
        this.clientCallback = clientCallback;
        MediaSourceDialog sourceChoseDialog = new MediaSourceDialog();
        sourceChoseDialog.set(enterText, new MediaSourceDialogCallback(allowMultiple));
        sourceChoseDialog.show(fragment.getFragmentManager(), null);
    }

    /**
     * Uris already delivered point into these temp files, so they stop working after this call.
     */
    public void release() {
        TempFileManager.getInstance().deleteFiles(System.identityHashCode(MediaGetter.this) + "");
        ActivityResultMessenger.getInstance().unregister(IDN_CAMERA);
        ActivityResultMessenger.getInstance().unregister(IDN_GALLERY);
    }

    private class MediaSourceDialogCallback implements MediaSourceDialog.Callback {

        private boolean allowMultiple;

        MediaSourceDialogCallback(boolean allowMultiple) {
            this.allowMultiple = allowMultiple;
        }

        @Override
        public void onSelectFromLibrary() {
            // Requests image content, allowing several picks only when allowMultiple was passed to
            // start.
            Intent intent = new Intent();
            intent.setType("image/*");
            if (allowMultiple) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            String text = fragment.getString(R.string.select_picture);
            int code = ActivityResultMessenger.getInstance().registerCallback(IDN_GALLERY, new GalleryActivityResultCallback());
            fragment.getActivity().startActivityForResult(Intent.createChooser(intent, text), code);
            // The gallery path has no camera target, so the previous one is dropped.
            currentMediaFile = null;

            // Logs each app able to handle the pick intent to Crashlytics as "package _ activity
            // ;"; nothing is logged when none is found.
            List<ResolveInfo> resInfoList =
                    App.getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);

            NewLineStringBuilder b = new NewLineStringBuilder();
            for (ResolveInfo r : resInfoList) {
                if (r != null && r.activityInfo != null && r.activityInfo.packageName != null)
                    b.append(r.activityInfo.packageName + " _ " + r.activityInfo.name + " ;  ");
            }
            String res = b.toString();
            if (!res.isEmpty())
                FirebaseCrashlytics.getInstance().log(res);
        }

        @Override
        public void onTakePhoto() {
            // Without camera permission it is requested first, and capture starts from
            // onRequestPermissionsResult once granted.
            if (Permission.CAMERA.isGranted()) {
                startCameraInent();
            } else {
                final PermissionHandler permissionHandler = PermissionHandler.getInstance();
                permissionHandler.requestPermission(new CameraPermissionCallback(), Permission.CAMERA);
            }
        }
    }

    private class CameraPermissionCallback implements PermissionHandler.Callback {

        @Override
        public void onReady(PermissionHandler.Process process) {
            BaseActivity activity = (BaseActivity) fragment.getActivity();
            // The prompt is shown only while the fragment is resumed and attached to an activity;
            // otherwise the process is not started here.
            if (activity != null && fragment.isResumed())
                process.start(activity);
        }

        @Override
        public void onRequestPermissionsResult(PermissionHandler.Permission permission, boolean wasDeny) {
            if (permission.isGranted())
                startCameraInent();
        }
    }

    private class CameraActivityResultCallback implements ActivityResultMessenger.Callback {

        @Override
        public boolean onActivityResult(BaseActivity abstractActivity, int resultCode, Intent data) {

            // On success the photo is in currentMediaFile and goes to the cropper; cancel or
            // failure sends null, not an empty list.
            if (resultCode == Activity.RESULT_OK) {
                showImageCropper(Uri.fromFile(currentMediaFile));
            } else {
                clientCallback.onPhotosReceived(null);
            }
            return true;
        }
    }

    private class GalleryActivityResultCallback implements ActivityResultMessenger.Callback {
        @Override
        public boolean onActivityResult(BaseActivity abstractActivity, int resultCode, Intent data) {
            // A successful pick may still yield an empty list; cancel or failure sends null.
            if (resultCode == Activity.RESULT_OK) {
                processGalleryMedia(data);
            } else {
                clientCallback.onPhotosReceived(null);
            }
            return true;
        }
    }

    /**
     * Matched by receiver and sender classes; handles one cropped result and unregisters itself,
     * even when no client is set.
     */
    private class ImageCropCallback implements ComponentMessenger.Callback<UriBmpDecoder.Result> {
        @Override
        public Class specifyReceiver() {
            return MediaGetter.class;
        }

        @Override
        public Class specifySender() {
            return ImageCropperActivity.class;
        }

        @Override
        public void onMessage(UriBmpDecoder.Result result) {
            if (clientCallback != null) {
                List<MediaData> ret = new ArrayList<>();

                // A null result from the cropper gives the client an empty list.
                if (result != null) {
                    File outputFile = createTempFile("png");
                    ImageUtils.writeToFile(outputFile, result.bmp, Bitmap.CompressFormat.PNG);

                    MediaData data = new MediaData();
                    data.uri = Uri.fromFile(outputFile);
                    // The ratio comes from the cropped bitmap, not from the source image.
                    data.aspectRatio = (float) result.bmp.getWidth() / result.bmp.getHeight();
                    ret.add(data);
                }

                clientCallback.onPhotosReceived(ret);
            }

            ComponentMessenger.getInstance().unregister(this);
        }
    }
}
