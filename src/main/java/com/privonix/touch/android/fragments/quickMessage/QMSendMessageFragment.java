/*
 * Drives one screen that serves three modes: composing and sending a quick message, creating a
 * template, or editing a template. The mode is chosen by set(...), which should run before the
 * view is built because onCreate only fills in a missing model or list and onViewCreated pushes
 * the model into the views. UiModel holds the screen state across view recreation: onDestroyView
 * copies the views into it, and setUi copies it back. Every text or switch change re-runs
 * adjustMainButtonsAvailability, and a completed slide or save click builds a request from
 * UiModel, sends it through VoloRequestHandler and reports success to the client Callback.
 */
package com.privonix.touch.android.fragments.quickMessage;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.activityes.BaseActivity;
import com.privonix.touch.android.adapters.RoundItemAdapter;
import com.privonix.touch.android.adapters.viewHolders.RoundItemViewHolder;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.MapObject;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.api.volo.apimodels.QMRecipient;
import com.privonix.touch.android.api.volo.apimodels.QmTemplate;
import com.privonix.touch.android.api.volo.apimodels.QmTemplateSave;
import com.privonix.touch.android.api.volo.apimodels.QuickMessage;
import com.privonix.touch.android.api.volo.apimodels.UserGroup;
import com.privonix.touch.android.customViews.SlidingSwitch;
import com.privonix.touch.android.dialogs.InfoDialog;
import com.privonix.touch.android.dialogs.QmDeleteDraftDialog;
import com.privonix.touch.android.fragmentExtras.HeaderBackButton;
import com.privonix.touch.android.fragmentExtras.QmTools;
import com.privonix.touch.android.fragments.BaseFragment;
import com.privonix.touch.android.fragments.MainFragment;
import com.privonix.touch.android.models.SimpleRoundItem;
import com.privonix.touch.android.utils.QmPlaceholder;
import com.privonix.touch.android.utils.Utils;
import com.privonix.touch.android.utils.viewHandlers.CentrifiedLayoutManager;

import java.util.ArrayList;
import java.util.TimeZone;

public class QMSendMessageFragment extends BaseFragment implements MainFragment.FooterOptionsProvider, MainFragment.HeaderOptionsProvider
{
    //----------------------------------------------------------------------------------------------
    // Declarations  {
    //----------------------------------------------------------------------------------------------

    // Saved UI
    private UiModel uiModel;
    /**
     * The list passed in through set() is kept by reference, so removing a recipient on this
     * screen also changes the caller's list.
     */
    private ArrayList<QMRecipient> recipients;
    /**
     * Also used as the id for editTemplate and deleteTemplate, and by setUi to decide whether send
     * mode shows the template name and the placeholder replacer.
     */
    private int templateId; // -1 if no template with recipient will be sent, or an id if a template

    // UI
    private EditText edtTemplateName;
    private TextView txvTemplateName;
    /**
     * Panel that takes the place of the slide-to-send switch while template placeholders still
     * need values in send mode.
     */
    private View llPlaceholderReplacer;
    private EditText edtPlaceholderReplacer;
    private TextView btnPlaceholderReplacer;
    private TextView txvTimezone;
    private ViewGroup llPlaceholderOptions;
    private View btnPlaceHolderOptions;
    private ViewGroup llTemplateName;
    private View btnSaveTemplate;
    private View btnAddRecipients;
    private TextView txvRecipientsNr;
    private RecyclerView rvRecipients;

    private View llMessageTypesSwitches;
    private View imvMessageTypesChevron;
    private SwitchCompat swtPushNotifications;
    private SwitchCompat swtPhone;
    private SwitchCompat swtSms;
    private SwitchCompat swtEmail;
    private EditText edtEmailSubject;

    private EditText edtMessage;
    /**
     * Slide-to-send control; finishing a slide sends the message through onSlideComplete.
     */
    private SlidingSwitch swtSendMessage;
    private ScrollView scrollView;

    // Adapters
    private RoundItemAdapter adapter;

    // Handlers
    private MessageAndTemplateCreateSendEditHandler messageAndTemplateCreateSendEditHandler;
    private MessageTypesUiHandler messageTypesUiHandler;
    /**
     * Built anew for every view in onCreateView and released and cleared in onDestroyView.
     */
    private OnLayoutChangeContentScroller onLayoutChangeContentScroller;
    /**
     * Used only in send mode with a template, started from UiModel.setUi.
     */
    private PlaceholderReplaceHandler placeholderReplacerHandler;

    // Client
    private Callback clientCallback;

    //----------------------------------------------------------------------------------------------
    // }
    //----------------------------------------------------------------------------------------------


    //----------------------------------------------------------------------------------------------
    // Interface  {
    //----------------------------------------------------------------------------------------------

    public interface Callback
    {
        /**
         * Called when the user leaves a new template draft, either directly if nothing was entered
         * or after confirming the discard dialog.
         */
        void moveBack();

        void onTemplateSaved();

        void onTemplateDeleted();

        /**
         * Called only after a 200 or 201 response while the view still exists.
         */
        void onMessageSent();

        /**
         * Fired both by the add-recipients button and by the add tile in the recipients list.
         */
        void onAddRecipientsRequested();

