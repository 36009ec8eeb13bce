/*
 * Shows an incoming chat message with the sender's name and avatar. schedulePendingShow first
 * looks up the sender through UserDataGetter. Only when a member comes back does
 * PendingBarScheduler queue a BarCreator holding that member, and the tracker later builds the bar
 * on the resumed activity. A tap dismisses the bar and hands the message and the sender to the
 * callback.
 */
package com.privonix.touch.android.snackBars;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.R;
import com.privonix.touch.android.activityes.BaseActivity;
import com.privonix.touch.android.api.volo.UserDataGetter;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.api.volo_chat.apimodels.Message;
import com.privonix.touch.android.drawables.AvatarPlaceholderDrawable;
import com.privonix.touch.android.utils.image.imageLoader.AvatarLoader;

import java.util.ArrayList;

public class LiveChatSnackBar extends BaseSnackBar {

    /**
     * needResolution supplies a Context when the member lookup asks for resolution.
     */
    public interface Callback {
        void onBarClicked(Message message, Member messageSender);

        Context needResolution();
    }

    /**
     * Holds the message to show and the callback used both for taps and for the lookup's
     * resolution request.
     */
    public static class Params {
        public final Message message;
        public final Callback callback;

        public Params(Message message, Callback callback) {
            this.message = message;
            this.callback = callback;
        }
    }

    @Override
    void onCreate() {
    }

    @Override
    void onDestroy() {
    }

    private TextView txvName;
    private TextView txvMessage;
    private AvatarLoader avatarLoader;
    private final Message message;
    private final Member messageSender;
    private Callback clientCallback;

    public static void schedulePendingShow(Params params) {
        PendingBarScheduler pendingBarScheduler = new PendingBarScheduler(params);
        // Asynchronous: nothing is queued until the lookup answers, so bars enter the queue in the
        // order the lookups complete, not the order of the calls.
        UserDataGetter.getInstance().getMember(pendingBarScheduler, params.message.sender_id);
    }

    private LiveChatSnackBar(BaseActivity baseActivity, Properties properties,
                             Message message, Member messageSender, Callback callback) {
        super(baseActivity, properties);
        this.message = message;
        this.messageSender = messageSender;
        clientCallback = callback;
    }

    @Override
    View onCreateView(LayoutInflater layoutInflater) {
        View rootView = layoutInflater.inflate(R.layout.snackbar_live_chat, null);
        txvName = rootView.findViewById(R.id.txv_name);
        txvMessage = rootView.findViewById(R.id.txv_message);
        ImageView imvAvatar = rootView.findViewById(R.id.imv_avatar);
        avatarLoader = new AvatarLoader(imvAvatar);

        rootView.setOnClickListener(v -> {
            dismiss();
            clientCallback.onBarClicked(message, messageSender);
        });

        return rootView;
    }

    @Override
    void onViewCreated() {
        AvatarPlaceholderDrawable.Params params = new AvatarPlaceholderDrawable.Params(
                messageSender.firstName, messageSender.lastName);
        // The avatar is loaded by the message's sender_id, the same id used for the member lookup.
        avatarLoader.load(message.sender_id, params);
        txvMessage.setText(message.message_text);
        txvName.setText(messageSender.getFullName());
    }

    private static class BarCreator implements SnackBarProvider {
        private final Params params;
        private final Member messageSender;

        BarCreator(Params params, Member messageSender) {
            this.params = params;
            this.messageSender = messageSender;
        }

        @Override
        public BaseSnackBar createSnackBar() {
            // Checked again when the bar's turn comes, since the user may have logged out while it
            // waited; null makes the tracker skip it.
            if (!GlobalData.getInstance().isUserLoggedIn()) {
                return null;
            }

            BaseActivity baseActivity = BaseActivity.Tracker.getInstance().getCurrentResumedActivity();
            if (baseActivity == null) {
                return null;
            }

            return new LiveChatSnackBar(baseActivity, new Properties(),
                    params.message, messageSender, params.callback);
        }
    }

    private static class PendingBarScheduler implements UserDataGetter.Callback {
        private final Params params;

        PendingBarScheduler(Params params) {
            this.params = params;
        }

        @Override
        public void onMembersReceived(ArrayList<Member> members) {
            // An empty result queues nothing, so that message is never shown; only the first
            // member returned is used.
            if (members.size() > 0) {
                Member sender = members.get(0);
                BarCreator barCreator = new BarCreator(params, sender);
                SnackBarTracker.getInstance().schedulePendingSnackBar(barCreator);
            }
        }

        @Override
        public void onTaskStarted() {
        }

        @Override
        public void onTaskFinished() {
        }

        @Override
        public Context resolutionRequired() {
            // Passes the request on to the caller's callback.
            return params.callback.needResolution();
        }
    }
}
