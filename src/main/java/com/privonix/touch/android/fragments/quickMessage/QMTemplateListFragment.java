/*
 * Shows a searchable list of quick-message templates and passes the user's choices back through a
 * Callback that must be supplied with set() before any click. Templates are requested each time
 * the view is created, stored whole in templateList, and copied by a case-insensitive name filter
 * into filteredTemplates, the list the adapter displays. Editing or launching a template first
 * fetches its recipients through QmRecipientsGetter and merges members, group nodes and map
 * objects into one list for the callback. View-dependent work in the async receivers runs only
 * while rootView is non-null.
 */
package com.privonix.touch.android.fragments.quickMessage;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.activityes.BaseActivity;
import com.privonix.touch.android.adapters.QmTemplatesAdapter;
import com.privonix.touch.android.api.volo.QmRecipientsGetter;
import com.privonix.touch.android.api.volo.UserDetailsGetter;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.MapObject;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.api.volo.apimodels.QMRecipient;
import com.privonix.touch.android.api.volo.apimodels.QmTemplate;
import com.privonix.touch.android.api.volo.apimodels.UserDetails;
import com.privonix.touch.android.api.volo.apimodels.UserGroup;
import com.privonix.touch.android.fragmentExtras.HeaderPanicButton;
import com.privonix.touch.android.fragments.BaseFragment;
import com.privonix.touch.android.fragments.MainFragment;
import com.privonix.touch.android.utils.viewHandlers.CustomSearchViewHandler;

import java.util.ArrayList;

public class QMTemplateListFragment extends BaseFragment implements MainFragment.FooterOptionsProvider, MainFragment.HeaderOptionsProvider
{
    /**
     * Target of every navigation request; it is called without a null check, so set() has to run
     * before the user can tap anything.
     */
    private Callback clientCallback;

    private RecyclerView rvTemplates;
    /**
     * This exact instance is handed to the adapter in onCreate, so filtering clears and refills it
     * in place; assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<QmTemplate> filteredTemplates;
    /**
     * Complete set from the latest templates response, kept unfiltered so each new query starts
     * from all templates.
     */
    private ArrayList<QmTemplate> templateList;
    private QmTemplatesAdapter templatesAdapter;
    private SearchHandler searchHandler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        templateList = new ArrayList<>();

        filteredTemplates = new ArrayList<>();
        // Built in onCreate rather than onCreateView, so the adapter and its list survive view
        // recreation and are reattached in onCreateView.
        templatesAdapter = new QmTemplatesAdapter(filteredTemplates, new AdapterCallback());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View result = inflater.inflate(R.layout.fragment_template_list, container, false);

        EditText edtSearch = result.findViewById(R.id.edt_search);
        View imvCloseSearch = result.findViewById(R.id.imv_closeSearch);
        rvTemplates = result.findViewById(R.id.rv_templates);
        final View frmQuickLaunch = result.findViewById(R.id.frm_quickLaunch);

        frmQuickLaunch.setOnClickListener(clickedView -> {
            // The quick-launch tile starts a message with no template (null) and an empty
            // recipient list.
            clientCallback.launch(null, new ArrayList<QMRecipient>());
        });

        rvTemplates.setAdapter(templatesAdapter);
        rvTemplates.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        edtSearch.setHint(R.string.search);
        searchHandler = new SearchHandler(edtSearch, imvCloseSearch);

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ((BaseActivity) getActivity()).goFullScreen();