        /**
         * The range is the current selection when the message field has focus, otherwise an empty
         * range at the end of the text so the placeholder is appended.
         */
        void onPlaceHolderOptions(int selectionStart, int selectionEnd);
    }

    //----------------------------------------------------------------------------------------------
    // }
    //----------------------------------------------------------------------------------------------


    //----------------------------------------------------------------------------------------------
    // Methods - General  {
    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Models and handlers are created here, not in onCreateView, so they outlive view
        // destruction and keep their state when the view is rebuilt.
        super.onCreate(savedInstanceState);

        // init saved UI
        if(uiModel == null)
        {
            // set() may already have built the model with a mode and template data, so a fresh
            // default model is made only when none exists.
            uiModel = new UiModel();
        }

        // Guards against set() never being called or being given no list; later code calls size()
        // on this list without a null check.
        if(recipients == null)
        {
            recipients = new ArrayList<QMRecipient>();
        }

        // adapters
        int recipientsTextColor = ContextCompat.getColor(getContext(),R.color.black_l);
        int bgColor = ContextCompat.getColor(getContext(),R.color.black_d);
        SimpleRoundItem addItemModel = new SimpleRoundItem(R.string.add_recipients, R.drawable.icon_add);

        // The adapter shows the recipients in small round items and adds an add tile built from
        // addItemModel, which routes to onAddItemRequested.
        RoundItemAdapter.Params params = new RoundItemAdapter.Params(
                RoundItemViewHolder.Layout.SMALL,
                recipientsTextColor,
                true,
                addItemModel,
                bgColor);

        adapter = new RoundItemAdapter(recipients,new RecipientsAdapterCallback(),params);

        // handlers
        messageTypesUiHandler = new MessageTypesUiHandler();
        messageAndTemplateCreateSendEditHandler = new MessageAndTemplateCreateSendEditHandler();
        placeholderReplacerHandler = new PlaceholderReplaceHandler();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // View lookups are repeated on each view creation because the old views are dropped in
        // onDestroyView.
        View view = inflater.inflate(R.layout.fragment_qm_send_message_launch, container, false);

        // UI

        // placeholder
        llPlaceholderReplacer = view.findViewById(R.id.ll_placeholderReplacer);
        edtPlaceholderReplacer = (EditText)view.findViewById(R.id.edt_placeholderReplacer);
        btnPlaceholderReplacer = (TextView)view.findViewById(R.id.txv_replacerButton);
        txvTemplateName = (TextView)view.findViewById(R.id.txv_templateName);
        txvTimezone = (TextView)view.findViewById(R.id.txv_timezone);

        // main
        llPlaceholderOptions = (ViewGroup)view.findViewById(R.id.ll_placeholderOptions);
        btnPlaceHolderOptions = view.findViewById(R.id.txv_placeholderOptions);
        btnSaveTemplate = view.findViewById(R.id.txv_saveTemplate);
        txvRecipientsNr = (TextView)view.findViewById(R.id.txv_userNr);
        llTemplateName = (ViewGroup)view.findViewById(R.id.ll_templateName);
        btnAddRecipients = view.findViewById(R.id.ll_addRecipients);
        rvRecipients = (RecyclerView)view.findViewById(R.id.rv_recipients);

        swtPushNotifications = (SwitchCompat)view.findViewById(R.id.swt_pushNotification);
        swtPhone = (SwitchCompat)view.findViewById(R.id.swt_phone);
        swtSms = (SwitchCompat)view.findViewById(R.id.swt_sms);
        swtEmail = (SwitchCompat)view.findViewById(R.id.swt_email);
        edtEmailSubject = (EditText)view.findViewById(R.id.edt_emailSubject);

        swtSendMessage = (SlidingSwitch)view.findViewById(R.id.swt_sendMessage);
        edtMessage = (EditText)view.findViewById(R.id.edt_message);
        scrollView = (ScrollView)view.findViewById(R.id.scrollView);
        edtTemplateName = (EditText)view.findViewById(R.id.edt_templateName);

        llMessageTypesSwitches = view.findViewById(R.id.ll_messageTypesSwitches);
        imvMessageTypesChevron = view.findViewById(R.id.imv_messageTypesChevron);

        // listeners
        // handlers
        view.findViewById(R.id.ll_messageTypesHeader).setOnClickListener(messageTypesUiHandler);

        // All four channel switches share one listener, which tells them apart by reference in
        // onCheckedChanged.
        swtPushNotifications.setOnCheckedChangeListener(messageTypesUiHandler);
        swtPhone.setOnCheckedChangeListener(messageTypesUiHandler);
        swtSms.setOnCheckedChangeListener(messageTypesUiHandler);
        swtEmail.setOnCheckedChangeListener(messageTypesUiHandler);

        // lists and adapter setup

        rvRecipients.setLayoutManager(new CentrifiedLayoutManager(getContext()));
        rvRecipients.setAdapter(adapter);

        // action handlers
        edtMessage.addTextChangedListener(messageAndTemplateCreateSendEditHandler);
        // One watcher serves the message, template name and email subject fields, because all
        // three affect which main button is enabled.
        edtTemplateName.addTextChangedListener(messageAndTemplateCreateSendEditHandler);
        edtEmailSubject.addTextChangedListener(messageAndTemplateCreateSendEditHandler);
        swtSendMessage.setCallback(messageAndTemplateCreateSendEditHandler);
        btnSaveTemplate.setOnClickListener(messageAndTemplateCreateSendEditHandler);

