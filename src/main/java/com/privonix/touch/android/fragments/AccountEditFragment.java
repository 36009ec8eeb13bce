/*
 * Lets the user edit the phone numbers, email addresses and postal addresses of the User given to
 * set(), and change the avatar. Three FieldManager subclasses share one pattern: each keeps a list
 * of row view holders inside a container view and hides its add button once the row count reaches
 * its maximum. onCreate creates the managers and applies the limits. onViewCreated attaches them
 * to their containers, fills them from userData, and starts asynchronous avatar and company
 * lookups. The header's Done button collects every manager's rows into a UserEdit, rejects invalid
 * phones and sends the rest; the client callback hears about success or cancel.
 */
package com.privonix.touch.android.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.UserDataGetter;
import com.privonix.touch.android.api.volo.UserDetailsGetter;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.Address;
import com.privonix.touch.android.api.volo.apimodels.Email;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.api.volo.apimodels.Phone;
import com.privonix.touch.android.api.volo.apimodels.PhoneType;
import com.privonix.touch.android.api.volo.apimodels.State;
import com.privonix.touch.android.api.volo.apimodels.Type;
import com.privonix.touch.android.api.volo.apimodels.User;
import com.privonix.touch.android.api.volo.apimodels.UserDetails;
import com.privonix.touch.android.api.volo.apimodels.UserEdit;
import com.privonix.touch.android.dialogs.SelectionDialog;
import com.privonix.touch.android.drawables.AvatarPlaceholderDrawable;
import com.privonix.touch.android.fragmentExtras.TextHeaderButton;
import com.privonix.touch.android.utils.TreeIterator;
import com.privonix.touch.android.utils.UserAvatarSetHandler;
import com.privonix.touch.android.utils.Utils;
import com.privonix.touch.android.utils.image.imageLoader.AvatarLoader;
import com.privonix.touch.android.utils.image.imageLoader.ImageViewLoader;

import java.util.ArrayList;

/**
 * Supplies its own header buttons through getHeaderOptions, so the hosting fragment shows Cancel
 * and Done for this screen.
 */
public class AccountEditFragment extends BaseFragment implements MainFragment.HeaderOptionsProvider {

    /**
     * The three managers are built in onCreate but only get their container views in
     * onViewCreated.
     */
    private EmailFieldManager emailFieldManager;
    private AddressFieldManager addressFieldManager;
    private TelephonesFieldManager telephonesFieldManager;
    private TextView txvUserName;
    private TextView txvOrg;
    private TextView txvLocation;
    private AvatarSetter avatarSetter;
    private ImageView imvAvatar;
    /**
     * The lists on this object drive every selection dialog and default choice. Row constructors
     * read index 0 of phoneTypes, emTypes, addrTypes and countries, so those lists must not be
     * empty.
     */
    private User userData;

    /**
     * onUserInfoSet is called only after the save request reports success; cancelRequested is
     * called from the Cancel header button.
     */
    public interface Callback {
        void onUserInfoSet();

        void cancelRequested();
    }

    private Callback clientCallback;

    /**
     * Must be called before the fragment's onCreate, which reads userData's limits; with no user
     * set, onCreate dereferences null.
     */
    public void set(User userData, Callback callback) {
        this.userData = userData;
        this.clientCallback = callback;
    }


    /**
     * VH is the row view holder type and FD the data model for one row. fieldViewHolders and the
     * children of viewContainer are kept in the same order, because adding and removing always
     * touch both.
     */
    private abstract class FieldManager<VH extends FieldManager.ViewHolder, FD> {

        private LinearLayout viewContainer;
        private View btnAdd;
        /**
         * With the default of 0, the add button stays hidden until setMaxFields supplies a
         * positive limit.
         */
        private int maxFields = 0;
        private AddRemoveFieldController addRemoveFieldController;
        ArrayList<VH> fieldViewHolders;

        FieldManager() {
            fieldViewHolders = new ArrayList<>();
            addRemoveFieldController = new AddRemoveFieldController();
        }

