/*
 * Declares the chat server's HTTP endpoints as a Retrofit interface, called through
 * LiveChatRequestHandler with its base URL and Gson converter.
 */
package com.privonix.touch.android.api.volo_chat;

import com.privonix.touch.android.api.volo_chat.apimodels.Conversation;
import com.privonix.touch.android.api.volo_chat.apimodels.Message;
import com.privonix.touch.android.api.volo_chat.apimodels.MessageToSend;
import com.privonix.touch.android.api.volo_chat.apimodels.NewConversation;
import com.privonix.touch.android.api.volo_chat.apimodels.ReadMessage;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RequestService {

    /**
     * Paths that start with a slash resolve from the host root, ignoring any path in the base URL.
     */
    @POST("/conversations")
    Call<Conversation> createConversation(@Body NewConversation newConversation);

    @GET("/conversations")
    Call<ArrayList<Conversation>> getConversations(@Query("userId") int userId);

    /**
     * Both ids go into the path, owner first, then conversation.
     */
    @GET("/conversations/{userId}/{conversationId}")
    Call<Conversation> getConversation(@Path("userId") int ownerId, @Path("conversationId") int recordID);

    /**
     * Retrofit leaves null after or lastMessageId values out of the query, so both filters are
     * optional.
     */
    @GET("/messages")
    Call<ArrayList<Message>> getMessages(@Query("conversationId") int conversationId, @Query("afterTs") Long after, @Query("afterMsgId") Integer lastMessageId);

    @POST("/messages")
    Call<String> sendMessage(@Body MessageToSend messageToSend);

    @POST("/messages/read")
    Call<Void> markAsRead(@Body ReadMessage readMessage);
}