        // general click listeners
        GeneralClickListener generalClickListener = new GeneralClickListener();
        btnAddRecipients.setOnClickListener(generalClickListener);
        btnPlaceHolderOptions.setOnClickListener(generalClickListener);

        // Only the template modes get the placeholder detector on the message field; send mode
        // instead uses PlaceholderReplaceHandler, which makes the field non-focusable.
        switch (uiModel.mode)
        {
            case CREATE_TEMPLATE:
            case EDIT_TEMPLATE:
                edtMessage.addTextChangedListener(new QmPlaceholder.Detector());
                break;
            case SEND_MESSAGE:
                break;
        }

        // The scroller is also kept in a field so that onDestroyView can release it.
        view.addOnLayoutChangeListener(onLayoutChangeContentScroller = new OnLayoutChangeContentScroller());

        // Content is restored from UiModel in onViewCreated, so saving the declared views' own
        // state is turned off here.
        setSaveEnabledToAllDeclaredViews(false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ((BaseActivity)getActivity()).goWithSystemBar();

        // Order matters: setUi fills the fields and switches, then adjustUiToRecipients may
        // disable both buttons when the list is empty, and adjustMainButtonsAvailability then
        // recomputes from the filled views. setText and setChecked inside setUi also fire the
        // watchers and listeners attached in onCreateView.
        uiModel.setUi();
        adjustUiToRecipients();
        messageAndTemplateCreateSendEditHandler.adjustMainButtonsAvailability();
    }

    @Override
    public void onDestroyView()
    {
        // Must run before super.onDestroyView, while the views still hold the user's latest text
        // and switch states.
        uiModel.setFromUi();

        // The adapter lives as long as the fragment, so it is detached here to avoid leaving it
        // linked to a destroyed RecyclerView.
        rvRecipients.setAdapter(null);
        rvRecipients.setLayoutManager(null);

        onLayoutChangeContentScroller.release();
        onLayoutChangeContentScroller = null;

        super.onDestroyView();
    }

    @Override
    public MainFragment.FooterOptions getFooterOptions()
    {
        // This screen hides both the panic-button navigation and the navigation tabs in the
        // footer.
        MainFragment.FooterOptions footerOptions = new MainFragment.FooterOptions();

        footerOptions.showPanicButtonsNavigation = false;
        footerOptions.showNavigationTabs = false;

        return footerOptions;
    }

    @Override
    public MainFragment.HeaderOptions getHeaderOptions()
    {
        MainFragment.HeaderOptions headerOptions = new MainFragment.HeaderOptions();

        // Create mode replaces the left header button with a discard handler that may ask before
        // leaving. Edit mode adds a right delete button. Send mode uses the default header.
        switch (uiModel.mode)
        {
            case CREATE_TEMPLATE:
                headerOptions.leftButton = new TemplateDiscardHandler();
                break;
            case EDIT_TEMPLATE:
                headerOptions.rightButton = new TemplateDeleteHandler();
                break;
            case SEND_MESSAGE:
                break;
        }

        return headerOptions;
    }

    /**
     * Only updates fields; no view is touched here, so the views pick these values up in the next
     * onViewCreated.
     */
    public void set(Mode mode, QmTemplate template, ArrayList<QMRecipient> recipients, Callback clientCallback)
    {
        // A template replaces the whole model, so fields left from an earlier template cannot leak
        // into the new one. With no template, an existing model is kept along with any time zone
        // or message already set through set(TimeZone) or setMessage.
        if(uiModel == null || template == null)
        {
            uiModel = new UiModel();
        }

        uiModel.mode = mode;

        if(template != null)
        {
            // Kept outside UiModel so a later set() without a template overwrites it with -1 and
            // does not keep a stale id.
            this.templateId = template.qlTemplateId;
            uiModel.setFromTemplate(template);
        }
        else
        {
            this.templateId = -1;
        }

        // Stored by reference, and removals on this screen change this same list.
        this.recipients = recipients;
        this.clientCallback = clientCallback;
    }

    //----------------------------------------------------------------------------------------------
    // }
    //----------------------------------------------------------------------------------------------


    //----------------------------------------------------------------------------------------------
    // Methods - UI  {
    //----------------------------------------------------------------------------------------------

    private void adjustUiToRecipients()
    {
        // Example: two group nodes and three members give the counts 2, 3 and 0 for
        // setSelectedRecipientsNumbers.
        if(recipients.size() > 0)
        {
            btnAddRecipients.setVisibility(View.GONE);
            txvRecipientsNr.setVisibility(View.VISIBLE);
            rvRecipients.setVisibility(View.VISIBLE);

            ArrayList<UserGroup.Node> groups = QMRecipient.extractAllOfType(recipients, UserGroup.Node.class);
            ArrayList<Member> members = QMRecipient.extractAllOfType(recipients, Member.class);
            ArrayList<MapObject> devices = QMRecipient.extractAllOfType(recipients, MapObject.class);

            QmTools.setSelectedRecipientsNumbers(txvRecipientsNr, groups.size(), members.size(), devices.size());
        }
        else
        {
            btnAddRecipients.setVisibility(View.VISIBLE);
            txvRecipientsNr.setVisibility(View.GONE);
            rvRecipients.setVisibility(View.GONE);

            // With no recipients both main buttons are forced off. The non-empty branch does not
            // turn them back on; that is left to adjustMainButtonsAvailability.
            swtSendMessage.setEnabled(false);
            btnSaveTemplate.setEnabled(false);
        }
    }

