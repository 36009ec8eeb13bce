/*
 * Shows the messages held by MessagesTracker in a list, filtered to all, unread or
 * needing-response messages through a filter panel that opens when the top bar is tapped.
 * FilterHandler keeps the choice in the static filterState, so the choice outlives any one
 * fragment. Each applyFilter call rebuilds MessagesAdapterController's list from the tracker's
 * current messages and refreshes the title and count badges. MessagesUpdateHandler is registered
 * with the tracker only between onResume and onPause; it re-applies the filter on new messages and
 * starts a tracker update on pull-to-refresh. Taps on messages, header buttons and quick launch go
 * to the client Callback from set(), which is called without a null check.
 */
package com.privonix.touch.android.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.privonix.touch.android.R;
import com.privonix.touch.android.adapters.MessagesAdapter;
import com.privonix.touch.android.api.volo.MessagesTracker;
import com.privonix.touch.android.api.volo.UserDetailsGetter;
import com.privonix.touch.android.api.volo.apimodels.Message;
import com.privonix.touch.android.api.volo.apimodels.UserDetails;
import com.privonix.touch.android.utils.Utils;

import java.util.ArrayList;

public class MessagesFragment extends BaseFragment implements MainFragment.HeaderOptionsProvider {
    /**
     * Shared filter state: whether the filter panel is open, and the selected filter, where 0 is
     * all messages, 1 is unread and 2 is response required.
     */
    private static final class FilterState {
        boolean filterSown;
        int filterIndex;
    }
    /**
     * Static, so every instance of this fragment and every recreated instance shares the last
     * filter choice and panel visibility.
     */
    private static FilterState filterState;

    private View btnMarkAllRead, filtersView, btnQuickLaunch;
    private TextView txvTitle, txvCount;
    private View topBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rvMessages;

    private MessagesAdapterController messagesAdapterController;
    private FilterHandler filterHandler;
    private MessagesUpdateHandler messagesUpdateHandler;

