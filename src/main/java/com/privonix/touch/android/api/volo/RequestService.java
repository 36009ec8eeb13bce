/*
 * Declares the server's REST endpoints as a Retrofit interface: each method maps to one HTTP call
 * whose relative path is resolved against the base URL of the Retrofit instance that creates it.
 * @Path values fill the braces, @Query values are appended as query parameters, and @Body objects
 * are serialized by the converter that instance is set up with. Callers run the returned Call and
 * read its typed result; Void means the body is ignored.
 */
package com.privonix.touch.android.api.volo;

import com.privonix.touch.android.api.volo.apimodels.ActiveEvent;
import com.privonix.touch.android.api.volo.apimodels.Answer;
import com.privonix.touch.android.api.volo.apimodels.CheckInRequest;
import com.privonix.touch.android.api.volo.apimodels.CheckInStat;
import com.privonix.touch.android.api.volo.apimodels.CompanyLocation;
import com.privonix.touch.android.api.volo.apimodels.Employee;
import com.privonix.touch.android.api.volo.apimodels.FcmToken;
import com.privonix.touch.android.api.volo.apimodels.Id;
import com.privonix.touch.android.api.volo.apimodels.LocationAccess;
import com.privonix.touch.android.api.volo.apimodels.LoginRequest;
import com.privonix.touch.android.api.volo.apimodels.LoginResult;
import com.privonix.touch.android.api.volo.apimodels.MapObject;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.api.volo.apimodels.Message;
import com.privonix.touch.android.api.volo.apimodels.MessageDetails;
import com.privonix.touch.android.api.volo.apimodels.MessageDetailsRequest;
import com.privonix.touch.android.api.volo.apimodels.MyLocation;
import com.privonix.touch.android.api.volo.apimodels.PanicLaunch;
import com.privonix.touch.android.api.volo.apimodels.Password;
import com.privonix.touch.android.api.volo.apimodels.PasswordRequirements;
import com.privonix.touch.android.api.volo.apimodels.PasswordResetResult;
import com.privonix.touch.android.api.volo.apimodels.QmTemplate;
import com.privonix.touch.android.api.volo.apimodels.QmTemplateSave;
import com.privonix.touch.android.api.volo.apimodels.QuickMessage;
import com.privonix.touch.android.api.volo.apimodels.ResetPasswordRequest;
import com.privonix.touch.android.api.volo.apimodels.ResetPasswordResult;
import com.privonix.touch.android.api.volo.apimodels.SignUpData;
import com.privonix.touch.android.api.volo.apimodels.SignUpRequest;
import com.privonix.touch.android.api.volo.apimodels.SmsVerification;
import com.privonix.touch.android.api.volo.apimodels.SystemLog;
import com.privonix.touch.android.api.volo.apimodels.TimeZone2;
import com.privonix.touch.android.api.volo.apimodels.User;
import com.privonix.touch.android.api.volo.apimodels.UserDetails;
import com.privonix.touch.android.api.volo.apimodels.UserEdit;
import com.privonix.touch.android.api.volo.apimodels.UserGroup;
import com.privonix.touch.android.api.volo.apimodels.UserRecordResult;
import com.privonix.touch.android.api.volo.apimodels.UserSearch;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RequestService {

    /**
     * Same path as setUserInfo; only the HTTP method separates reading the account from updating
     * it.
     */
    @GET("paccount")
    Call<User> getUserInfo();
    @POST("paccount")
    Call<Void> setUserInfo(@Body UserEdit user);
    /**
     * Takes a raw RequestBody, so the caller sets the content type and encoding;
     * UserAvatarUploader sends a form-encoded body here.
     */
    @POST("UserPicture")
    Call<Void> uploadUserAvatar(@Body RequestBody binary);

    /**
     * Both ints become path segments, e.g. getMessages(120, 20) requests pmessages/120/20.
     */
    @GET("pmessages/{lastMessageId}/{count}")
    Call<ArrayList<Message>> getMessages(@Path("lastMessageId") int lastMessageId, @Path("count") int count);
    @POST("checkin")
    Call<Void> checkIn(@Body CheckInRequest checkInRequest);
    @POST("pread")
    Call<MessageDetails> getMessageDetails(@Body MessageDetailsRequest request);
    @POST("panswer")
    Call<MessageDetails> answerQuestion(@Body Answer answer);
    @GET("checkin")
    Call<CheckInStat> getCheckInStat();
    @GET("ASAPUserLocations")
    Call<ArrayList<LocationAccess>> getLocationsAccess();
    /**
     * The trailing 1 is a fixed path segment; only the location id varies.
     */
    @GET("ASAPEventsFilter/{locationId}/1")
    Call<List<ActiveEvent>> getActiveEvents(@Path("locationId") int locationId);

    @GET("PReadAll")
    Call<Void> markAllMessagesAsRead();
    @GET("plocations")
    Call<ArrayList<MapObject>> getLocations();
    @POST("ASAPPress")
    Call<Void> launchPanic(@Body PanicLaunch panicLaunch);
    /**
     * Returns the raw ResponseBody unparsed, and OkHttp requires it to be closed after use.
     */
    @POST("locationUpdate")
    Call<ResponseBody> sendMyLocation(@Body MyLocation myLocation);
    /**
     * The id list is sent as the request body; UserDataGetter calls this first and the
     * deleted-users variant below for ids still unresolved.
     */
    @POST("BulkLCUserInfo")
    Call<ArrayList<Member>> getUsersData(@Body ArrayList<Integer> userIds);
    @POST("BulkDeletedUserInfo")
    Call<ArrayList<Member>> getDeletedUsersData(@Body ArrayList<Integer> userIds);
    @POST("login")
    Call<LoginResult> login(@Body LoginRequest loginRequest);
    @DELETE("logout")
    Call<Void> logout();
    /**
     * The authKey query string is part of the fixed relative URL and is sent on every call, with
     * only companyId substituted.
     */
    @GET("PasswordMinRequirements/{companyId}?authKey=YOUR_AUTH_KEY")
    Call<PasswordRequirements> getPasswordRequirements(@Path("companyId") int companyId);
    @POST("mobilereset")
    Call<ResetPasswordResult> requestPasswordChange(@Body ResetPasswordRequest resetPasswordRequest);
    @POST("ppwdchange")
    Call<PasswordResetResult> setNewPassword(@Body Password password);

    @POST("MobileRecordVerify")
    Call<UserRecordResult> verifyUserRecord(@Body SignUpData signUpData);
    @POST("MobileSignUp")
    Call<Void> finishSignUp(@Body SignUpRequest signUpRequest);
    @POST("ForcePwd")
    Call<PasswordResetResult> resetPassword(@Body Password password);
    @POST("tokenRegister")
    Call<Void> registerFcmToken(@Body FcmToken fcmToken);

    @GET("qltemplates")
    Call<ArrayList<QmTemplate>> getTemplates();
    @GET("LMInFence/{geofenceId}")
    Call<ArrayList<Employee>> getEmployees(@Path("geofenceId") int geoId);
    @GET("OrgLocations/{recordId}/{companyId}")
    Call<List<CompanyLocation>> getOrganisationLocations(@Path("recordId") int recordId, @Path("companyId") int companyId);

    /**
     * Search runs in two steps: this call returns an Id, which is then passed as searchId to
     * qmSearchUsers with skip and count to page through matches, e.g. skip 0 and then 50 with
     * count 50.
     */
    @POST("RecordSearchStart")
    Call<Id> qmCreateUserSearchId(@Body UserSearch search);
    @GET("RecordSearchBatch/{searchId}/{skip}/{count}")
    Call<ArrayList<Member>> qmSearchUsers(@Path("searchId") int searchId, @Path("skip") int skip, @Path("count") int count);
    /**
     * Both picker lists come back whole; QmRecipientsGetter filters them by id on the client.
     */
    @GET("GroupsPicker")
    Call<ArrayList<UserGroup>> qmGetUserGroups();
    @GET("LocationPicker")
    Call<ArrayList<MapObject>> qmGetLocations();
    /**
     * The repeated countryCode parameter is fixed in the path, so this always asks for the same
     * two countries.
     */
    @GET("qltemplates/timezones?countryCode=US&countryCode=CA")
    Call<ArrayList<TimeZone2>> getTimezones();
    @POST("QLJob")
    Call<Void> sendQuickMessage(@Body QuickMessage quickMessage);
    @POST("qltemplates")
    Call<Void> saveTemplate(@Body QmTemplateSave qualifiedCriteria);
    /**
     * The id goes in the query string and the template in the body, e.g. editTemplate(12, t) sends
     * PUT qltemplates?id=12.
     */
    @PUT("qltemplates") //?id={ID}
    Call<Void> editTemplate(@Query("id") int id, @Body QmTemplateSave qualifiedCriteria);
    @DELETE("qltemplates/{id}")
    Call<Void> deleteTemplate(@Path("id") int id);

    @POST("MobileSettings")
    Call<Void> sendSystemLog(@Body SystemLog systemLog);

    @POST("SMSSendCode")
    Call<Void> sendSmsVerificationCode(@Body SmsVerification smsVerification);
    /**
     * The code is an int, so it is sent as its decimal form in the path.
     */
    @GET("SMSRedeemCode/{recordId}/{code}")
    Call<Void> redeemSmsCode(@Path("recordId") int recordId,@Path("code") int code);

    @GET("EmailSendCode/{recordId}")
    Call<Void> sendEmailVerificationCode(@Path("recordId") int recordId);
    @GET("EmailRedeemCode/{recordId}/{code}")
    Call<Void> redeemEmailCode(@Path("recordId") int recordId,@Path("code") int code);

    /**
     * Uses POST although nothing is sent in the body.
     */
    @POST("UserDetails")
    Call<UserDetails> getUserDetails();
    @GET("LiveChatUserList")
    Call<ArrayList<Member>> getChatAvailableMembers();

}