    /**
     * This method works even on sleep.
     * */
    public void set(TimeZone timeZone)
    {
        // Works before the view exists; the value is stored in the model and applied by setUi when
        // the view is built.
        if(uiModel == null)
        {
            uiModel = new UiModel();
        }

        uiModel.timeZone = timeZone;

        // rootView is non-null only while the view exists, so this line decides whether the text
        // can be updated now.
        if(rootView != null)
        {
            // Only the template modes display the time zone text; in send mode the zone is passed
            // to the placeholder replacer by setUi instead.
            if(uiModel.mode == Mode.CREATE_TEMPLATE || uiModel.mode == Mode.EDIT_TEMPLATE)
            {
                if(timeZone == null)
                {
                    // Clears any zone shown earlier, which setUi's own non-null check would leave
                    // in place.
                    txvTimezone.setText("");
                }
                else
                {
                    txvTimezone.setText(timeZone.getID());
                }
            }
        }
    }

    /**
     * This method works even on sleep.
     * */
    public void setMessage(String messsage)
    {
        // Like set(TimeZone), this creates a model if none exists yet so the value can be stored
        // before the view is built.
        if(uiModel == null)
        {
            uiModel = new UiModel();
        }

        uiModel.message = messsage;

        // Setting the text fires the message watchers, so button availability is recomputed, and
        // in template modes the placeholder detector also runs.
        if(rootView != null)
        {
            edtMessage.setText(uiModel.message);
        }
    }

    /**
     * This method works even on sleep.
     * */
    public String getMessage()
    {
        // While the view exists the field is newer than uiModel.message, which is only synced on
        // setFromUi.
        if(rootView != null)
        {
            return edtMessage.getText().toString();
        }

        return uiModel.message;
    }


    //----------------------------------------------------------------------------------------------
    // }
    //----------------------------------------------------------------------------------------------


    //----------------------------------------------------------------------------------------------
    // Classes  {
    //----------------------------------------------------------------------------------------------

    public class UiModel
    {
        /**
         * Defaults: send mode, with push, phone and sms on and email off. This is exactly what
         * hasDefaultMessageTypes checks when deciding whether a draft was changed.
         */
        private Mode mode = Mode.SEND_MESSAGE;
        private TimeZone timeZone;
        private String message = "";
        private String emailSubject = "";
        private String templateName = "";
        private boolean sms = true;
        private boolean phone = true;
        private boolean push = true;
        private boolean email;
        /**
         * Changed only by header clicks in MessageTypesUiHandler; setFromUi does not read it, so
         * it keeps its value across view recreation.
         */
        private boolean messageTypesExpended;

        private UiModel()
        {
        }

        /**
         * Sending requires this to be true; see adjustMainButtonsAvailability.
         */
        private boolean hasAtLeastOneMessageType()
        {
            return push || phone || sms || email;
        }

        /**
         * Used by TemplateDiscardHandler to treat any change in the channel switches as a draft
         * edit.
         */
        private boolean hasDefaultMessageTypes()
        {
            return push && phone && sms && !email;
        }

        /**
         * Reads the views, so it may only run while they exist. Mode and time zone are not read
         * back because no editable view holds them.
         */
        private void setFromUi()
        {
            templateName = edtTemplateName.getText().toString();
            emailSubject = edtEmailSubject.getText().toString();
            message = edtMessage.getText().toString();
            push = swtPushNotifications.isChecked();
            phone = swtPhone.isChecked();
            sms = swtSms.isChecked();
            email = swtEmail.isChecked();
        }

        /**
         * Each setText and setChecked here fires the listeners from onCreateView. The template
         * name is written before the message, so the availability check triggered by the message
         * text already sees the restored name and subject.
         */
        private void setUi()
        {
            if(timeZone != null)
            {
                txvTimezone.setText(timeZone.getID());
            }
            edtTemplateName.setText(templateName);
            txvTemplateName.setText(templateName);
            edtEmailSubject.setText(emailSubject);
            edtMessage.setText(message);
            swtPushNotifications.setChecked(push);
            swtPhone.setChecked(phone);
            swtSms.setChecked(sms);
            swtEmail.setChecked(email);

            switch (mode)
            {
                case CREATE_TEMPLATE:
                case EDIT_TEMPLATE:
                    // In the template modes the slide-to-send switch, the read-only name text and
                    // the replacer panel are hidden, and set(timeZone) also clears the zone text
                    // when the zone is null.
                    swtSendMessage.setVisibility(View.GONE);
                    txvTemplateName.setVisibility(View.GONE);
                    llPlaceholderReplacer.setVisibility(View.GONE);
                    set(timeZone);
                    break;
                case SEND_MESSAGE:
                    // Without a template the name row and replacer are hidden. With a template the
                    // editable name is hidden but the read-only name text stays, and placeholder
                    // replacement starts on the stored message and zone.
                    if(templateId == -1)
                    {
                        llTemplateName.setVisibility(View.GONE);
                        llPlaceholderReplacer.setVisibility(View.GONE);
                    }
                    else
                    {
                        edtTemplateName.setVisibility(View.GONE);
                        placeholderReplacerHandler.initiate(message, timeZone);
                    }
                    // Saving and inserting placeholders are template-mode actions, so both are
                    // hidden when sending.
                    btnSaveTemplate.setVisibility(View.GONE);
                    llPlaceholderOptions.setVisibility(View.GONE);

                    break;
            }

            // Applies the collapsed or expanded state and the subject field's visibility after the
            // switches are set.
            messageTypesUiHandler.setUpUi();
        }