    private Callback clientCallback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created only once, so a later instance keeps the earlier choice instead of resetting to
        // "all messages" with the panel closed.
        if (filterState == null)
            filterState = new FilterState();
        // These helpers and the adapter are made here rather than in onCreateView, so they live as
        // long as the fragment and are reattached to each new view.
        messagesAdapterController = new MessagesAdapterController();
        filterHandler = new FilterHandler();
        messagesUpdateHandler = new MessagesUpdateHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_messages, container, false);
        rvMessages = view.findViewById(R.id.rv_messages);
        txvCount = view.findViewById(R.id.txv_count);
        txvTitle = view.findViewById(R.id.txv_title);
        topBar = view.findViewById(R.id.frm_topBar);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefrsh);
        btnMarkAllRead = view.findViewById(R.id.txv_markAsRead);
        filtersView = view.findViewById(R.id.filters_view);
        btnQuickLaunch = view.findViewById(R.id.frm_quickLaunch);

        // Must run after filtersView has been looked up, because it finds the three filter rows
        // inside that view.
        filterHandler.initViews();
        topBar.setOnClickListener(filterHandler);
        btnMarkAllRead.setOnClickListener(new MarkAllAsReadHandler());
        btnQuickLaunch.setOnClickListener(new QuickLaunchHandler());
        rvMessages.setAdapter(messagesAdapterController.adapter);
        rvMessages.setLayoutManager(new LinearLayoutManager(getContext()));
        swipeRefreshLayout.setOnRefreshListener(messagesUpdateHandler);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores the panel's open or closed state from the shared filterState when the view is
        // rebuilt.
        if (filterState.filterSown)
            filterHandler.showFilterView();
        else
            filterHandler.hideFilterView();
        filterHandler.applyFilter();

        // Hidden until QuickLaunchHandler.onResult reports qmAvailable, so the button never shows
        // before the user details are known.
        btnQuickLaunch.setVisibility(View.GONE);
        new UserDetailsGetter(new QuickLaunchHandler()).getUserDetails();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; updates arriving while paused are not applied, so the
        // list is rebuilt again from the tracker here.
        MessagesTracker.getInstance().register(messagesUpdateHandler);
        filterHandler.applyFilter();
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, mirroring onResume, so tracker callbacks never touch
        // the list while the fragment is paused.
        MessagesTracker.getInstance().unregister(messagesUpdateHandler);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The adapter outlives this view, so it is detached here to drop the link between the
        // long-lived adapter and the destroyed RecyclerView.
        rvMessages.setAdapter(null);
        rvMessages.setLayoutManager(null);
        super.onDestroyView();
    }

    public void set(@Nullable Callback callback) {
        this.clientCallback = callback;
    }

    @Override
    public MainFragment.HeaderOptions getHeaderOptions() {
        // The calendar button is always added. The account button is added only when saved user
        // details exist and isASAP is false, so with no saved details there is no account button.
        MainFragment.HeaderOptions options = new MainFragment.HeaderOptions();
        options.rightButton = new HeaderCalendarButton();
        UserDetails details = UserDetailsGetter.getSavedUserDetails();
        if (details != null && !details.isASAP)
            options.leftButton = new HeaderAccountButton();
        return options;
    }

    public interface Callback {
        void onMessageSelected(@NonNull Message message);

        void onAccountSelected();

        void onCalendarSelected();

        void onQMSelected();
    }

    private class HeaderAccountButton implements MainFragment.HeaderButton {
        @Override
        public View getButtonView(ViewGroup headerParent) {
            // A 45 by 45 square converted through Utils.getPixelSize, with 11 on each side as
            // padding around the icon.
            int w = Utils.getPixelSize(45), h = Utils.getPixelSize(45);
            int p = Utils.getPixelSize(11);
            ViewGroup.LayoutParams fp = new ViewGroup.LayoutParams(w, h);
            ImageView btn = new ImageView(headerParent.getContext());
            btn.setLayoutParams(fp);
            btn.setImageResource(R.drawable.icon_settings);
            btn.setPadding(p, p, p, p);
            return btn;
        }

        @Override
        public void onClick() {
            clientCallback.onAccountSelected();
        }
    }

    private class HeaderCalendarButton implements MainFragment.HeaderButton {
        @Override
        public View getButtonView(ViewGroup headerParent) {
            // Same construction as the account button, but 50 by 50.
            int w = Utils.getPixelSize(50), h = Utils.getPixelSize(50);
            int p = Utils.getPixelSize(11);
            ViewGroup.LayoutParams fp = new ViewGroup.LayoutParams(w, h);
            ImageView btn = new ImageView(headerParent.getContext());
            btn.setLayoutParams(fp);
            btn.setImageResource(R.drawable.icon_calendar);
            btn.setPadding(p, p, p, p);
            return btn;
        }

        @Override
        public void onClick() {
            clientCallback.onCalendarSelected();
        }
    }

    private class MessagesUpdateHandler implements MessagesTracker.Callback, SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onNewMessagesReceived(ArrayList<Message> currentMessages) {
            // Stops the spinner whether the update came from pull-to-refresh or was started
            // elsewhere.
            swipeRefreshLayout.setRefreshing(false);
            filterHandler.applyFilter();
        }

        @Override
        public Context onFailure(Throwable t) {
            swipeRefreshLayout.setRefreshing(false);
            // getContext() is null while the fragment is detached, so the tracker gets null in
            // that case.
            return getContext();
        }

        @Override
        public void onRefresh() {
            // The results come back through onNewMessagesReceived or onFailure only while this
            // handler is registered, which is between onResume and onPause.
            MessagesTracker.getInstance().updateMessages();
        }
    }

    private class MessagesAdapterController implements MessagesAdapter.Controller {
        /**
         * Filtered copy of the tracker's messages. Adapter indexes refer to this list, so every
         * change to it is followed by notifyDataSetChanged.
         */
        private ArrayList<Message> messagesToShow;
        MessagesAdapter adapter;

        MessagesAdapterController() {
            messagesToShow = new ArrayList<>();
            adapter = new MessagesAdapter(this);
        }

        /**
         * Each show method clears and refills the list from the tracker's current messages, then
         * redraws the whole list.
         */
        void showAllMessages() {
            messagesToShow.clear();
            messagesToShow.addAll(MessagesTracker.getInstance().getCurrentMessages());
            adapter.notifyDataSetChanged();
        }

        void showUnreadMessages() {
            messagesToShow.clear();
            // For example, with five current messages of which two have read false, only those two
            // are kept, in the tracker's order.
            for (Message m : MessagesTracker.getInstance().getCurrentMessages()) {
                if (!m.read)
                    messagesToShow.add(m);
            }
            adapter.notifyDataSetChanged();
        }

        void showNeedResponseMessages() {
            messagesToShow.clear();
            for (Message m : MessagesTracker.getInstance().getCurrentMessages()) {
                if (m.resp == Message.ResponseStatus.NEEDS_RESPONSE)
                    messagesToShow.add(m);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return messagesToShow.size();
        }

        @Override
        public MessagesAdapter.ItemData getItemData(int index) {
            Message m = messagesToShow.get(index);
            return new MessagesAdapter.ItemData(m);
        }

        @Override
        public void onItemClicked(int index) {
            // The index points into the filtered list, not into the tracker's full list.
            Message m = messagesToShow.get(index);
            clientCallback.onMessageSelected(m);
        }
    }

    private class QuickLaunchHandler implements View.OnClickListener, UserDetailsGetter.Callback {
        @Override
        public void onClick(View v) {
            clientCallback.onQMSelected();
        }

        @Override
        public boolean onTaskStarted() {
            // The waiting dialog is shown only while the view exists; the return value reports
            // whether it was shown.
            if (rootView != null) {
                waitingDialog.show();
                return true;
            } else return false;
        }

        @Override
        public void onResult(@NonNull UserDetails details) {
            // A result that arrives after the view is destroyed is ignored, since btnQuickLaunch
            // belongs to the old view.
            if (rootView == null) return;
            if (details.qmAvailable)
                btnQuickLaunch.setVisibility(View.VISIBLE);
            else
                btnQuickLaunch.setVisibility(View.GONE);
        }

        @Override
        public void onTaskFinished() {
            if (rootView != null)
                waitingDialog.dismiss();
        }

        @Override
        public Context onFailure() {
            if (rootView != null)
                return getContext();
            else return null;
        }
    }

    private class FilterHandler implements View.OnClickListener {
        private ArrayList<SelectableItem> selectableItems;
        private TextView txvResponseRequiredCount, txvUnreadCount;

        FilterHandler() {
            selectableItems = new ArrayList<>();
        }

        /**
         * A zero count hides the badge entirely; for example, 3 shows the badge with the text "3".
         */
        private void setNumber(TextView txvNumber, int number) {
            if (number == 0)
                txvNumber.setVisibility(View.GONE);
            else {
                txvNumber.setVisibility(View.VISIBLE);
                txvNumber.setText("" + number);
            }
        }

        private int getTotalUnreadNr() {
            int nr = 0;
            for (Message m : MessagesTracker.getInstance().getCurrentMessages()) {
                if (!m.read)
                    nr++;
            }

            return nr;
        }

        private int getResponseRequiredNr() {
            int nr = 0;
            for (Message m : MessagesTracker.getInstance().getCurrentMessages()) {
                if (m.resp == Message.ResponseStatus.NEEDS_RESPONSE)
                    nr++;
            }

            return nr;
        }

        /**
         * Clears the highlight from all rows, then highlights the row at filterIndex. This relies
         * on filterIndex being 0, 1 or 2.
         */
        private void showSelection() {
            for (SelectableItem item : selectableItems)
                item.showAsSelected(false);
            selectableItems.get(filterState.filterIndex).showAsSelected(true);
        }

        /**
         * The order of the adds below sets each row's index (all 0, unread 1, response required
         * 2), and that index must match the cases in applyFilter.
         */
        void initViews() {
            txvUnreadCount = filtersView.findViewById(R.id.txv_unreadMessagesCount);
            txvResponseRequiredCount = filtersView.findViewById(R.id.txv_responseRequiredCount);
            SelectableItem allItem = new SelectableItem(filtersView, R.id.txv_allMessages, R.id.frm_allMessages);
            SelectableItem unreadItem = new SelectableItem(filtersView, R.id.txv_unreadMessages, R.id.frm_unreadMessages);
            SelectableItem responseRequired = new SelectableItem(filtersView, R.id.txv_responseRequired, R.id.frm_responseRequired);
            // Cleared first because a recreated view calls this again; without it, duplicate rows
            // would shift the indexes found by indexOf.
            selectableItems.clear();
            selectableItems.add(allItem);
            selectableItems.add(unreadItem);
            selectableItems.add(responseRequired);
            filtersView.setOnClickListener(this);
        }

        /**
         * An index outside 0 to 2 changes neither the title nor the list, but the badges below are
         * still updated.
         */
        void applyFilter() {
            switch (filterState.filterIndex) {
                case 0:
                    txvTitle.setText(R.string.all_messages);
                    messagesAdapterController.showAllMessages();
                    break;
                case 1:
                    txvTitle.setText(R.string.unread_messages);
                    messagesAdapterController.showUnreadMessages();
                    break;
                case 2:
                    txvTitle.setText(R.string.response_required);
                    messagesAdapterController.showNeedResponseMessages();
                    break;
            }
            // On the "all" view, the top badge shows the larger of the two counts, not their sum:
            // 4 unread and 2 needing a response shows 4. Other views show how many messages are
            // listed.
            if (filterState.filterIndex == 0)
                setNumber(txvCount, Math.max(getTotalUnreadNr(), getResponseRequiredNr()));
            else
                setNumber(txvCount, messagesAdapterController.messagesToShow.size());
            setNumber(txvUnreadCount, getTotalUnreadNr());
            setNumber(txvResponseRequiredCount, getResponseRequiredNr());
        }

        void showFilterView() {
            showSelection();
            filtersView.setVisibility(View.VISIBLE);
            filterState.filterSown = true;
        }

        void hideFilterView() {
            filtersView.setVisibility(View.GONE);
            filterState.filterSown = false;
        }

        @Override
        public void onClick(View v) {
            // The top bar toggles the panel. Opening it also refreshes the row highlight through
            // showFilterView.
            if (filtersView.getVisibility() != View.VISIBLE)
                showFilterView();
            else
                hideFilterView();
        }

        private class SelectableItem implements View.OnClickListener {
            private TextView txvItemTitle;
            private View mainItemView;

            SelectableItem(View parent, @IdRes int titleId, @IdRes int mainItemId) {
                txvItemTitle = parent.findViewById(titleId);
                mainItemView = parent.findViewById(mainItemId);
                mainItemView.setOnClickListener(this);
            }

            /**
             * Keeps the title's current typeface and changes only its style, bold for the selected
             * row and normal for the others.
             */
            void showAsSelected(boolean select) {
                Typeface typeface = txvItemTitle.getTypeface();
                if (select) {
                    typeface = Typeface.create(typeface, Typeface.BOLD);
                    txvItemTitle.setTypeface(typeface);
                } else {
                    typeface = Typeface.create(typeface, Typeface.NORMAL);
                    txvItemTitle.setTypeface(typeface);
                }
                mainItemView.setSelected(select);
            }

            @Override
            public void onClick(View v) {
                // Finds the filter from this row's position in selectableItems, then highlights
                // it, rebuilds the list and closes the panel.
                filterState.filterIndex = selectableItems.indexOf(this);
                showSelection();
                applyFilter();
                hideFilterView();
            }
        }
    }

    private class MarkAllAsReadHandler implements MessagesTracker.TaskCallback, View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The panel is closed before the tracker's mark-all-as-read task starts.
            filterHandler.hideFilterView();
            MessagesTracker.getInstance().markAllAsRead(this);
        }

        @Override
        public void onStartingTask() {
            if (rootView != null)
                waitingDialog.show();
        }

        @Override
        public void onTaskStopped() {
            if (rootView != null)
                waitingDialog.dismiss();
        }

        @Nullable
        @Override
        public Context onResolutionRequired() {
            // Returns null once the view is gone, so nothing is shown for a destroyed screen.
            if (rootView != null)
                return getContext();
            else return null;
        }
    }
}
