/*
 * Bottom-anchored panel that shows the selected members in a horizontal list of round items. It
 * offers a quick message or a live chat with them, or clearing the selection. The caller gives the
 * member list and a Callback through show or set before the fragment is created, and onCreate
 * passes that same list object to the adapter. setUpDialogView works out the count label and which
 * buttons to show from the list, after the view is built and again after each removal. Removing
 * the last member closes the dialog, and every destruction reports dismissed to the client.
 */
package com.privonix.touch.android.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.adapters.RoundItemAdapter;
import com.privonix.touch.android.adapters.viewHolders.RoundItemViewHolder;
import com.privonix.touch.android.api.volo.UserDetailsGetter;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.api.volo.apimodels.UserDetails;

import java.util.ArrayList;
import java.util.Locale;

public class SelectedUsersDialog extends BaseDialogFragment
{
    private TextView        txvUserNr;
    private View            btnClearSelection;
    private View btnMessageLaunch;
    private TextView btnLiveChat;
    private RecyclerView rvUserList;

    /**
     * Both are set through set before onCreate, which builds the adapter from members. They must
     * be set before the dialog is shown.
     */
    private Callback                    clientCallback;
    private ArrayList<Member>           members;
    private RoundItemAdapter            adapter;

    public interface Callback
    {
        void launchQuickMessage(ArrayList<Member> recipients);
        void launchLiveChat(ArrayList<Member> recipients);
        void dismissed();
    }

    /**
     * Sets window params (bottom gravity, the windowAnimtaions style, zero dim, transparent
     * background), attaches the data, then shows the dialog with no tag.
     */
    public static void show(FragmentManager fragmentManager, ArrayList<Member> members, Callback clientCallback)
    {
        BaseDialogFragment.DialogParams params  = new BaseDialogFragment.DialogParams();
        params.animationsId                     = R.style.windowAnimtaions;
        params.windowGravity                    = Gravity.BOTTOM;
        params.dim                              = 0.0f;
        params.background                       = new ColorDrawable(Color.TRANSPARENT);

        SelectedUsersDialog dialog              = new SelectedUsersDialog();
        dialog.setDialogParams(params);
        dialog.set(members, clientCallback);
        dialog.show(fragmentManager, null);
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The adapter is built in onCreate, not onCreateView, so one adapter lasts for the
        // fragment's lifetime and is reattached each time the view is rebuilt.
        int itemColor               = ContextCompat.getColor(getContext(), R.color.white_d);
        RoundItemAdapter.Params params
                                    = new RoundItemAdapter.Params(RoundItemViewHolder.Layout.LARGE, itemColor, true);
        adapter                     = new RoundItemAdapter(members, new AdapterCallback(), params);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view                   = inflater.inflate(R.layout.dialog_selected_users, container, false);

        txvUserNr                   = view.findViewById(R.id.txv_userNr);
        btnMessageLaunch            = view.findViewById(R.id.txv_messageLaunch);
        btnClearSelection           = view.findViewById(R.id.txv_clearSelection);
        btnLiveChat                 = view.findViewById(R.id.txv_liveChat);
        rvUserList                  = view.findViewById(R.id.rv_userList);

        // Horizontal and not reversed, so members scroll left to right in list order.
        LinearLayoutManager layoutManager
                                    = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        rvUserList.setLayoutManager(layoutManager);
        rvUserList.setAdapter(adapter);

        // One listener serves all three buttons and tells them apart by view identity.
        GlobalClickListener listener
                                    = new GlobalClickListener();
        btnMessageLaunch.setOnClickListener(listener);
        btnLiveChat.setOnClickListener(listener);
        btnClearSelection.setOnClickListener(listener);

        return view;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has looked up every view that setUpDialogView writes to.
        setUpDialogView();
    }

    @Override public void onDestroyView()
    {
        super.onDestroyView();
        // Removes the recycler view's references to the adapter and layout manager when the view
        // is torn down, because the adapter lives on in the fragment.
        rvUserList.setAdapter(null);
        rvUserList.setLayoutManager(null);
    }

    @Override public void onDestroy()
    {
        super.onDestroy();
        // Called on every destruction, whichever button closed the dialog (clear selection
        // included) or when the last item is removed.
        clientCallback.dismissed();
    }

    public void set(ArrayList<Member> members, Callback clientCallback)
    {
        this.members                = members;
        this.clientCallback         = clientCallback;
    }

    /**
     * Example: with 3 members, quick message appears only if saved user details exist and
     * qmAvailable is true, live chat appears with the group label, and the count comes from
     * selected_users_format with 3. With 1 member, the texts are one_user_selected and live_chat.
     * With 0 members, both action buttons are hidden.
     */
    private void setUpDialogView()
    {
        if (members.size() > 0)
        {
            UserDetails userDetails = UserDetailsGetter.getSavedUserDetails();
            if (userDetails != null && userDetails.qmAvailable)
            {
                btnMessageLaunch.setVisibility(View.VISIBLE);
            }
            else
            {
                btnMessageLaunch.setVisibility(View.GONE);
            }
            btnLiveChat.setVisibility(View.VISIBLE);

            if (members.size() > 1)
            {
                String format       = getString(R.string.selected_users_format);
                // Locale.US fixes how the number is formatted, whatever the device locale is.
                String label        = String.format(Locale.US, format, members.size());
                txvUserNr.setText(label);
            }
            else
            {
                txvUserNr.setText(R.string.one_user_selected);
            }

            if (members.size() > 1)
            {
                btnLiveChat.setText(R.string.group_live_chat);
            }
            else
            {
                btnLiveChat.setText(R.string.live_chat);
            }
        }
        else
        {
            txvUserNr.setText(R.string.no_users_selected);
            btnMessageLaunch.setVisibility(View.GONE);
            btnLiveChat.setVisibility(View.GONE);
        }
    }

    //----====<<<< CLASS: AdapterCallback >>>>====----
    private class AdapterCallback implements RoundItemAdapter.Callback
    {
        @Override public void onItemSelected(RoundItemViewHolder.Item item)
        {
            // no-op
        }

        /**
         * The position is found before removal so that notifyItemRemoved gets the item's old
         * index. If members remain, the labels are refreshed and only that item is removed from
         * the list. If the list becomes empty, the dialog closes instead.
         */
        @Override public void onItemRemove(RoundItemViewHolder.Item item)
        {
            int positon             = members.indexOf(item);
            members.remove(positon);

            if (!members.isEmpty())
            {
                setUpDialogView();
                adapter.notifyItemRemoved(positon);
            }
            else
            {
                dismiss();
            }
        }

        @Override public void onAddItemRequested()
        {
            // no-op
        }
    }

    //----====<<<< CLASS: GlobalClickListener >>>>====----
    private class GlobalClickListener implements View.OnClickListener
    {
        /**
         * Message and live chat get the member list after any removals. Clear selection matches
         * neither branch and only dismisses, and every click closes the dialog.
         */
        @Override public void onClick(View view)
        {
            if (view == btnMessageLaunch)
            {
                clientCallback.launchQuickMessage(members);
            }
            else if (view == btnLiveChat)
            {
                clientCallback.launchLiveChat(members);
            }
            dismiss();
        }
    }
}