        /**
         * Example: the id "GMT" comes back as "GMT" and is kept, while an id not known to TimeZone
         * comes back as GMT, fails the equals check and leaves the zone null.
         */
        private void setFromTemplate(QmTemplate template)
        {
            TimeZone templateTimeZone = (template.timeZoneId != null)?
                    TimeZone.getTimeZone(template.timeZoneId) :
                    null;

            if(templateTimeZone != null)
            {
                // getTimeZone falls back to GMT for an unknown ID, so an ID mismatch means the template's ID is invalid
                if(templateTimeZone.getID().equals(template.timeZoneId))
                {
                    timeZone = templateTimeZone;
                }
                else
                {
                    timeZone = null;
                }
            }
            else
            {
                timeZone = null;
            }

            templateName = template.name;
            emailSubject = template.emailSubject;
            message = template.getMessage();
            push = template.push;
            // The phone switch is stored in the template's tts field.
            phone = template.tts;
            sms = template.sms;
            email = template.email;
        }

        /**
         * Builds the save or edit payload from the model, so callers run setFromUi first to
         * capture the latest view values.
         */
        private QmTemplateSave createTemplate()
        {
            QmTemplateSave templateSave = new QmTemplateSave();

            templateSave.tts = phone;
            templateSave.email = email;
            templateSave.sms = sms;
            templateSave.push = push;
            templateSave.templateText = message;
            templateSave.name = templateName;
            
            // The subject is sent only when the email channel is on; otherwise the payload's
            // default value is left unchanged.
            if(email)
            {
                templateSave.emailSubject = emailSubject;
            }

            if(timeZone != null)
            {
                templateSave.timeZoneId = timeZone.getID();
            }

            // Recipient ids come from the shared recipients list at the moment of saving.
            templateSave.setRecipientIds(recipients);

            return templateSave;
        }

        /**
         * uiModel here is the same instance as this, because this method is only reached through
         * uiModel.createQuickMessage.
         */
        private QuickMessage createQuickMessage()
        {
            QuickMessage quickMessage = new QuickMessage();

            quickMessage.setRecipientIds(recipients);

            quickMessage.setPush(uiModel.push);
            quickMessage.setPhoneCall(uiModel.phone);
            quickMessage.setSms(uiModel.sms);
            quickMessage.setEmail(uiModel.email);
            if(uiModel.email)
            {
                quickMessage.subject = uiModel.emailSubject;
            }

            // An empty name, as in send mode without a template, is sent as a null title instead
            // of an empty string.
            quickMessage.title = (uiModel.templateName.isEmpty())? null : uiModel.templateName;
            quickMessage.message = uiModel.message;

            return quickMessage;
        }
    }

    public enum Mode
    {
        CREATE_TEMPLATE,
        EDIT_TEMPLATE,
        SEND_MESSAGE,
    }

    /**
     * Receives events from the recipients adapter.
     */
    private class RecipientsAdapterCallback implements RoundItemAdapter.Callback<QMRecipient>
    {

        @Override
        public void onItemRemove(QMRecipient removedItem)
        {
            // The index is looked up before removal so the adapter is notified about the position
            // the item held.
            int removePosition = recipients.indexOf(removedItem);

            recipients.remove(removePosition);
            adapter.notifyItemGotRemoved(removePosition);

            // Update UI
            adjustUiToRecipients();
        }

        @Override
        public void onItemSelected(QMRecipient member)
        {

        }

        /**
         * The add tile behaves the same as the add-recipients button.
         */
        @Override
        public void onAddItemRequested()
        {
            clientCallback.onAddRecipientsRequested();
        }
    }

