/*
 * Flattens members, user groups and locations into one list of three sections, each headed by a
 * Label row. getItemData maps a position to either a Label or a model object, and both
 * getItemViewType and onBindViewHolder go through it, so getItemCount must match its layout. A
 * section with no entries gets a single NO_RESULTS row, and a null entry inside a list shows as a
 * more-results row. Selection taps from member, group and location holders update the shared
 * selectedRecipients list. Taps on more-results rows ask the client for more entries of that
 * section.
 */
package com.privonix.touch.android.adapters;

import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.App;
import com.privonix.touch.android.Font;
import com.privonix.touch.android.R;
import com.privonix.touch.android.adapters.viewHolders.BaseViewHolder;
import com.privonix.touch.android.adapters.viewHolders.MemberViewHolder;
import com.privonix.touch.android.adapters.viewHolders.QmLocationViewHolder;
import com.privonix.touch.android.adapters.viewHolders.TextViewHolder;
import com.privonix.touch.android.adapters.viewHolders.UserGroupViewHolder;
import com.privonix.touch.android.api.volo.apimodels.MapObject;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.api.volo.apimodels.QMRecipient;
import com.privonix.touch.android.api.volo.apimodels.UserGroup;
import com.privonix.touch.android.utils.CharSequenceBuilder;

import java.util.ArrayList;

/**
 * Class for creating a list of quick message recipients: users, groups and locations.
 */

