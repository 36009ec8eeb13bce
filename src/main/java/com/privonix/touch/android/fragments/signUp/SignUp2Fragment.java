/*
 * Second sign-up step: edits the mobile number and avatar in the shared LocalSignUpData and allows
 * progress only after SMS verification. Pressing next reports success at once when the number is
 * unchanged and already verified; otherwise it asks the server to send a code. A 200 reply opens a
 * CodeVerificationDialog, and the code entered there is redeemed through a nested handler, which
 * on success marks the number verified and notifies the host. The avatar handler lives from
 * onCreate to onDestroy, while the view references are rebound on each onCreateView.
 */
package com.privonix.touch.android.fragments.signUp;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.SmsVerification;
import com.privonix.touch.android.dialogs.CodeVerificationDialog;
import com.privonix.touch.android.fragments.BaseFragment;
import com.privonix.touch.android.models.LocalSignUpData;
import com.privonix.touch.android.utils.CharSequenceBuilder;
import com.privonix.touch.android.utils.UserAvatarSetHandler;
import com.privonix.touch.android.utils.Utils;
import com.privonix.touch.android.utils.image.imageLoader.ImageViewLoader;

import java.net.HttpURLConnection;
import java.util.Locale;

public class SignUp2Fragment extends BaseFragment {

    private Callback clientCallback;
    private LocalSignUpData data;
    private View btnNext;
    private View btnBack;
    private ImageView imvPhoto;
    private EditText edtMobileNumber;
    private AvatarPhotoUploadHandler avatarPhotoUploadHandler;

    public SignUp2Fragment() {
    }

    public void set(Callback clientCallback) {
        this.clientCallback = clientCallback;
    }

    /**
     * Before the view exists, only the reference is stored. Afterwards the number is written back,
     * and the photo is reloaded from data.avatarUri or cleared when no avatar is set.
     */
    public void set(LocalSignUpData data) {
        this.data = data;
        if (rootView != null) {
            edtMobileNumber.setText(data.mobileNumber);
            if (data.avatarUri != null) {
                new ImageViewLoader(imvPhoto).loadFromUri(data.avatarUri.toString(), false);
            } else {
                imvPhoto.setImageDrawable(null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than onCreateView, so one UserAvatarSetHandler spans view
        // recreation and is released once in onDestroy.
        avatarPhotoUploadHandler = new AvatarPhotoUploadHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup2, container, false);
        imvPhoto = view.findViewById(R.id.imv_photo);
        btnNext = view.findViewById(R.id.txv_next);
        btnBack = view.findViewById(R.id.txv_back);
        edtMobileNumber = view.findViewById(R.id.edt_mobileNumber);

        edtMobileNumber.addTextChangedListener(new PhoneNumberDigitLimiter());
        imvPhoto.setOnClickListener(avatarPhotoUploadHandler);
        btnNext.setOnClickListener(new VerificationCodeHandler());
        // Back goes straight to the host, which pops one entry off its child back stack.
        btnBack.setOnClickListener(v -> clientCallback.onBackRequested());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        set(data);
    }

    @Override
    public void onDestroy() {
        avatarPhotoUploadHandler.release();
        super.onDestroy();
    }

    private class PhoneNumberDigitLimiter implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Caps the text at 10 characters by keeping the last 10. For example, typing an
            // eleventh digit after 0123456789 gives 01234567895, and its tail 1234567895 replaces
            // the whole text.
            int maxLength = 10;
            String value = editable.toString();
            int length = value.length();
            if (length > maxLength) {
                String extraValue = value.substring(length - maxLength);
                // Replacing the Editable re-enters afterTextChanged. The new length is 10, so the
                // second pass changes nothing and the recursion stops.
                editable.replace(0, length, extraValue);
            }
        }
    }

    public interface Callback {
        void onNumberVerified();

        void onBackRequested();
    }

    private class AvatarPhotoUploadHandler implements UserAvatarSetHandler.Callback, View.OnClickListener {

        private UserAvatarSetHandler userAvatarSetHandler;

        AvatarPhotoUploadHandler() {
            // The helper is given the fragment and this object as its callback, so upload results
            // arrive in uploadComplete below.
            userAvatarSetHandler = new UserAvatarSetHandler(SignUp2Fragment.this, this);
        }