    /**
     * Keeps the channel switches, the collapsible switch panel and the email subject field in step
     * with UiModel.
     */
    private class MessageTypesUiHandler implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
    {
        void setUpUi()
        {
            // The chevron is rotated 90 degrees when the panel is open and reset to 0 when it is
            // closed.
            if(uiModel.messageTypesExpended)
            {
                llMessageTypesSwitches.setVisibility(View.VISIBLE);
                imvMessageTypesChevron.setRotation(90);
            }
            else
            {
                llMessageTypesSwitches.setVisibility(View.GONE);
                imvMessageTypesChevron.setRotation(0);
            }

            // The subject field is visible only while email is selected, matching the rule that
            // the subject is only sent with email.
            if(uiModel.email)
            {
                edtEmailSubject.setVisibility(View.VISIBLE);
            }
            else
            {
                edtEmailSubject.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v)
        {
            uiModel.messageTypesExpended = !uiModel.messageTypesExpended;
            setUpUi();
        }

        /**
         * Also fires when setUi calls setChecked, writing back the same values it just read from
         * the model.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if(buttonView == swtPushNotifications)
            {
                uiModel.push = isChecked;
            }
            else if(buttonView == swtPhone)
            {
                uiModel.phone = isChecked;
            }
            else if(buttonView == swtSms)
            {
                uiModel.sms = isChecked;
            }
            else if(buttonView == swtEmail)
            {
                uiModel.email = isChecked;
            }

            setUpUi();

            // Toggling a channel can change whether any channel is on, or whether a subject is
            // needed, so the buttons are re-evaluated.
            messageAndTemplateCreateSendEditHandler.adjustMainButtonsAvailability();
        }
    }

    private class MessageAndTemplateCreateSendEditHandler implements TextWatcher, View.OnClickListener, SlidingSwitch.Callback
    {
        /**
         * Reads the live views, not the model, for all texts. Example: message "Meet at {Time}",
         * one recipient, push on, name "Drill" and no time zone: send is enabled but save is
         * disabled. Setting a zone enables save.
         */
        void adjustMainButtonsAvailability()
        {
            // text
            String messageText = edtMessage.getText().toString();

            // determine messaging enabled
            boolean sendMessageButtonEnabled = !messageText.isEmpty()
                    && recipients.size()>0
                    && uiModel.hasAtLeastOneMessageType();

            // With email on, an empty subject blocks sending and, through the next step, saving as
            // well.
            if(sendMessageButtonEnabled && uiModel.email && edtEmailSubject.getText().toString().isEmpty())
            {
                sendMessageButtonEnabled = false;
            }

            // adjust approved template button (for messaging)
            swtSendMessage.setEnabled(sendMessageButtonEnabled);

            // determine template enabled
            boolean saveTemplateEnabled = sendMessageButtonEnabled && !edtTemplateName.getText().toString().isEmpty();

            // a Time placeholder needs a time zone
            if(saveTemplateEnabled && messageText.contains("{Time}"))
            {
                saveTemplateEnabled = uiModel.timeZone != null;
            }

            // adjust save template button
            btnSaveTemplate.setEnabled(saveTemplateEnabled);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Runs for edits in the message, template name and subject fields alike.
            adjustMainButtonsAvailability();
        }

        @Override
        public void onSlide(float slide01)
        {

        }

        /**
         * The views are copied into the model first, because createQuickMessage reads only the
         * model.
         */
        @Override
        public void onSlideComplete()
        {
            uiModel.setFromUi();

            QuickMessage quickMessage = uiModel.createQuickMessage();

            VoloRequestHandler.getInstance().sendQuickMessage(quickMessage, new Message_TemplateSentCallback());
        }

        /**
         * Bound only to the save-template button, which setUi hides in send mode; that is why
         * SEND_MESSAGE does nothing here.
         */
        @Override
        public void onClick(View v)
        {
            uiModel.setFromUi();

            QmTemplateSave templateSave = uiModel.createTemplate();

            switch (uiModel.mode)
            {
                case CREATE_TEMPLATE:
                    VoloRequestHandler.getInstance().saveTemplate(templateSave, new Message_TemplateSentCallback());
                    break;
                case EDIT_TEMPLATE:
                    // Edit sends the stored templateId with the new payload, while create sends
                    // only the payload.
                    VoloRequestHandler.getInstance().editTemplate(templateId, templateSave, new Message_TemplateSentCallback());
                    break;
                case SEND_MESSAGE:
                    break;
            }
        }

        //------------------------------------------------------------------------------------------
        // Classes {
        //------------------------------------------------------------------------------------------

        private class Message_TemplateSentCallback implements VoloRequestHandler.Callback<Void, Void>
        {
            /**
             * Returns true only when the view exists and the waiting dialog was shown.
             */
            @Override
            public boolean onTaskStarted()
            {
                if(rootView != null)
                {
                    waitingDialog.show();
                    return true;
                }

                return false;
            }

            @Override
            public void onTaskFinished()
            {
                if(rootView != null)
                {
                    waitingDialog.dismiss();
                }
            }

            @Override
            public boolean onResponse(Void data, int code, boolean fromCache, Void errorBody)
            {
                // Only 200 and 201 count as success here; any other code returns false without a
                // toast or a client callback.
                if(code != 200 && code != 201)
                {
                    return false;
                }

                // The toast and the client callback run only while the view exists, but a
                // successful code still returns true when it does not.
                if(rootView != null)
                {
                    // The mode at response time picks the text and the callback, so the same class
                    // serves sends, creates and edits.
                    switch (uiModel.mode)
                    {
                        case CREATE_TEMPLATE:
                        case EDIT_TEMPLATE:
                            Utils.Toast.show(getContext(), "Template Saved");
                            clientCallback.onTemplateSaved();
                            break;
                        case SEND_MESSAGE:

                            Utils.Toast.show(getContext(), "Message Sent");
                            clientCallback.onMessageSent();

                            break;
                    }
                }

                return true;
            }

            @Override
            public boolean onRequestFromCache()
            {
                return false;
            }

            @Override
            public Context onFailure(Throwable t)
            {
                // Gives a Context only while the view exists, and null once it is gone.
                if(rootView != null)
                {
                    return getContext();
                }

                return null;
            }

            @Override
            public void end()
            {

            }
        }

        //------------------------------------------------------------------------------------------
        // }
        //------------------------------------------------------------------------------------------
    }