        /**
         * With maxFields 3 and three rows the button is GONE; removing one row makes it visible
         * again. Initial rows are added regardless of the limit; the button just stays hidden.
         */
        private void setAddButtonVisibility() {
            if (fieldViewHolders.size() >= maxFields) {
                btnAdd.setVisibility(View.GONE);
            } else {
                btnAdd.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Looks the views up in rootView, so this can only run once the fragment's view exists, as
         * in onViewCreated.
         */
        void setViews(int fldContenerId, int btnAddId) {
            viewContainer = rootView.findViewById(fldContenerId);
            btnAdd = rootView.findViewById(btnAddId);
            btnAdd.setOnClickListener(addRemoveFieldController);
            setAddButtonVisibility();
        }

        /**
         * onCreate calls this before setViews, so btnAdd may still be null; visibility is then set
         * later by setViews.
         */
        void setMaxFields(int maxFields) {
            this.maxFields = maxFields;
            if (btnAdd != null) setAddButtonVisibility();

        }

        /**
         * data is null for a blank row from the add button, leaving the defaults chosen by the
         * holder's constructor. viewContainer must already be set, because both the holder's
         * inflation and addView use it.
         */
        void addFieldView(FD data) {
            VH vh = generateFieldViewHolder();
            vh.btnRemove.setOnClickListener(addRemoveFieldController);
            fieldViewHolders.add(vh);
            viewContainer.addView(vh.fieldView);
            setAddButtonVisibility();
            if (data != null) vh.bindData(data);
        }

        abstract VH generateFieldViewHolder();

        /**
         * Each subclass decides which rows count as empty and leaves those out of the result.
         */
        abstract ArrayList<FD> collectData();

        /**
         * The row layout is inflated with viewContainer as its parent but not attached to it;
         * addFieldView attaches it.
         */
        abstract class ViewHolder {
            View fieldView;
            View btnRemove;

            public ViewHolder(int layoutInt, int closeButtonInt) {
                fieldView = LayoutInflater.from(getContext()).inflate(layoutInt, viewContainer, false);
                btnRemove = fieldView.findViewById(closeButtonInt);
            }

            abstract void bindData(FD data);

            /**
             * INVISIBLE, unlike GONE, keeps the remove button's space, so disabled rows keep the
             * same layout as editable ones.
             */
            void setEnabled(boolean enabled) {
                fieldView.setEnabled(enabled);
                if (enabled) btnRemove.setVisibility(View.VISIBLE);
                else btnRemove.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * One instance serves the add button and every row's remove button; it tells them apart by
         * view identity.
         */
        private class AddRemoveFieldController implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (v == btnAdd) {
                    addFieldView(null);
                } else {
                    // The break right after removing matters: continuing a for-each over a list
                    // that was just modified would throw ConcurrentModificationException.
                    for (VH vh : fieldViewHolders) {
                        if (v == vh.btnRemove) {
                            viewContainer.removeView(vh.fieldView);
                            fieldViewHolders.remove(vh);
                            setAddButtonVisibility();
                            break;
                        }
                    }
                }
            }
        }

    }

    private class TelephonesFieldManager extends FieldManager<TelephonesFieldManager.PhoneViewController, Phone> {

        @Override
        PhoneViewController generateFieldViewHolder() {
            return new PhoneViewController();
        }

        /**
         * The id and login flag of the bound Phone are kept so collectData sends them back
         * unchanged; blank rows keep apiId 0 and login false.
         */
        class PhoneViewController extends FieldManager<PhoneViewController, Phone>.ViewHolder implements View.OnClickListener, SelectionDialog.Callback {
            private TextView txvPhoneType;
            private EditText edtPhone;
            private PhoneType selectedPhoneType;
            private int apiId;
            private boolean login;

            public PhoneViewController() {
                super(R.layout.item_account_phone, R.id.frm_close);
                txvPhoneType = fieldView.findViewById(R.id.txv_type);
                edtPhone = fieldView.findViewById(R.id.edt_phone);
                edtPhone.addTextChangedListener(new PhoneFormatter());
                txvPhoneType.setOnClickListener(this);
                // New rows default to the first phone type until bindData or the dialog changes
                // it.
                setSelectedPhoneType(userData.phoneTypes.get(0));
            }

            /**
             * Keeps only the digits, so "(555) 123-4567" yields 5551234567; text with no digits
             * yields 0, which getData treats as an empty row.
             */
            private long extractNr(String phone) {
                String pstr = phone.replaceAll("[^0-9]", "");
                if (pstr.isEmpty()) return 0;
                return Long.parseLong(pstr);
            }

            private void setSelectedPhoneType(PhoneType phoneType) {
                selectedPhoneType = phoneType;
                txvPhoneType.setText(phoneType.name);
            }

            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (v == txvPhoneType) {
                    // The dialog lists names in phoneTypes order, so the index it returns maps
                    // straight back into that list in onValueSelected.
                    String data[] = new String[userData.phoneTypes.size()];
                    for (int i = 0; i < userData.phoneTypes.size(); ++i)
                        data[i] = userData.phoneTypes.get(i).name;
                    SelectionDialog.show(getFragmentManager(), data, this);
                }
            }

            @Override
            public void onValueSelected(String value, int valueId) {
                setSelectedPhoneType(userData.phoneTypes.get(valueId));
            }

            @Override
            void bindData(Phone data) {
                apiId = data.id;
                login = data.login;
                setSelectedPhoneType(userData.getPhoneType(data));
                edtPhone.setText(String.valueOf(data.num));
                setEnabled(!data.login);
            }

            @Override
            void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                edtPhone.setFocusable(enabled);
                txvPhoneType.setClickable(enabled);

            }

            /**
             * Returns null when the field holds no digits, so collectData drops the row; validity
             * of the number is checked later by the Done handler.
             */
            Phone getData() {
                long nr = extractNr(edtPhone.getText().toString());
                if (nr <= 0) return null;
                Phone ph = new Phone();
                ph.id = apiId;
                ph.login = login;
                ph.num = nr;
                ph.type = selectedPhoneType.id;
                return ph;
            }

            private class PhoneFormatter implements TextWatcher {
                /**
                 * Text length after the previous change, used to tell whether the text grew or
                 * shrank.
                 */
                int prevCount = 0;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String currentText = edtPhone.getText().toString();
                    // reformat only while the text grows, so deleting characters is not undone
                    if (prevCount <= currentText.length()) {
                        long num = extractNr(currentText);
                        long nrOfDigits = Utils.getNrOfDigits(num);
                        // Keeps only the last ten digits: 10 * 10^9 is 10^10, so 123456789012
                        // becomes 3456789012.
                        if (nrOfDigits > 10) {
                            num = num % (long) (10 * Math.pow(10, 10 - 1));
                        }
                        currentText = Utils.formatPhone(num);
                        // setText fires afterTextChanged again inside this call; that nested pass
                        // formats the same number to the same text, so this check stops the
                        // recursion.
                        if (!currentText.equals(s.toString())) {
                            edtPhone.setText(currentText);
                            edtPhone.setSelection(currentText.length());
                        }
                    }
                    // Recorded after any reformatting so the next change is compared with the text
                    // actually shown.
                    prevCount = edtPhone.getText().toString().length();
                }
            }
        }

