/*
 * Sends the chat server's REST calls (conversations, message paging, sending and read receipts)
 * through a Retrofit service whose Gson parses Message with MessageDeserializer.
 * BaseRequestHandler gets createGson and createRequestServiceImplementation to build
 * requestServiceImplementation. Each public method turns its arguments into one RequestService
 * call and hands it to executeCall with the caller's callback. The user's recordID comes from
 * GlobalData's login data, so these calls need a logged-in session.
 */
package com.privonix.touch.android.api.volo_chat;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.api.BaseRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.api.volo_chat.apimodels.Conversation;
import com.privonix.touch.android.api.volo_chat.apimodels.Message;
import com.privonix.touch.android.api.volo_chat.apimodels.NewConversation;
import com.privonix.touch.android.api.volo_chat.apimodels.ReadMessage;
import com.privonix.touch.android.api.volo_chat.deserializers.MessageDeserializer;
import com.privonix.touch.android.fragments.BaseFragment;
import com.privonix.touch.android.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LiveChatRequestHandler extends BaseRequestHandler<RequestService, LiveChatRequestHandler.Callback> {

    public interface Callback<R,E> extends BaseRequestHandler.Callback<R,E> {}



    private static LiveChatRequestHandler instance;
    /**
     * The server root can be overridden with the touch.chatUrl system property; otherwise the
     * built-in default is used.
     */
    public final static String BASE_URL = System.getProperty("touch.chatUrl", "https://chat.app.example/");

    private LiveChatRequestHandler() {
    }

    /**
     * Created lazily on the first call and reused afterwards; the private constructor makes this
     * the only way to get one.
     */
    public static LiveChatRequestHandler getInstance() {
        if (instance == null) {
            instance = new LiveChatRequestHandler();
        }
        return instance;
    }

    @Override
    protected Gson createGson() {
        // Only Message needs its own deserializer; other response types use Gson's default field
        // mapping.
        return new GsonBuilder()
                .registerTypeAdapter(Message.class, new MessageDeserializer())
                .create();
    }

    @Override
    protected RequestService createRequestServiceImplementation(Gson gson) {
        // Read and connect each time out after 20 seconds, so a stalled server reaches the
        // callback as a failure instead of hanging.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(20, TimeUnit.SECONDS)
                .connectTimeout(20, TimeUnit.SECONDS)
                .build();

        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build().create(RequestService.class);
    }

    public void createConversation(String initialMessage, ArrayList<Member> recipients, Callback<Conversation, Void> callback) {
        NewConversation newConversation = new NewConversation();
        // The sender is always the logged-in user, not chosen by the caller; recipient ids keep
        // the order of the recipients list.
        newConversation.senderId = GlobalData.getInstance().getLoginData().recordID;
        newConversation.message = initialMessage;
        for (Member member : recipients) {
            newConversation.recipientIds.add(member.recordId);
        }

        executeCall(callback, requestServiceImplementation.createConversation(newConversation), false);
    }

    public void getConversations(Callback<ArrayList<Conversation>, Void> callback) {
        // The third argument to executeCall is true for the read calls here and false for those
        // that create or change data.
        executeCall(callback, requestServiceImplementation.getConversations(
                GlobalData.getInstance().getLoginData().recordID
        ), true);
    }

    public void getConversation(int recordID, Callback<Conversation, Void> callback) {
        int ownerId = GlobalData.getInstance().getLoginData().recordID;
        executeCall(callback, requestServiceImplementation.getConversation(
                ownerId, recordID
        ), true);
    }

    public void getMessages(int conversationId, Date after, Integer lastMessageId, Callback<ArrayList<Message>, Void> callback) {
        // A null date leaves the timestamp null; otherwise it is epoch milliseconds, e.g. one
        // second past the epoch gives 1000.
        Long afterTimeStamp = null;
        if (after != null)
            afterTimeStamp = after.getTime();
        executeCall(callback, requestServiceImplementation.getMessages(conversationId, afterTimeStamp, lastMessageId), true);
    }

    public void sendMessage(Message message, Callback<String, Void> callback) {
        executeCall(callback, requestServiceImplementation.sendMessage(message.asMessageToSend()), false);
    }

    public void markAsRead(Message message, Callback<Void, Void> callback) {
        ReadMessage readMessage = new ReadMessage(message);
        executeCall(callback, requestServiceImplementation.markAsRead(readMessage), false);
    }

    @Override
    protected void onResponseIntercepted(Call call, Object result, Callback callback, Object error) {
    }

    @Override
    protected boolean onResponseReportedFailed(Call call, Object result, int responseCode, boolean wasCached, Callback callback, Object error) {
        return false;
    }

    /**
     * Touches the fragment's dialog, context or toast only while fragment.rootView is non-null, so
     * a request ending after the view is gone leaves the UI alone.
     */
    public static abstract class SimpleRequestCallback<R,E> implements Callback<R,E> {
        private BaseFragment fragment;
        protected SimpleRequestCallback(BaseFragment fragment) {
            this.fragment = fragment;
        }
        @Override
        public boolean onTaskStarted() {
            if (fragment.rootView != null) {
                fragment.waitingDialog.show();
                return true;
            }
            return false;
        }
        @Override
        public void onTaskFinished() {
            if (fragment.rootView != null) {
                fragment.waitingDialog.dismiss();
            }
        }
        @Override
        public Context onFailure(Throwable t) {
            // Returns no context once the view is gone, giving the caller nowhere to show the
            // error.
            if (fragment.rootView != null) {
                return fragment.getContext();
            }
            return null;
        }
        @Override
        public boolean onRequestFromCache() {
            return true;
        }
        @Override
        public boolean onResponse(R response, int responseCode, boolean cached, E errorBody) {
            if (fragment.rootView != null && cached && response != null) {
                Utils.Toast.show(fragment.getContext(), com.privonix.touch.android.R.string.data_loaded_from_cache);
            }
            // Success means a body arrived or the code was 200; for markAsRead, whose body type is
            // Void, the response is null and only a 200 counts.
            return response != null || responseCode == 200;
        }
        @Override
        public void end() {

        }
    }
}
