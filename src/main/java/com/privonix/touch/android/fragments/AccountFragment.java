/*
 * Shows the signed-in user's profile: name, title, organisation, location, addresses, emails and
 * phones, and the app version. It also offers change-password, logout, avatar replacement and an
 * edit header button. Once the view exists it requests the User; the response stores it, rebuilds
 * the contact lists through setUpData, then fetches UserDetails for the avatar, title, company and
 * location. Every asynchronous callback checks rootView, which BaseFragment sets in onViewCreated
 * and clears in onDestroyView, so results that arrive without a view leave the UI alone. The inner
 * helpers share the fragment's waitingDialog and user field.
 */
package com.privonix.touch.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.R;
import com.privonix.touch.android.activityes.MainActivity;
import com.privonix.touch.android.api.volo.LogoutHandler;
import com.privonix.touch.android.api.volo.UserDetailsGetter;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.Address;
import com.privonix.touch.android.api.volo.apimodels.Email;
import com.privonix.touch.android.api.volo.apimodels.Phone;
import com.privonix.touch.android.api.volo.apimodels.State;
import com.privonix.touch.android.api.volo.apimodels.User;
import com.privonix.touch.android.api.volo.apimodels.UserDetails;
import com.privonix.touch.android.customViews.CircularImageView;
import com.privonix.touch.android.dialogs.ChangePasswordDialog;
import com.privonix.touch.android.drawables.AvatarPlaceholderDrawable;
import com.privonix.touch.android.fragmentExtras.TextHeaderButton;
import com.privonix.touch.android.utils.CharSequenceBuilder;
import com.privonix.touch.android.utils.UserAvatarSetHandler;
import com.privonix.touch.android.utils.Utils;
import com.privonix.touch.android.utils.image.imageLoader.AvatarLoader;
import com.privonix.touch.android.utils.image.imageLoader.ImageViewLoader;

import java.util.Locale;

public class AccountFragment extends BaseFragment implements MainFragment.HeaderOptionsProvider {
    private CircularImageView imvAvatar;
    private TextView txvUserName;
    private TextView txvOrg;
    private TextView txvLocation;
    private TextView txvTitle;
    private TextView txvVersion;
    private ViewGroup llTelephoneContainer;
    private ViewGroup llAddressContainer;
    private ViewGroup llEmailContainer;
    private View btnChangePassword;
    private View btnLogOut;
    /**
     * Supplied by the host through setCallback; the edit header button calls it whenever a user is
     * loaded.
     */
    private Callback clientCallback;
    /**
     * Null until the first user-info response; it lives on the fragment, so setUpData in a later
     * onCreateView shows it straight away.
     */
    private User user;
    /**
     * Both handlers are created in onCreate, so they outlive any single view and may deliver
     * results after it is gone.
     */
    private AvatarSetter avatarSetter;
    private UserRequestHandler userRequestHandler;

    public interface Callback {
        void editRequested(User user);
    }

    /**
     * Runs logout from the log-out button and mirrors LogoutHandler's progress in the waiting
     * dialog.
     */
    private class LogoutExecutor implements View.OnClickListener, LogoutHandler.Callback {
        @Override
        public void onClick(View v) {
            LogoutHandler.getInstance().logout(this);
        }

        @Override
        public void onTaskStarted() {
            if (rootView != null) {
                waitingDialog.show();
            }
        }

        @Override
        public void onTaskFinished() {
            if (rootView != null) {
                waitingDialog.dismiss();
            }
        }

        /**
         * start main activity and finish this
         */
        @Override
        public void logoutComplete() {
            // Relaunches MainActivity and finishes the current activity, so back navigation does
            // not return to this account screen.
            if (rootView != null) {
                Intent intent = new Intent(getContext(), MainActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        }

        @Override
        public Context resolutionRequired() {
            // Hands LogoutHandler a context only while the view exists; otherwise it returns null.
            if (rootView != null) {
                return getContext();
            }
            return null;
        }
    }

    private class GlobalClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Only change-password is routed here; the log-out button has its own LogoutExecutor
            // listener.
            if (v == btnChangePassword) {
                ChangePasswordDialog dialog = new ChangePasswordDialog();
                dialog.start(getFragmentManager());
            }
        }
    }