        @Override
        public void uploadComplete(boolean success, Uri avatarUri) {
            if (success) {
                // Only a successful upload updates data.avatarUri and the image; a failure keeps
                // the previous avatar.
                data.avatarUri = avatarUri;
                new ImageViewLoader(imvPhoto).loadFromUri(data.avatarUri.toString(), false);
            }
        }

        @Override
        public void onClick(View v) {
            // The avatar upload is tied to data.recordId, so that id must already be set when the
            // photo is tapped.
            userAvatarSetHandler.start(data.recordId);
        }

        void release() {
            userAvatarSetHandler.release();
        }
    }

    private class VerificationCodeHandler extends VoloRequestHandler.SimpleCallback<Void, Void>
            implements View.OnClickListener, CodeVerificationDialog.Callback {

        /**
         * Kept so the nested CodeRedeemHandler can set the dialog's state or dismiss it. It is
         * assigned only after a 200 reply to the send request.
         */
        CodeVerificationDialog verificationDialog;

        protected VerificationCodeHandler() {
            super(SignUp2Fragment.this);
        }

        @Override
        public boolean onResponse(Void body, int code, boolean fromCache, Void error) {
            boolean result = false;
            // A 200 reply opens the code dialog and a 401 reply shows an invalid-number toast;
            // both return true, and any other code returns false. The UI work is skipped if the
            // view is gone, but true is still returned.
            if (code == HttpURLConnection.HTTP_OK) {
                if (rootView != null) {
                    String mobileNumber = edtMobileNumber.getText().toString();
                    String format = getString(R.string.text_message_sent_format);
                    String content = String.format(Locale.US, format, mobileNumber);
                    CharSequence text = CharSequenceBuilder.createFromEncodedString(content, null);
                    String caption = getString(R.string.verify_mobile_phone);
                    verificationDialog = new CodeVerificationDialog();
                    verificationDialog.setContent(caption, text);
                    // The dialog hands the typed code back to this object through onCodeInserted.
                    verificationDialog.set(null, this);
                    verificationDialog.show(getChildFragmentManager(), null);
                }
                return true;
            } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                if (rootView != null) {
                    int msgId = R.string.enter_valid_phone;
                    Utils.Toast.show(getContext(), msgId);
                }
                return true;
            }
            return result;
        }

        @Override
        public void onClick(View v) {
            String number = edtMobileNumber.getText().toString();
            // Editing the field after a verification clears phoneVerified, because
            // data.mobileNumber still holds the verified number and no longer equals the text. A
            // new code is then requested.
            if (!number.equals(data.mobileNumber)) {
                data.phoneVerified = false;
            }
            if (data.phoneVerified) {
                clientCallback.onNumberVerified();
            } else {
                SmsVerification smsVerification = new SmsVerification();
                smsVerification.mobileNumber = number;
                smsVerification.recordID = data.recordId;
                // The number sent is the current field text. data.mobileNumber is updated only
                // after the code is redeemed.
                VoloRequestHandler.getInstance().sendSmsVerificationCode(smsVerification, this);
            }
        }

        @Override
        public void onCodeInserted(String code) {
            // Integer.valueOf throws NumberFormatException for text that is not a decimal integer.
            // A fresh redeem handler is created for each attempt.
            new CodeRedeemHandler().redeem(Integer.valueOf(code));
        }

        private class CodeRedeemHandler extends VoloRequestHandler.SimpleCallback<Void, Void> {

            protected CodeRedeemHandler() {
                super(SignUp2Fragment.this);
            }

            void redeem(int code) {
                // The code is redeemed against the same data.recordId that was sent with the SMS
                // request.
                VoloRequestHandler.getInstance().redeemSmsCode(data.recordId, code, this);
            }

            @Override
            public boolean onResponse(Void body, int code, boolean fromCache, Void error) {
                super.onResponse(body, code, fromCache, error);
                boolean result = true;
                // A 200 reply closes the dialog, stores the verified number and advances. A 404
                // reply puts the dialog into its ERROR state and leaves it open. Any other code
                // returns false after super.onResponse has already handled the response.
                if (code == HttpURLConnection.HTTP_OK) {
                    verificationDialog.dismiss();
                    data.phoneVerified = true;
                    // The stored number is read from the field at redeem time, and onClick later
                    // compares against it to skip reverification.
                    data.mobileNumber = edtMobileNumber.getText().toString();
                    clientCallback.onNumberVerified();
                } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    verificationDialog.setState(CodeVerificationDialog.State.ERROR);
                } else {
                    result = false;
                }
                return result;
            }
        }
    }
}
