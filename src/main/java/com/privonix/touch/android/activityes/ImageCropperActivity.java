package com.privonix.touch.android.activityes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.customViews.ImageZoomView;
import com.privonix.touch.android.dialogs.WaitingDialog;
import com.privonix.touch.android.drawables.HoleDrawable;
import com.privonix.touch.android.utils.ComponentMessenger;
import com.privonix.touch.android.utils.image.ImageUtils;
import com.privonix.touch.android.utils.image.UriBmpDecoder;

/**
 * Lets the user move and zoom a picture inside a square frame with a round hole, then decodes the
 * framed part of the picture and sends it, as a {@link UriBmpDecoder.Result}, to the receiver of
 * the callback given to {@link #createIntent}. Cancelling, or a failed decode, sends null.
 */
public class ImageCropperActivity extends BaseActivity {
    /**
     * Keys of the intent extras written by createIntent and read back in onCreate.
     */
    private static final String EXTRA_URI = "uri";
    private static final String EXTRA_RECEIVER = "receiver";
    /**
     * Approximate side of the cropped picture, the size avatars are loaded at.
     */
    private static final int CROP_SIZE = 512;

    private Uri uri;
    private int rotation;
    /**
     * Class the result is addressed to, as named by the callback given to createIntent.
     */
    private Class receiver;
    private ImageZoomView izvImage;
    private WaitingDialog waitingDialog;
    private UriBmpDecoder cropDecoder;

    /**
     * Registers the callback with {@link ComponentMessenger}; the result is sent to its receiver
     * class once, from this activity's class.
     */
    public static Intent createIntent(Uri uri, Context context, ComponentMessenger.Callback callback) {
        // The callback is registered before the activity exists; only its receiver class travels
        // in the intent.
        ComponentMessenger.getInstance().register(callback);
        Intent intent = new Intent(context, ImageCropperActivity.class);
        intent.putExtra(EXTRA_URI, uri);
        // Read back in onCreate as a Class, so specifyReceiver has to give a class.
        intent.putExtra(EXTRA_RECEIVER, callback.specifyReceiver());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_cropper);

        uri = getIntent().getParcelableExtra(EXTRA_URI);
        receiver = (Class) getIntent().getSerializableExtra(EXTRA_RECEIVER);
        // The picture is shown and cropped upright, as its EXIF orientation says.
        rotation = ImageUtils.getImageRotation(uri);

        izvImage = (ImageZoomView) findViewById(R.id.izv_image);
        izvImage.setImageSource(uri, rotation);

        // The hole fills the square frame, which is the part that gets cropped.
        HoleDrawable.Params holeParams = new HoleDrawable.Params();
        holeParams.holeMargins = new Rect();
        HoleDrawable holeDrawable = new HoleDrawable();
        holeDrawable.setParams(holeParams);
        findViewById(R.id.v_hole).setBackground(holeDrawable);

        waitingDialog = new WaitingDialog(this);
        cropDecoder = new UriBmpDecoder(new CropResultHandler());

        ButtonHandler buttonHandler = new ButtonHandler();
        TextView txvCancel = (TextView) findViewById(R.id.txv_cancel);
        TextView txvDone = (TextView) findViewById(R.id.txv_done);
        txvCancel.setText(R.string.cancel);
        txvDone.setText(R.string.done);
        txvCancel.setOnClickListener(buttonHandler);
        txvDone.setOnClickListener(buttonHandler);
    }

    @Override
    public void onBackPressed() {
        // Back counts as cancelling: the receiver gets null and the activity finishes.
        sendResult(null);
    }

    @Override
    protected void onDestroy() {
        // A decode still running is cancelled when the activity goes.
        cropDecoder.cancel();
        waitingDialog.destroy();
        super.onDestroy();
    }

    /**
     * The activity closes with the result it sends.
     */
    private void sendResult(UriBmpDecoder.Result result) {
        // Null is sent for a cancel or a failed decode, so the receiver always hears back once.
        ComponentMessenger.getInstance().sendMessage(result, receiver, ImageCropperActivity.class);
        finish();
    }

    private class ButtonHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.txv_done) {
                // The frame covers the whole zoom view, so its shown region is the crop. It is
                // null until the picture is first drawn, and then there is nothing to crop yet.
                RectF region = izvImage.getRelativeFocusedRegion();
                if (region == null) {
                    return;
                }
                // The dialog stays up until CropResultHandler dismisses it.
                waitingDialog.show();
                // The same rotation as the zoom view is used, so the relative region matches what
                // the user framed.
                cropDecoder.decode(new UriBmpDecoder.DecodeOptions(rotation, uri, CROP_SIZE, CROP_SIZE, region));
            } else {
                sendResult(null);
            }
        }
    }

    private class CropResultHandler implements UriBmpDecoder.Callback {
        @Override
        public void onResult(UriBmpDecoder.Result result) {
            waitingDialog.dismiss();
            // A result without a bitmap counts as a failed decode and is sent as null, as a cancel
            // is.
            sendResult(result.bmp != null ? result : null);
        }
    }
}