    /**
     * Replacing the avatar takes two steps: a tap first fetches UserDetails to learn the recordID,
     * and onResult then starts the upload for that record.
     */
    private class AvatarSetter implements View.OnClickListener,
            UserAvatarSetHandler.Callback, UserDetailsGetter.Callback {
        private UserAvatarSetHandler userAvatarSetHandler;

        AvatarSetter() {
            userAvatarSetHandler = new UserAvatarSetHandler(AccountFragment.this, this);
        }

        void release() {
            userAvatarSetHandler.release();
        }

        @Override
        public void onClick(View view) {
            new UserDetailsGetter(this).getUserDetails();
        }

        @Override
        public void onResult(UserDetails userDetails) {
            if (rootView != null && userDetails != null) {
                userAvatarSetHandler.start(userDetails.recordID);
            }
        }

        @Override
        public boolean onTaskStarted() {
            // The return value tells the upload handler whether the waiting dialog was actually
            // shown.
            if (rootView != null) {
                waitingDialog.show();
                return true;
            }
            return false;
        }

        @Override
        public void onTaskFinished() {
            if (rootView != null) {
                waitingDialog.dismiss();
            }
        }

        @Override
        public Context onFailure() {
            if (rootView != null) {
                return getContext();
            }
            return null;
        }

        @Override
        public void uploadComplete(boolean success, Uri uri) {
            if (success) {
                // After a successful upload, the cached avatar of the logged-in record is evicted
                // even when no view exists, so later AvatarLoader uses fetch the new image.
                AvatarLoader.removeFromCache(GlobalData.getInstance().getLoginData().recordID);
                if (rootView != null) {
                    // The new image is shown directly from the local uri instead of waiting for a
                    // download.
                    new ImageViewLoader(imvAvatar).loadFromUri(uri.toString(), false);
                }
            }
        }
    }

    /**
     * Loads the User, then UserDetails. On the base-class path it is also the failure-context
     * provider for the request.
     */
    private class UserRequestHandler extends VoloRequestHandler.SimpleCallback<User, Void> implements UserDetailsGetter.Callback {
        protected UserRequestHandler() {
            super(AccountFragment.this);
        }

        void getUserInfo() {
            VoloRequestHandler.getInstance().getUserInfo(this);
        }

        @Override
        public boolean onResponse(User item, int code, boolean fromCache, Void callbackData) {
            // The base class handles the response first; its result is returned unless the item is
            // null.
            boolean success = super.onResponse(item, code, fromCache, callbackData);
            user = item;
            // A null user returns false and leaves the views as the last setUpData left them.
            if (user == null) {
                return false;
            }
            if (rootView != null) {
                setUpData();
                // UserDetails is requested only after user is assigned, because onResult reads
                // user.fname and user.lname for the avatar placeholder.
                new UserDetailsGetter(this).getUserDetails();
            }
            return success;
        }

        @Override
        public Context onFailure() {
            if (rootView != null) {
                return getContext();
            }
            return null;
        }

        @Override
        public void onResult(UserDetails userDetails) {
            if (rootView != null && userDetails != null) {
                AvatarLoader avatarLoader = new AvatarLoader(imvAvatar);
                // The placeholder drawn before or instead of a loaded avatar is built from the
                // user's first and last names.
                AvatarPlaceholderDrawable.Params params = new AvatarPlaceholderDrawable.Params(user.fname, user.lname);
                params.borderColor = ContextCompat.getColor(getContext(), R.color.gray_xd);
                avatarLoader.load(userDetails.recordID, params);

                // A missing title shows the "unknown" string; company and location are set as
                // received.
                if (userDetails.title != null) {
                    txvTitle.setText(userDetails.title);
                } else {
                    txvTitle.setText(R.string.unknown);
                }
                txvOrg.setText(userDetails.companyName);
                txvLocation.setText(userDetails.locationName);
            }
        }
    }

    /**
     * Clears all fields and rebuilds each contact section from user. A section whose list is empty
     * gets a single "none" row. With user null it only clears, so no rows are shown.
     */
    private void setUpData() {
        //set all defaults
        txvUserName.setText("");
        txvOrg.setText("");
        txvLocation.setText("");
        llTelephoneContainer.removeAllViews();
        llAddressContainer.removeAllViews();
        llEmailContainer.removeAllViews();

        if (user == null) {
            return;  //nothing to do
        }
        StringBuilder sb;

        String fName = user.fname;
        String lName = user.lname;

        txvUserName.setText(fName + " " + lName);
        if (user.addr.size() == 0) {
            insertNoneField(llAddressContainer);
        }
        // Joins the present parts as "line1\ncity, state zip". For example, "10 Oak Rd", "Avon",
        // "Ohio", "44011" gives "10 Oak Rd\nAvon, Ohio 44011". A null part and its separator are
        // skipped.
        for (Address address : user.addr) {
            String line1 = address.line1;
            String city = address.city;
            String zip = address.zip;
            String state;
            String cityLine = "";
            String typeTitle;
            String detailsText;

            typeTitle = user.getAddressType(address).name;
            State addr_state = user.getAddressState(address);
            boolean missingAddress = false; //no address part at all
            sb = new StringBuilder();
            boolean isFirst = true;
            if (line1 != null) {
                sb.append(address.line1);
                isFirst = false;
            }
            if (city != null) {
                if (!isFirst) {
                    sb.append('\n');
                }
                sb.append(city);
                isFirst = false;
            }
            if (addr_state != null) {
                state = addr_state.name;
                if (!isFirst) {
                    sb.append(", ");
                }
                sb.append(state);
                isFirst = false;
            }
            if (zip != null) {
                if (!isFirst) {
                    sb.append(' ');
                }
                sb.append(zip);
            } else {
                // missingAddress becomes true only when zip is null and no earlier part was
                // appended. Such an address adds a "none" row, so two empty addresses give two
                // "none" rows.
                missingAddress = isFirst;
            }
            cityLine += sb.toString();
            if (missingAddress) {
                insertNoneField(llAddressContainer);
            } else {
                detailsText = cityLine; //only add this if any part is available
                insertNewField(llAddressContainer, typeTitle, detailsText);
            }
        }

        if (user.emails.size() == 0) {
            insertNoneField(llEmailContainer);
        }
        for (Email email : user.emails) {
            String typeTitle = user.getEmailType(email).name;
            insertNewField(llEmailContainer, typeTitle, email.addr);
        }

        if (user.phones.size() == 0) {
            insertNoneField(llTelephoneContainer);
        }
        for (Phone phone : user.phones) {
            String typeTitle = user.getPhoneType(phone).name;
            // Numbers pass through Utils.formatPhone before display; the type label comes from the
            // user's phone-type lookup.
            String num = Utils.formatPhone(phone.num);
            insertNewField(llTelephoneContainer, typeTitle, num);
        }
    }