public class QmRecipientAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Distinct view type codes. Any other type, including the 0 that getItemViewType returns for
     * labels, gets a TextViewHolder.
     */
    private static final class ViewTypes {
        static final int MEMBER = 710287465;
        static final int USER_GROUP = 1124579365;
        static final int MAP_OBJECT = 7274453;
    }

    /**
     * Each constant builds its TextViewHolder.Data once, when the enum is first used, so
     * App.getContext() must be ready by then. All rows of one label share that same Data object.
     */
    private enum Label {
        USERS(R.string.users, true, R.color.gray_xxd, R.color.gray, 20.0F, 5.0F),
        GROUPS(R.string.groups, true, R.color.gray_xxd, R.color.gray, 20.0F, 5.0F),
        LOCATIONS(R.string.locations, true, R.color.gray_xxd, R.color.gray, 20.0F, 5.0F),
        NO_RESULTS(R.string.no_results, false, R.color.gray_xl, R.color.transparent, 15.0F, 20.0F),
        MORE_RESULTS_USERS(R.string.more_results, false, R.color.black, R.color.transparent, 15.0F, 20.0F),
        MORE_RESULTS_GROUPS(R.string.more_results, false, R.color.black, R.color.transparent, 15.0F, 20.0F),
        MORE_RESULTS_LOCATIONS(R.string.more_results, false, R.color.black, R.color.transparent, 15.0F, 20.0F);
        final TextViewHolder.Data viewHolderData;

        Label(int stringId, boolean allCaps, int textColorId, int backColorId, float textSizeDp, float textPadding) {
            String labelString = App.getContext().getString(stringId);
            if(allCaps)
                labelString = labelString.toUpperCase();
            int textColor = ContextCompat.getColor(App.getContext(), textColorId);
            int backColor = ContextCompat.getColor(App.getContext(), backColorId);
            CharSequenceBuilder cs = new CharSequenceBuilder(labelString);
            cs.setTypeface(Font.AVENIR, labelString);
            cs.setColor(textColor, labelString);
            viewHolderData = new TextViewHolder.Data();
            viewHolderData.text = cs.getResult();
            viewHolderData.textSizeDp = textSizeDp;
            viewHolderData.backgroundColor = backColor;
            viewHolderData.textPaddingDp = textPadding;
            viewHolderData.topLine = true;
            viewHolderData.bottomLine = true;
            // Storing the constant as the tag lets ViewHolderCallback.onClick tell which
            // more-results row was tapped.
            viewHolderData.tag = this;
        }
    }

    public interface Callback {
        /**
         * indexInList is the slot in selectedRecipients where the item was added or from which it
         * was removed.
         */
        void onItemSelectionChanged(QMRecipient recipient, boolean selected, int indexInList);
        void moreUserResultsRequested();
        void moreLocationResultsRequested();
        void moreGroupsResultsRequested();
    }

    private final Callback clientCallback;
    private final ArrayList<QMRecipient> selectedRecipients;
    private final ArrayList<Member> members;
    private final ArrayList<UserGroup.Node> userGroups;
    private final ArrayList<MapObject> locations;


    public QmRecipientAdapter(ArrayList<Member> members,
                              ArrayList<UserGroup.Node> userGroups,
                              ArrayList<MapObject> locations,
                              ArrayList<QMRecipient> selectedRecipients,
                              Callback clientCallback) {
        this.members = members;
        this.userGroups = userGroups;
        this.locations = locations;
        this.selectedRecipients = selectedRecipients;
        this.clientCallback = clientCallback;
    }

    /**
     * Worked example with 2 members, no groups and 1 location: 0 USERS, 1 and 2 the members, 3
     * GROUPS, 4 NO_RESULTS, 5 LOCATIONS, 6 the location. For position 5 the code steps to 4, skips
     * the 2 members to 2, skips the GROUPS label to 1, skips the one empty-section row to 0, and
     * returns LOCATIONS.
     */
    private Object getItemData(int position) {
        if(position == 0)
            return Label.USERS;

        // From here position counts from the first member.
        position -= 1;
        if(position < members.size()) {
            Object o = members.get(position);
            if(o == null)
                o = Label.MORE_RESULTS_USERS;
            return o;
        }

        // This is reached only when position is at least members.size(), so 0 here means the
        // member list is empty and this is its NO_RESULTS row. An empty list took one row, so 1 is
        // subtracted instead of its size.
        if(position == 0)
            return Label.NO_RESULTS;
        else
            position -= members.size() > 0 ? members.size() : 1;


        if(position == 0)
            return Label.GROUPS;

        position -= 1;
        if(position < userGroups.size()) {
            Object o = userGroups.get(position);
            if(o == null)
                o = Label.MORE_RESULTS_GROUPS;
            return o;
        }

        // Same rule as for members: 0 here only when the group list is empty.
        if(position == 0)
            return Label.NO_RESULTS;
        else
            position -= userGroups.size() > 0 ? userGroups.size() : 1;


        if(position == 0)
            return Label.LOCATIONS;

        position -= 1;
        if(position < locations.size()) {
            Object o = locations.get(position);
            if(o == null)
                o = Label.MORE_RESULTS_LOCATIONS;
            return o;
        }

        // Reached past the location entries only when that list is empty, so this is its
        // NO_RESULTS row.
        return Label.NO_RESULTS;
    }


    @Override
    public int getItemViewType(int position) {
        Object data = getItemData(position);
        if(data instanceof Member)
            return ViewTypes.MEMBER;
        if(data instanceof UserGroup.Node)
            return ViewTypes.USER_GROUP;
        if(data instanceof MapObject)
            return ViewTypes.MAP_OBJECT;
        // Labels, including those made from null entries, fall back to 0 and so get a
        // TextViewHolder.
        return 0;

    }


    @Override
    public BaseViewHolder<QMRecipient> onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder<QMRecipient> baseViewHolder;
        // One callback per holder; it implements every holder's callback interface, so the same
        // class serves all four kinds.
        ViewHolderCallback callback = new ViewHolderCallback();

        switch (viewType) {
            case ViewTypes.MAP_OBJECT:
                // The double cast through raw BaseViewHolder is needed because each holder is
                // typed for its own data, not QMRecipient.
                baseViewHolder = (BaseViewHolder<QMRecipient>) (BaseViewHolder) QmLocationViewHolder.createInstance(parent, callback);
                break;
            case ViewTypes.MEMBER:
                baseViewHolder = (BaseViewHolder<QMRecipient>) (BaseViewHolder) MemberViewHolder.createInstance(parent, callback);
                break;
            case ViewTypes.USER_GROUP:
                baseViewHolder = (BaseViewHolder<QMRecipient>) (BaseViewHolder) UserGroupViewHolder.createInstance(parent, callback);
                break;
            default:
                baseViewHolder = (BaseViewHolder<QMRecipient>) (BaseViewHolder) TextViewHolder.createInstance(parent, callback);
                break;
        }

        return baseViewHolder;
    }


    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        Object itemData = getItemData(position);
        // Label rows bind the shared Data built in the Label constructor.
        if(itemData instanceof Label) {
            holder.bind(((Label) itemData).viewHolderData);
        }
        else if(itemData instanceof Member) {
            Member member = (Member) itemData;
            MemberViewHolder.Data holderData = new MemberViewHolder.Data(member);
            // contains uses the models' equality, so a row shows as selected whenever an equal
            // object is in selectedRecipients.
            holderData.selected = selectedRecipients.contains(member);
            holder.bind(holderData);
        }
        else if(itemData instanceof  UserGroup.Node) {
            UserGroup.Node userGroup = (UserGroup.Node) itemData;
            UserGroupViewHolder.Data holderData = new UserGroupViewHolder.Data(userGroup);
            holderData.selected = selectedRecipients.contains(userGroup);
            holder.bind(holderData);
        }
        else if(itemData instanceof MapObject) {
            MapObject location = (MapObject) itemData;
            QmLocationViewHolder.Data holderData = new QmLocationViewHolder.Data(location);
            holderData.selected = selectedRecipients.contains(location);
            holder.bind(holderData);
        }
    }


    @Override
    public int getItemCount() {
        // Three label rows plus all entries, plus one NO_RESULTS row for each empty list. For 2
        // members, 0 groups and 1 location this gives 3 + 3 + 1 = 7 rows, which matches
        // getItemData.
        int result = 3 + members.size() + userGroups.size() + locations.size();
        if(members.size() == 0)
            result += 1;
        if(userGroups.size() == 0)
            result += 1;
        if(locations.size() == 0)
            result += 1;
        return result;
    }


    private class ViewHolderCallback implements QmLocationViewHolder.Callback, MemberViewHolder.Callback, UserGroupViewHolder.Callback, TextViewHolder.Callback {
        @Override
        public void onItemSelectionChanged(MemberViewHolder.Data itemData) {
            int indexInList;
            if(itemData.selected) {
                // The index is taken before the add, so it equals the slot the item lands in.
                indexInList = QmRecipientAdapter.this.selectedRecipients.size();
                QmRecipientAdapter.this.selectedRecipients.add(itemData.member);
                QmRecipientAdapter.this.clientCallback.onItemSelectionChanged(itemData.member, true, indexInList);
            }
            else {
                // Removes the last equal entry. The item is expected to be selected, and its index
                // is reported as it was before removal.
                indexInList = QmRecipientAdapter.this.selectedRecipients.lastIndexOf(itemData.member);
                QmRecipientAdapter.this.selectedRecipients.remove(indexInList);
                QmRecipientAdapter.this.clientCallback.onItemSelectionChanged(itemData.member, false, indexInList);
            }
        }

        @Override
        public void onItemSelectionChanged(UserGroupViewHolder.Data itemData) {
            int indexInList;
            if(itemData.selected) {
                indexInList = QmRecipientAdapter.this.selectedRecipients.size();
                QmRecipientAdapter.this.selectedRecipients.add(itemData.userGroup);
                QmRecipientAdapter.this.clientCallback.onItemSelectionChanged(itemData.userGroup, true, indexInList);
            }
            else {
                indexInList = QmRecipientAdapter.this.selectedRecipients.lastIndexOf(itemData.userGroup);
                QmRecipientAdapter.this.selectedRecipients.remove(indexInList);
                QmRecipientAdapter.this.clientCallback.onItemSelectionChanged(itemData.userGroup, false, indexInList);
            }
        }

        @Override
        public void onItemSelectionChanged(QmLocationViewHolder.Data itemData) {
            int indexInList;
            if(itemData.selected) {
                indexInList = QmRecipientAdapter.this.selectedRecipients.size();
                QmRecipientAdapter.this.selectedRecipients.add(itemData.location);
                QmRecipientAdapter.this.clientCallback.onItemSelectionChanged(itemData.location, true, indexInList);
            }
            else {
                indexInList = QmRecipientAdapter.this.selectedRecipients.lastIndexOf(itemData.location);
                QmRecipientAdapter.this.selectedRecipients.remove(indexInList);
                QmRecipientAdapter.this.clientCallback.onItemSelectionChanged(itemData.location, false, indexInList);
            }
        }

        @Override
        public void onClick(TextViewHolder.Data data) {
            // Every TextViewHolder here is bound with a Label's Data, whose tag is that Label.
            // Taps on headers and NO_RESULTS rows match no case and do nothing.
            Label tag = (Label) data.tag;
            switch (tag) {
                case MORE_RESULTS_USERS:
                    QmRecipientAdapter.this.clientCallback.moreUserResultsRequested();
                    break;
                case MORE_RESULTS_GROUPS:
                    QmRecipientAdapter.this.clientCallback.moreGroupsResultsRequested();
                    break;
                case MORE_RESULTS_LOCATIONS:
                    QmRecipientAdapter.this.clientCallback.moreLocationResultsRequested();
                    break;
            }
        }
    }

}