    private class TemplateDeleteHandler implements MainFragment.HeaderButton
    {
        @Override
        public View getButtonView(ViewGroup headerViewGroup)
        {
            // The icon is square, using Utils.getPixelSize(50) for each side and
            // Utils.getPixelSize(10) for padding on all sides.
            int iconSize = Utils.getPixelSize(50);
            int iconPadding = Utils.getPixelSize(10);

            ViewGroup.LayoutParams imvLayoutParams = new ViewGroup.LayoutParams(iconSize, iconSize);
            ImageView imvDelete = new ImageView(headerViewGroup.getContext());
            imvDelete.setLayoutParams(imvLayoutParams);
            imvDelete.setImageResource(R.drawable.icon_trash_can);
            imvDelete.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);

            return imvDelete;
        }

        @Override
        public void onClick()
        {
            // The dialog asks for confirmation with yes and no buttons and is shown in the child
            // fragment manager with the tag "DeleteTemplate".
            InfoDialog.Params params = new InfoDialog.Params("DeleteTemplate", R.string.delete_template, 0, R.string.yes);
            params.cancel = getString(R.string.no);

            InfoDialog.show(getChildFragmentManager(), params, new DeletePromptCallback());
        }

        //------------------------------------------------------------------------------------------
        // Classes {
        //------------------------------------------------------------------------------------------

        private class DeletePromptCallback implements InfoDialog.Callback
        {

            @Override
            public void onDismissed(boolean ok)
            {
                // Only a confirmed dialog sends the delete request, using the templateId given
                // through set().
                if(ok)
                {
                    VoloRequestHandler.getInstance().deleteTemplate(templateId, new DeleteRequestCallback());
                }
            }
        }

        private class DeleteRequestCallback implements VoloRequestHandler.Callback<Void, Void>
        {
            @Override
            public boolean onTaskStarted()
            {
                if(rootView != null)
                {
                    waitingDialog.show();
                    return true;
                }

                return false;
            }

            @Override
            public void onTaskFinished()
            {
                if(rootView != null)
                {
                    waitingDialog.dismiss();
                }
            }

            @Override
            public boolean onResponse(Void data, int code, boolean fromCache, Void errorBody)
            {
                // Delete accepts 204 as well as 200 as success; any other code returns false with
                // no toast.
                if(code != 204 && code != 200)
                {
                    return false;
                }

                if(rootView != null)
                {
                    Utils.Toast.show(getContext(),"Template Deleted");
                    // The client is told only while the view exists, the same rule the send and
                    // save callbacks follow.
                    clientCallback.onTemplateDeleted();
                }

                return true;
            }

            @Override
            public boolean onRequestFromCache()
            {
                return false;
            }

            @Override
            public Context onFailure(Throwable t)
            {
                // As with sending, a Context is returned only while the view still exists.
                if(rootView != null)
                {
                    return getContext();
                }

                return null;
            }

            @Override
            public void end()
            {

            }
        }

        //------------------------------------------------------------------------------------------
        // }
        //------------------------------------------------------------------------------------------
    }