        // The response is delivered to TemplatesReceiver, which stores it and reapplies the
        // current search text.
        VoloRequestHandler.getInstance().getTemplates(new TemplatesReceiver());
    }

    @Override
    public void onDestroyView()
    {
        // Detaching the layout manager and adapter keeps the adapter, which lives as long as the
        // fragment, from staying attached to the destroyed RecyclerView.
        rvTemplates.setLayoutManager(null);
        rvTemplates.setAdapter(null);
        super.onDestroyView();
    }

    public void set(Callback callback)
    {
        this.clientCallback = callback;
    }

    @Override
    public MainFragment.FooterOptions getFooterOptions()
    {
        MainFragment.FooterOptions result = new MainFragment.FooterOptions();

        result.showNavigationTabs = false;
        result.showPanicButtonsNavigation = false;

        return result;
    }

    @Override
    public MainFragment.HeaderOptions getHeaderOptions()
    {
        final MainFragment.HeaderOptions result = new MainFragment.HeaderOptions();

        UserDetails userDetails = UserDetailsGetter.getSavedUserDetails();

        // The panic header button appears when no user details are saved or the saved user has
        // isASAP set; otherwise the header has no right button.
        if ((userDetails == null) || userDetails.isASAP)
        {
            result.rightButton = new HeaderPanicButton()
            {
                @Override
                public void onClick()
                {
                    clientCallback.navigateToPanicButtons();
                }
            };
        }

        return result;
    }

    private class SearchHandler extends CustomSearchViewHandler
    {
        private final EditText edtSearch;

        public SearchHandler(EditText edtSearch, View imvCloseSearch)
        {
            super(edtSearch, imvCloseSearch);
            this.edtSearch = edtSearch;
        }

        /**
         * Reruns the filter with whatever is currently typed, so freshly loaded templates respect
         * an active search.
         */
        void applyFilter()
        {
            onSearchRequested(edtSearch.getText().toString());
        }

        @Override
        protected void onSearchEntering()
        {

        }

        @Override
        protected void onTypeFinish(String newText)
        {
            onSearchRequested(newText);
        }

        @Override
        protected void onSearchRequested(String query)
        {
            // Cleared rather than replaced so the adapter keeps pointing at the same list.
            filteredTemplates.clear();

            // Both sides are lowercased, so the match ignores case; an empty query is contained in
            // every name and shows all templates. For example "fire" matches "Fire Drill" and
            // "Campfire".
            query = query.toLowerCase();

            for (QmTemplate template: templateList)
            {
                if (template.name.toLowerCase().contains(query))
                {
                    filteredTemplates.add(template);
                }
            }

            templatesAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onSearchExited()
        {

        }
    }

    private class TemplatesReceiver extends VoloRequestHandler.SimpleCallback<ArrayList<QmTemplate>, Void>
    {
        TemplatesReceiver()
        {
            super(QMTemplateListFragment.this);
        }

        @Override
        public boolean onResponse(ArrayList<QmTemplate> response, int errCode, boolean fromCache, Void error)
        {
            // The base handling runs first and its result is returned unchanged.
            final boolean result = super.onResponse(response, errCode, fromCache, error);

            templateList.clear();
            templateList.addAll(response);

            // searchHandler only exists once onCreateView has run, so the filter is applied only
            // while the view exists.
            if (rootView != null)
            {
                searchHandler.applyFilter();
            }

            return result;
        }
    }

    private class AdapterCallback implements QmTemplatesAdapter.Callback
    {
        @Override
        public void onNewQlTemplate()
        {
            clientCallback.createTemplate();
        }

        @Override
        public void editRequested(QmTemplate template)
        {
            // The boolean flag decides which callback method receives the loaded recipients: true
            // for edit, false for launch.
            new QmRecipientsGetter(new TemplateRecipientsReceiver(template, true)).getRecipients(template);
        }

        @Override
        public void launchRequested(QmTemplate template)
        {
            new QmRecipientsGetter(new TemplateRecipientsReceiver(template, false)).getRecipients(template);
        }
    }

    private class TemplateRecipientsReceiver implements QmRecipientsGetter.Callback
    {
        private final QmTemplate template;
        private boolean forEdit;

        TemplateRecipientsReceiver(QmTemplate template, boolean isForEdit)
        {
            this.template = template;

            this.forEdit = isForEdit;
        }

        @Override
        public void onTaskStarted()
        {
            if (rootView != null)
            {
                // The shared waiting dialog is shown only while the view exists; onTaskFinished
                // dismisses it under the same condition.
                waitingDialog.show();
            }
        }

        @Override
        public void onResult(ArrayList<Member> members, ArrayList<UserGroup> userGroups, ArrayList<MapObject> mapObjects)
        {
            if (rootView == null)
            {
                // Recipients arriving after the view is gone are dropped and no callback is made.
                return;
            }

            // Order is fixed: members first, then the nodes UserGroup.Node.getNodes derives from
            // the groups, then map objects.
            final ArrayList<QMRecipient> result = new ArrayList<>();

            result.addAll(members);
            result.addAll(UserGroup.Node.getNodes(userGroups));
            result.addAll(mapObjects);

            if (forEdit)
            {
                clientCallback.editTemplate(template, result);
            }
            else
            {
                clientCallback.launch(template, result);
            }
        }

        @Override
        public void onTaskFinished()
        {
            if (rootView != null)
            {
                waitingDialog.dismiss();
            }
        }

        @Override
        public Context resolutionRequired()
        {
            // Gives the getter a Context only while the view exists; otherwise it receives null.
            return (rootView != null) ? getContext() : null;
        }
    }





    /**
     * Implemented by the host to react to panic, create, edit and launch requests from this list.
     */
    public interface Callback
    {
        void navigateToPanicButtons();

        void createTemplate();

        void editTemplate(QmTemplate template, ArrayList<QMRecipient> recipients);

        void launch(QmTemplate template, ArrayList<QMRecipient> qmRecipients);
    }
}