        @Override
        ArrayList<Phone> collectData() {
            ArrayList<Phone> phones = new ArrayList<>();
            for (PhoneViewController pvh : fieldViewHolders) {
                Phone p = pvh.getData();
                if (p != null) {
                    phones.add(p);
                }
            }
            return phones;
        }
    }

    private class EmailFieldManager extends FieldManager<EmailFieldManager.EmailViewController, Email> {

        @Override
        EmailViewController generateFieldViewHolder() {
            return new EmailViewController();
        }

        class EmailViewController extends FieldManager<EmailViewController, Email>.ViewHolder implements SelectionDialog.Callback, View.OnClickListener {
            TextView txvEmailType;
            EditText edtEmail;
            Type selectedEmailType;
            int apiId;
            boolean login;


            /**
             * New rows default to the first email type.
             */
            public EmailViewController() {
                super(R.layout.item_account_email, R.id.frm_close);
                txvEmailType = fieldView.findViewById(R.id.txv_type);
                edtEmail = fieldView.findViewById(R.id.edt_emai);
                txvEmailType.setOnClickListener(this);
                setEmailType(userData.emTypes.get(0));
            }

            private void setEmailType(Type emType) {
                selectedEmailType = emType;
                txvEmailType.setText(emType.name);
            }

            @Override
            public void onValueSelected(String value, int valueId) {
                setEmailType(userData.emTypes.get(valueId));
            }

            /**
             * Only txvEmailType registers this listener, so the clicked view is not checked.
             */
            @Override
            public void onClick(View v) {
                hideKeyboard();
                String data[] = new String[userData.emTypes.size()];
                for (int i = 0; i < userData.emTypes.size(); ++i) {
                    data[i] = userData.emTypes.get(i).name;
                }
                SelectionDialog.show(getChildFragmentManager(), data, this);
            }

            @Override
            void bindData(Email email) {
                this.apiId = email.id;
                this.login = email.login;
                setEmailType(userData.getEmailType(email));
                edtEmail.setText(email.addr);
                setEnabled(!email.login);
            }

            @Override
            void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                edtEmail.setFocusable(enabled);
            }

        }

        @Override
        ArrayList<Email> collectData() {
            ArrayList<Email> emails = new ArrayList<>();
            for (EmailViewController evh : fieldViewHolders) {
                if (!evh.edtEmail.getText().toString().equals("")) {
                    Email e = new Email();
                    e.id = evh.apiId;
                    e.login = evh.login;
                    e.addr = evh.edtEmail.getText().toString();
                    e.type = evh.selectedEmailType.id;
                    emails.add(e);
                }
            }
            return emails;
        }

    }

    private class AddressFieldManager extends FieldManager<AddressFieldManager.AddressViewController, Address> {

        @Override
        AddressViewController generateFieldViewHolder() {
            return new AddressViewController();
        }

        /**
         * Each row has three selectors, so each gets its own handler class with its own dialog
         * callback.
         */
        class AddressViewController extends FieldManager<AddressViewController, Address>.ViewHolder {
            TextView txvType;
            TextView txvState;
            TextView txvCountry;
            EditText edtAddress;
            Type selectedAddressType;
            Type selectedCountry;
            State selectedState;
            EditText edtCity;
            EditText edtZip;
            /**
             * Stays 0 for rows added with the add button.
             */
            int apiId = 0;

            public AddressViewController() {
                super(R.layout.item_account_address, R.id.frm_close);
                txvType = fieldView.findViewById(R.id.txv_type);
                txvState = fieldView.findViewById(R.id.txv_state);
                txvCountry = fieldView.findViewById(R.id.txv_country);
                edtAddress = fieldView.findViewById(R.id.edt_address);
                edtCity = fieldView.findViewById(R.id.edt_city);
                edtZip = fieldView.findViewById(R.id.edt_zip);
                txvType.setOnClickListener(new AddressTypeHandler());
                txvState.setOnClickListener(new StateHandler());
                txvCountry.setOnClickListener(new CountryHandler());
                // Defaults are the first address type, the first state if any exists, and the
                // first country.
                setAddressType(userData.addrTypes.get(0));
                if (userData.states.size() > 0) {
                    setState(userData.states.get(0));
                } else {
                    setState(null);
                }
                setCountry(userData.countries.get(0));
            }

            private void setAddressType(Type addressType) {
                txvType.setText(addressType.name);
                this.selectedAddressType = addressType;
            }

            /**
             * A null state shows a blank placeholder but leaves selectedState as it was, which on
             * a fresh row is still null.
             */
            private void setState(State state) {
                if (state == null) {
                    txvState.setText("  ");
                } else {
                    txvState.setText(state.name);
                    this.selectedState = state;
                }
            }

            /**
             * As with states, a null country blanks the text but keeps the previously selected
             * country.
             */
            private void setCountry(Type country) {
                if (country == null) {
                    txvCountry.setText("  ");
                } else {
                    txvCountry.setText(country.name);
                    this.selectedCountry = country;
                }
            }

            @Override
            void bindData(Address data) {
                this.apiId = data.id;
                State addressState = userData.getAddressState(data);
                setAddressType(userData.getAddressType(data));
                setCountry(userData.getCountry(data));
                if (addressState != null) {
                    setState(addressState);
                } else if (userData.states.size() > 0) {
                    setState(userData.states.get(0));
                } else {
                    setState(null);
                }
                edtAddress.setText(data.line1);
                edtCity.setText(data.city);
                edtZip.setText(data.zip);
            }

            private class CountryHandler implements View.OnClickListener, SelectionDialog.Callback {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    String data[] = new String[userData.countries.size()];
                    for (int i = 0; i < userData.countries.size(); ++i) {
                        data[i] = userData.countries.get(i).name;
                    }
                    SelectionDialog.show(getChildFragmentManager(), data, this);
                }

                @Override
                public void onValueSelected(String value, int valueId) {
                    setCountry(userData.countries.get(valueId));
                }
            }

            private class StateHandler implements View.OnClickListener, SelectionDialog.Callback {

                @Override
                public void onClick(View v) {
                    // With no states to choose from, the tap does nothing, not even hiding the
                    // keyboard.
                    if (userData.states.size() == 0) return;
                    hideKeyboard();
                    String data[] = new String[userData.states.size()];
                    for (int i = 0; i < userData.states.size(); ++i) {
                        data[i] = userData.states.get(i).name;
                    }
                    SelectionDialog.show(getChildFragmentManager(), data, this);
                }

                @Override
                public void onValueSelected(String value, int valueId) {
                    setState(userData.states.get(valueId));
                }
            }

            private class AddressTypeHandler implements View.OnClickListener, SelectionDialog.Callback {

                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    String data[] = new String[userData.addrTypes.size()];
                    for (int i = 0; i < userData.addrTypes.size(); ++i)
                        data[i] = userData.addrTypes.get(i).name;
                    SelectionDialog.show(getChildFragmentManager(), data, this);
                }

                @Override
                public void onValueSelected(String value, int valueId) {
                    setAddressType(userData.addrTypes.get(valueId));
                }
            }
        }

        @Override
        ArrayList<Address> collectData() {
            ArrayList<Address> addresses = new ArrayList<>();
            for (AddressViewController avh : fieldViewHolders) {
                Address a = new Address();
                a.id = avh.apiId;
                a.type = avh.selectedAddressType.id;
                if (avh.selectedState != null) {
                    a.state = avh.selectedState.id;
                } else {
                    // Rows with no selected state, possible only when userData.states is empty,
                    // are sent with state 1.
                    a.state = 1;
                }
                a.cntry = avh.selectedCountry.id;
                a.line1 = avh.edtAddress.getText().toString();
                a.line2 = "";
                a.city = avh.edtCity.getText().toString();
                a.zip = avh.edtZip.getText().toString();
                if (!a.line1.equals("") || !a.city.equals("") || !a.zip.equals(""))
                    addresses.add(a);
            }
            return addresses;
        }
    }

    /**
     * Walks every view under rootView with TreeIterator and hides the keyboard for each EditText.
     * It then moves focus to the user name so no edit field keeps it. It needs rootView and
     * txvUserName to exist.
     */
    private void hideKeyboard() {
        TreeIterator.ViewTreeElement viewTree = new TreeIterator.ViewTreeElement(rootView);
        TreeIterator<TreeIterator.ViewTreeElement> itr = new TreeIterator<>(viewTree);
        TreeIterator.ViewTreeElement current = itr.current();
        do {
            if (current.view instanceof EditText) {
                Utils.hideKeyboard(current.view);
            }
            current = itr.next();
        } while (current != null);
        txvUserName.requestFocus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        telephonesFieldManager = new TelephonesFieldManager();
        telephonesFieldManager.setMaxFields(userData.maxPhone);
        emailFieldManager = new EmailFieldManager();
        emailFieldManager.setMaxFields(userData.maxEmail);
        addressFieldManager = new AddressFieldManager();
        addressFieldManager.setMaxFields(userData.maxAddr);
        avatarSetter = new AvatarSetter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_edit, container, false);
        txvUserName = view.findViewById(R.id.txv_userName);
        txvOrg = view.findViewById(R.id.txv_org);
        txvLocation = view.findViewById(R.id.txv_location);
        imvAvatar = view.findViewById(R.id.imv_avatar);
        imvAvatar.setOnClickListener(avatarSetter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        telephonesFieldManager.setViews(R.id.ll_telephonesContainer, R.id.txv_add_telephone);
        emailFieldManager.setViews(R.id.ll_emailsContainer, R.id.txv_add_email);
        addressFieldManager.setViews(R.id.ll_addressesContainer, R.id.txv_add_address);
        for (Email e : userData.emails) {
            emailFieldManager.addFieldView(e);
        }
        for (Phone p : userData.phones) {
            telephonesFieldManager.addFieldView(p);
        }
        for (Address a : userData.addr) {
            addressFieldManager.addFieldView(a);
        }
        txvUserName.setText(userData.fname + " " + userData.lname);
        // Both lookups are asynchronous; their callbacks check rootView before touching views.
        UserDataGetter.getInstance().getMember(new AvatarGetter(), GlobalData.getInstance().getLoginData().recordID);
        new CompanyDataGetHandler().getAndSetCompanyData();
    }

    /**
     * Every callback checks rootView, so a result arriving after the view is destroyed leaves
     * views and the waiting dialog alone.
     */
    private class CompanyDataGetHandler implements UserDetailsGetter.Callback {

        void getAndSetCompanyData() {
            new UserDetailsGetter(this).getUserDetails();
        }

        @Override
        public boolean onTaskStarted() {
            if (rootView != null) {
                waitingDialog.show();
                return true;
            }
            return false;
        }

        @Override
        public void onResult(UserDetails details) {
            if (rootView != null) {
                txvOrg.setText(details.companyName);
                txvLocation.setText(details.locationName);
            }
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
            } else {
                return null;
            }
        }
    }

    /**
     * Only the first returned member is used; an empty list leaves the avatar view unchanged.
     */
    private class AvatarGetter implements UserDataGetter.Callback {

        @Override
        public void onTaskStarted() {

        }

        @Override
        public Context resolutionRequired() {
            if (rootView != null) {
                return getContext();
            }
            return null;
        }

        @Override
        public void onMembersReceived(ArrayList<Member> members) {
            if (members.size() == 0) return;
            if (rootView != null) {
                Member member = members.get(0);
                // The placeholder is built from the member's names with a gray border and passed
                // with the record id to the loader.
                AvatarLoader loader = new AvatarLoader(imvAvatar);
                AvatarPlaceholderDrawable.Params params =
                        new AvatarPlaceholderDrawable.Params(member.firstName, member.lastName);
                params.borderColor = ContextCompat.getColor(getContext(), R.color.gray_xd);
                loader.load(member.recordId, params);
            }
        }

        @Override
        public void onTaskFinished() {

        }
    }

    @Override
    public void onDestroyView() {
        hideKeyboard();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        avatarSetter.release();
        super.onDestroy();
    }

    @Override
    public MainFragment.HeaderOptions getHeaderOptions() {
        MainFragment.HeaderOptions options = new MainFragment.HeaderOptions();
        options.leftButton = new CancelHeaderButton();
        options.rightButton = new UserInfoChangeHandler();
        return options;
    }

    private class CancelHeaderButton extends TextHeaderButton {

        public CancelHeaderButton() {
            super(R.string.cancel);
        }
        @Override
        public void onClick() {
            hideKeyboard();
            clientCallback.cancelRequested();
        }
    }

    private class UserInfoChangeHandler extends TextHeaderButton {

        public UserInfoChangeHandler() {
            super(R.string.done);
        }

        @Override
        public void onClick() {
            UserEdit userEdit = new UserEdit();
            userEdit.fname = userData.fname;
            userEdit.lname = userData.lname;
            userEdit.phones = telephonesFieldManager.collectData();
            userEdit.addr = addressFieldManager.collectData();
            userEdit.emails = emailFieldManager.collectData();
            for (Phone phone : userEdit.phones) {
                if (!phone.isValid()) {
                    Utils.Toast.show(getContext(), R.string.phone_no_invalid);
                    return;
                }
            }
            VoloRequestHandler.getInstance().setUserInfo(userEdit, new RequestCallback());
            hideKeyboard();
        }

        /**
         * Defers to SimpleCallback to judge the response and notifies the client only when it
         * reports success.
         */
        private class RequestCallback extends VoloRequestHandler.SimpleCallback<Void, Void> {

            protected RequestCallback() {
                super(AccountEditFragment.this);
            }

            @Override
            public boolean onResponse(Void response, int statusCode, boolean isFromCache, Void customArg) {
                boolean result = super.onResponse(response, statusCode, isFromCache, customArg);
                if (result) {
                    clientCallback.onUserInfoSet();
                }
                return result;
            }

            @Override
            public boolean onRequestFromCache() {
                return false;
            }
        }
    }

    /**
     * A click starts the avatar change for the logged-in user's record. After a successful upload
     * the cached avatar for that record is evicted, so later loads fetch the new image. While the
     * view exists, the chosen photo is shown straight from its Uri.
     */
    private class AvatarSetter implements View.OnClickListener, UserAvatarSetHandler.Callback {

        private UserAvatarSetHandler userAvatarSetHandler;

        AvatarSetter() {
            userAvatarSetHandler = new UserAvatarSetHandler(AccountEditFragment.this, this);
        }

        void release() {
            userAvatarSetHandler.release();
        }

        @Override
        public void onClick(View v) {
            userAvatarSetHandler.start(GlobalData.getInstance().getLoginData().recordID);
        }

        @Override
        public void uploadComplete(boolean success, Uri photoUri) {
            if (success) {
                AvatarLoader.removeFromCache(GlobalData.getInstance().getLoginData().recordID);
                if (rootView != null) {
                    ImageViewLoader imgLoader = new ImageViewLoader(imvAvatar);
                    imgLoader.loadFromUri(photoUri.toString(), false);
                }
            }
        }
    }

}