    private void insertNoneField(ViewGroup parentContainer) {
        // The type column shows the text built from the none_encoded resource, and the content
        // column is left empty.
        CharSequence typeTitle = CharSequenceBuilder.createFromEncodedResource(
                getContext(), R.string.none_encoded, null);
        CharSequence detailsText = "";
        insertNewField(parentContainer, typeTitle, detailsText);
    }

    private void insertNewField(ViewGroup parentContainer, CharSequence typeTitle,
                                CharSequence detailsText) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // The row is inflated against the container with attachToRoot false, so it gets the
        // container's layout params, and addView attaches it explicitly.
        View row = layoutInflater.inflate(R.layout.item_account_field, parentContainer, false);
        TextView txvType = row.findViewById(R.id.txv_type);
        TextView txvContent = row.findViewById(R.id.txv_content);
        txvType.setText(typeTitle);
        txvContent.setText(detailsText);
        parentContainer.addView(row);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userRequestHandler = new UserRequestHandler();
        avatarSetter = new AvatarSetter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);

        imvAvatar = view.findViewById(R.id.imv_avatar);
        txvUserName = view.findViewById(R.id.txv_userName);
        txvOrg = view.findViewById(R.id.txv_org);
        txvLocation = view.findViewById(R.id.txv_location);
        txvTitle = view.findViewById(R.id.txv_title);
        txvVersion = view.findViewById(R.id.txv_version);
        llTelephoneContainer = view.findViewById(R.id.ll_telephoneContainer);
        llAddressContainer = view.findViewById(R.id.ll_addressContainer);
        llEmailContainer = view.findViewById(R.id.ll_emailConatiner);

        btnChangePassword = view.findViewById(R.id.ll_changePassword);
        btnLogOut = view.findViewById(R.id.ll_logOut);
        GlobalClickListener globalClickListener = new GlobalClickListener();
        btnChangePassword.setOnClickListener(globalClickListener);
        btnLogOut.setOnClickListener(new LogoutExecutor());
        imvAvatar.setOnClickListener(avatarSetter);

        // On first creation user is still null, so this only clears the fields; a retained user is
        // redrawn immediately.
        setUpData();
        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The request follows super.onViewCreated because BaseFragment assigns rootView there, and
        // the response handlers need it non-null to update the views.
        userRequestHandler.getUserInfo();

        String versionFormat = getString(R.string.version_format);
        // Locale.US keeps the version formatting independent of the device locale.
        String versionText = String.format(Locale.US, versionFormat, "1.1.19");
        txvVersion.setText(versionText);

    }

    @Override
    public void onDestroy() {
        // Releases the avatar upload handler before the base class finishes destroying the
        // fragment.
        avatarSetter.release();
        super.onDestroy();
    }

    public void setCallback(Callback clientCallback) {
        this.clientCallback = clientCallback;
    }

    @Override
    public MainFragment.HeaderOptions getHeaderOptions() {
        MainFragment.HeaderOptions headerOptions = new MainFragment.HeaderOptions();
        headerOptions.rightButton = new EditHeaderButton();
        return headerOptions;
    }

    private class EditHeaderButton extends TextHeaderButton {
        public EditHeaderButton() {
            super(R.string.edit);
        }

        @Override
        public void onClick() {
            // Taps are ignored until the first user response has set user.
            if (user != null) {
                clientCallback.editRequested(user);
            }
        }
    }
}