    private class GeneralClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if(v == btnAddRecipients)
            {
                clientCallback.onAddRecipientsRequested();
            }
            else if(v == btnPlaceHolderOptions)
            {
                // Example: for the message "Hello" without focus, both ends are 5, so the
                // placeholder is appended. With focus and "ell" selected, the range is 1 to 4.
                int selectionStart = edtMessage.getText().length(); // appending by default
                int selectionEnd = selectionStart;

                if(edtMessage.hasFocus()) // use selection / cursor location
                {
                    selectionStart = edtMessage.getSelectionStart();
                    selectionEnd = edtMessage.getSelectionEnd();
                }

                clientCallback.onPlaceHolderOptions(selectionStart, selectionEnd);
            }
        }
    }

    /**
     * Guides the user through filling each unreplaced placeholder in a template message before the
     * slide-to-send switch is shown again.
     */
    private class PlaceholderReplaceHandler
    {
        private QmPlaceholder.Replacer placeholderReplacer;
        /**
         * -1 means no placeholder is selected; the replacer button then only closes the panel.
         */
        private int selectedPlaceholderIndex;

        private void selectPlaceholder(int selectedPlaceholderIndex)
        {
            this.selectedPlaceholderIndex = selectedPlaceholderIndex;
            this.placeholderReplacer.selectPlaceholderText(selectedPlaceholderIndex);
        }

        /**
         * While replacing, the slide switch is hidden so the message cannot be sent with
         * placeholders left. The button reads Next when more than one placeholder is left, and
         * Done when exactly one remains.
         */
        private void setInReplaceMode(boolean replacing)
        {
            if(replacing)
            {
                llPlaceholderReplacer.setVisibility(View.VISIBLE);
                swtSendMessage.setVisibility(View.GONE);

                if(placeholderReplacer.getUnreplacedPlaceholderIndexes().length > 1)
                {
                    btnPlaceholderReplacer.setText(R.string.next);
                }
                else
                {
                    btnPlaceholderReplacer.setText(R.string.done);
                }
            }
            else
            {
                llPlaceholderReplacer.setVisibility(View.GONE);
                swtSendMessage.setVisibility(View.VISIBLE);
            }
        }

        void initiate(String templateMessage, TimeZone recipientsTimeZone)
        {
            Listener listener = new Listener();
            placeholderReplacer = new QmPlaceholder.Replacer(edtMessage, listener);
            btnPlaceholderReplacer.setOnClickListener(listener);

            // LinkMovementMethod lets taps on clickable spans in the text reach the replacer,
            // while turning off focus stops keyboard editing of the message in this mode.
            edtMessage.setMovementMethod(LinkMovementMethod.getInstance());
            edtMessage.setFocusableInTouchMode(false);
            edtMessage.setFocusable(false);

            placeholderReplacer.setTemplateData(templateMessage, recipientsTimeZone);

            Integer[] unreplacedPlaceholderIndexes = placeholderReplacer.getUnreplacedPlaceholderIndexes();
            // Starts at the first unreplaced placeholder; when there is none, the panel is closed
            // and the slide switch appears at once.
            if(unreplacedPlaceholderIndexes.length > 0)
            {
                selectPlaceholder(unreplacedPlaceholderIndexes[0]);
                setInReplaceMode(true);
            }
            else
            {
                selectPlaceholder(-1); // No placehodlers
                setInReplaceMode(false);
            }
        }

        //------------------------------------------------------------------------------------------
        // Classes {
        //------------------------------------------------------------------------------------------

        private class Listener implements QmPlaceholder.Replacer.Callback, View.OnClickListener
        {
            /**
             * Tapping a placeholder in the message reopens the panel on that placeholder, even
             * after the user has moved on to another one.
             */
            @Override
            public void onCustomPlaceholderClicked(int index, String text)
            {
                setInReplaceMode(true);
                selectPlaceholder(index);
            }

            @Override
            public void onClick(View v)
            {
                // With nothing selected, the button only closes the panel.
                if(selectedPlaceholderIndex == -1)
                {
                    setInReplaceMode(false);
                }
                else
                {
                    // Example: with placeholders [2, 5] left, replacing 2 leaves [5], so 5 is
                    // selected and the button reads Done. Replacing 5 leaves none, the selection
                    // becomes -1, and the slide switch returns. The input is cleared between
                    // steps.
                    String replaceText = edtPlaceholderReplacer.getText().toString();
                    placeholderReplacer.replace(selectedPlaceholderIndex, replaceText);
                    edtPlaceholderReplacer.setText("");

                    Integer[] unreplacedPlaceholderIndexes = placeholderReplacer.getUnreplacedPlaceholderIndexes();
                    if(unreplacedPlaceholderIndexes.length > 0)
                    {
                        selectPlaceholder(unreplacedPlaceholderIndexes[0]);
                        setInReplaceMode(true);
                    }
                    else
                    {
                        selectPlaceholder(-1); // None left
                        setInReplaceMode(false);
                    }
                }
            }
        }

        //------------------------------------------------------------------------------------------
        // }
        //------------------------------------------------------------------------------------------
    }

    /**
     * On every layout change of the root view, it re-attaches the current scroll view to a
     * FullScroller and asks it to scroll.
     */
    private class OnLayoutChangeContentScroller implements View.OnLayoutChangeListener
    {
        private FullScroller fullScroller;

        OnLayoutChangeContentScroller()
        {
            this.fullScroller = new FullScroller();
        }

        /**
         * Called from onDestroyView so the scroller lets go of the old views.
         */
        void release()
        {
            fullScroller.release();
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
            // The scroll view is attached again on each call because it is a new instance after
            // the view is rebuilt.
            fullScroller.attach(scrollView);
            fullScroller.performScroll();
        }
    }

    /**
     * Used only in create mode, as the header's left button, to guard against losing a draft.
     */
    private class TemplateDiscardHandler extends HeaderBackButton implements QmDeleteDraftDialog.Callback
    {
        @Override
        public void onClick()
        {
            // The views are synced first so the check below sees text typed since the last sync.
            uiModel.setFromUi();

            // Any recipient, a template name, a subject, a message or channels other than push,
            // phone and sms counts as a draft. For example, turning on email alone is enough to
            // show the prompt.
            boolean thereIsChange = recipients.size() > 0
                    || !uiModel.templateName.isEmpty()
                    || !uiModel.hasDefaultMessageTypes()
                    || !uiModel.emailSubject.isEmpty()
                    || !uiModel.message.isEmpty();

            if(thereIsChange)
            {
                QmDeleteDraftDialog.show(getChildFragmentManager(), this);
            }
            else
            {
                clientCallback.moveBack();
            }
        }

        /**
         * Confirming the discard just leaves the screen; nothing is saved or sent.
         */
        @Override
        public void deleteClicked()
        {
            clientCallback.moveBack();
        }
    }

    //----------------------------------------------------------------------------------------------
    // }
    //----------------------------------------------------------------------------------------------

}
