/*
 * Wraps a Retrofit service for a mobile API in a singleton handler that builds the Gson mapping,
 * the OkHttp client and one public method per endpoint, each handing a Retrofit call and a caller
 * callback to the inherited executeCall. Every outgoing request passes through SessionKeyInserter,
 * which adds the stored session key as a header when GlobalData reports a logged-in user. Login
 * responses that carry a session key are saved to GlobalData in onResponseIntercepted, and the
 * interceptor reads that saved key back. When a call fails with 401 the stored login is dropped, a
 * relogin runs through LoginHandler, and LoginCallback re-executes the original call once a new
 * session key arrives. SimpleCallback ties a callback to a fragment or dialog fragment, so waiting
 * dialogs, cache toasts and failure contexts are touched only while that owner still has a root
 * view.
 */
package com.privonix.touch.android.api.volo;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.R;
import com.privonix.touch.android.api.BaseRequestHandler;
import com.privonix.touch.android.api.DefaultDeserializer;
import com.privonix.touch.android.api.DefaultSerializer;
import com.privonix.touch.android.api.volo.apimodels.ActiveEvent;
import com.privonix.touch.android.api.volo.apimodels.Answer;
import com.privonix.touch.android.api.volo.apimodels.CheckInRequest;
import com.privonix.touch.android.api.volo.apimodels.CheckInStat;
import com.privonix.touch.android.api.volo.apimodels.CompanyLocation;
import com.privonix.touch.android.api.volo.apimodels.DoNotDisturbSetting;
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
import com.privonix.touch.android.api.volo.apimodels.NotificationSettings;
import com.privonix.touch.android.api.volo.apimodels.PanicLaunch;
import com.privonix.touch.android.api.volo.apimodels.PanicOption;
import com.privonix.touch.android.api.volo.apimodels.PanicOptions;
import com.privonix.touch.android.api.volo.apimodels.Password;
import com.privonix.touch.android.api.volo.apimodels.PasswordRequirements;
import com.privonix.touch.android.api.volo.apimodels.PasswordResetResult;
import com.privonix.touch.android.api.volo.apimodels.PrivacySettings;
import com.privonix.touch.android.api.volo.apimodels.QmTemplate;
import com.privonix.touch.android.api.volo.apimodels.QmTemplateSave;
import com.privonix.touch.android.api.volo.apimodels.Question;
import com.privonix.touch.android.api.volo.apimodels.QuickMessage;
import com.privonix.touch.android.api.volo.apimodels.ResetPasswordRequest;
import com.privonix.touch.android.api.volo.apimodels.ResetPasswordResult;
import com.privonix.touch.android.api.volo.apimodels.ResponseOption;
import com.privonix.touch.android.api.volo.apimodels.ShareLocationSetting;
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
import com.privonix.touch.android.api.volo.apimodels.WorkDay;
import com.privonix.touch.android.api.volo.deserializers.ActiveEventDeserializer;
import com.privonix.touch.android.api.volo.deserializers.EmployeeDeserializer;
import com.privonix.touch.android.api.volo.deserializers.MemberDeserializer;
import com.privonix.touch.android.api.volo.deserializers.PanicOptionDeserializer;
import com.privonix.touch.android.api.volo.deserializers.PanicOptionsDeserializer;
import com.privonix.touch.android.api.volo.deserializers.ResponseOptionDeserializer;
import com.privonix.touch.android.api.volo.deserializers.WktDeserializer;
import com.privonix.touch.android.api.volo.serializers.DoNotDisturbSettingSerializer;
import com.privonix.touch.android.api.volo.serializers.NotificationSettingsSerializer;
import com.privonix.touch.android.api.volo.serializers.PrivacySettingsSerializer;
import com.privonix.touch.android.api.volo.serializers.ShareLocationSettingSerializer;
import com.privonix.touch.android.dialogs.BaseDialogFragment;
import com.privonix.touch.android.fragments.BaseFragment;
import com.privonix.touch.android.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class VoloRequestHandler extends BaseRequestHandler<RequestService, VoloRequestHandler.Callback> {
    private final static String TAG = "VoloRequestHandler";

    /**
     * Read once, at class load, from the JVM system property touch.apiUrl, falling back to the
     * built-in address; Retrofit.Builder.baseUrl rejects a URL whose path does not end in a slash,
     * so an override must keep the trailing slash.
     */
    public static final String BASE_URL = System.getProperty("touch.apiUrl", "https://mapi.app.example/");
    public static final int APP_ID = 3462;
    /**
     * Header name under which SessionKeyInserter sends the session key on each request.
     */
    public static final String KEY_SESSION_KEY = "SessionKey";

    private static VoloRequestHandler instance;

    /**
     * Created lazily on the first call and returned unchanged afterwards, so all callers share
     * this one handler and its inherited requestServiceImplementation.
     */
    public static VoloRequestHandler getInstance() {
        if (instance == null) {
            instance = new VoloRequestHandler();
        }
        return instance;
    }

    /**
     * Private so that instances can only come from getInstance.
     */
    private VoloRequestHandler() {
    }

    @Override
    protected Gson createGson() {
        // These single DefaultDeserializer and DefaultSerializer instances are shared by every
        // type they are registered for below.
        DefaultDeserializer defaultDeserializer = new DefaultDeserializer();
        DefaultSerializer defaultSerializer = new DefaultSerializer();
        // NotificationSettings, ShareLocationSetting and PrivacySettings each get two
        // registrations, a dedicated serializer class and the shared defaultDeserializer; Gson
        // keeps each registration as its own factory instead of replacing the earlier one.
        // DoNotDisturbSetting has only a serializer, and SystemLog only the shared
        // defaultSerializer.
        return new GsonBuilder()
                .registerTypeAdapter(Message.class, defaultDeserializer)
                .registerTypeAdapter(Question.class, defaultDeserializer)
                .registerTypeAdapter(NotificationSettings.class, defaultDeserializer)
                .registerTypeAdapter(NotificationSettings.class, new NotificationSettingsSerializer())
                .registerTypeAdapter(MapObject.Wkt.class, new WktDeserializer())
                .registerTypeAdapter(Employee.class, new EmployeeDeserializer())
                .registerTypeAdapter(ShareLocationSetting.class, new ShareLocationSettingSerializer())
                .registerTypeAdapter(ShareLocationSetting.class, defaultDeserializer)
                .registerTypeAdapter(PasswordRequirements.class, defaultDeserializer)
                .registerTypeAdapter(PrivacySettings.class, new PrivacySettingsSerializer())
                .registerTypeAdapter(PrivacySettings.class, defaultDeserializer)
                .registerTypeAdapter(WorkDay.class, defaultDeserializer)
                .registerTypeAdapter(DoNotDisturbSetting.class, new DoNotDisturbSettingSerializer())
                .registerTypeAdapter(ResetPasswordResult.class, defaultDeserializer)
                .registerTypeAdapter(CheckInStat.class, defaultDeserializer)
                .registerTypeAdapter(PanicOptions.class, new PanicOptionsDeserializer())
                .registerTypeAdapter(PanicOption.class, new PanicOptionDeserializer())
                .registerTypeAdapter(ActiveEvent.class, new ActiveEventDeserializer())
                .registerTypeAdapter(SystemLog.class,defaultSerializer)
                .registerTypeAdapter(ResponseOption.class,new ResponseOptionDeserializer())
                .registerTypeAdapter(Member.class,new MemberDeserializer())
                .registerTypeAdapter(PasswordResetResult.class,defaultDeserializer)
                .registerTypeAdapter(QmTemplate.Token.class,defaultDeserializer)

                .create();
    }

    @Override
    protected RequestService createRequestServiceImplementation(Gson gson) {
        // Every request passes through SessionKeyInserter; the read and connect timeouts are each
        // 20 seconds, so a stalled server fails a call only after that long rather than after
        // OkHttp's 10-second default.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new SessionKeyInserter())
                .readTimeout(20, TimeUnit.SECONDS)
                .connectTimeout(20, TimeUnit.SECONDS)
                .build();

        // The converter uses the Gson passed in, so the adapters registered in createGson apply
        // both to request bodies and to responses of every RequestService method.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        // Retrofit builds a proxy implementing RequestService; the public methods below reach it
        // through the inherited requestServiceImplementation.
        return retrofit.create(RequestService.class);
    }

    @Override
    protected void onResponseIntercepted(Call call, Object data, Callback callback, Object tag) {
        // Only LoginResult bodies matter here; a login result without a session key is not saved,
        // so GlobalData keeps whatever it held before.
        if (data instanceof LoginResult) {
            LoginResult loginResult = (LoginResult)data;
            if (loginResult.getSessionKey() != null) {
                // Saving here is what lets SessionKeyInserter later read the key through
                // getLoginData.
                GlobalData.getInstance().saveLogin(loginResult);
                Log.d(TAG, "Session key received");
            }
        }
    }

    // On 401 the stored session is dropped and, if credentials are known, a relogin is done before retrying the call
    @Override
    protected boolean onResponseReportedFailed(Call call, Object response, int responseCode, boolean isRetry, Callback callback, Object tag) {
        // Only 401 is handled here: the method returns true for it after either starting a relogin
        // or reporting failure, and returns false for every other code.
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // The stale login is cleared before anything else; getLoginRequest is consulted only
            // after the clear, and when it yields null there is nothing to relogin with.
            GlobalData.getInstance().removeLoginData();
            LoginRequest request = GlobalData.getInstance().getLoginRequest();
            if (request != null) {
                // The isRetry flag of the failed call is carried into LoginCallback and passed
                // back as the third argument of executeCall when the call is re-run.
                LoginCallback loginCallback = new LoginCallback(call, callback, isRetry);
                LoginHandler.getInstance().login(request, loginCallback);
            } else {
                // With no stored credentials the caller gets both a failure and end, because no
                // retry will follow to close the request.
                callback.onFailure(new Throwable("Missing data for relogin"));
                callback.end();
            }
            return true;
        }
        return false;
    }

    /**
     * Runs on each outgoing request and sends a rebuilt copy. Because the login state is read at
     * send time, a call that is re-run after a relogin carries the new key rather than the one
     * current when it was first built.
     */
    private class SessionKeyInserter implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Request.Builder builder = request.newBuilder();
            // When no user is logged in, the rebuilt request goes out without the header.
            if (GlobalData.getInstance().isUserLoggedIn()) {
                builder.addHeader(KEY_SESSION_KEY, GlobalData.getInstance().getLoginData().getSessionKey());
            }
            request = builder.build();

            return chain.proceed(request);
        }
    }

    /**
     * Bridges LoginHandler's callback to the caller of the failed request. Lifecycle and failure
     * events are forwarded until the relogin succeeds and the original call is re-run; after that,
     * this bridge forwards nothing more.
     */
    private class LoginCallback implements LoginHandler.Callback {
        private Call call;
        private Callback callback;
        private boolean cacheResult;

        LoginCallback(Call call, Callback callback, boolean cacheResult) {
            this.cacheResult = cacheResult;
            // A Retrofit Call can be executed only once, so one that has already run is cloned to
            // get a fresh, unexecuted copy of the same request.
            if (call.isExecuted()) {
                call = call.clone();
            }
            this.call = call;
            this.callback = callback;
        }

        @Override
        public void onTaskStarted() {
            if (callback != null) {
                callback.onTaskStarted();
            }
        }

        @Override
        public void onTaskFinished() {
            if (callback != null) {
                callback.onTaskFinished();
            }
        }

        @Override
        public void onLoginResult(LoginRequest request, LoginResult loginResult) {
            if (callback != null) {
                if ((loginResult.error == null) && (loginResult.sessionKey != null)) {
                    // The re-run goes through executeCall with the caller's own callback, so the
                    // caller receives the response of the re-run request.
                    executeCall(callback, call, cacheResult);
                    onTaskFinished();
                    // Clearing callback stops the failure check just below from firing. It also
                    // stops any later end, onFailure or lifecycle event from LoginHandler from
                    // reaching the caller.
                    callback = null;
                }
                if (callback != null) {
                    Throwable t = new Throwable("Unsupported server response on relogin");
                    callback.onFailure(t);
                }
            }
        }

        @Override
        public Context onFailure(Throwable cause) {
            if (callback != null) {
                return callback.onFailure(cause);
            }
            return null;
        }

        @Override
        public void end() {
            if (callback != null) {
                callback.end();
            }
        }
    }

    /**
     * The LoginResult of this call also passes through onResponseIntercepted, which stores its
     * session key when one is present.
     */
    public void login(LoginRequest request, Callback<LoginResult,Void> callback) {
        executeCall(callback, requestServiceImplementation.login(request), false);
    }

    public void logout(Callback<Void,Void> callback) {
        executeCall(callback, requestServiceImplementation.logout(), false);
    }

    /**
     * page and countPerPage are forwarded unchanged, and the response is decoded as a list of
     * Message.
     */
    public void getMessages(int page,int countPerPage, Callback<ArrayList<Message>,Void> callback) {
        executeCall(callback,requestServiceImplementation.getMessages(page,countPerPage),true);
    }
    public void getUserInfo(Callback<User,Void> callback){
        executeCall(callback,requestServiceImplementation.getUserInfo(),true);
    }

    public void setUserInfo(UserEdit data,Callback<Void,Void> callback){
        executeCall(callback,requestServiceImplementation.setUserInfo(data),false);
    }

    /**
     * The Message is wrapped in a MessageDetailsRequest, which forms the request body.
     */
    public void getMessageDetails(Message message,Callback<MessageDetails,Void> callback){
        MessageDetailsRequest request = new MessageDetailsRequest(message);

        executeCall(callback,requestServiceImplementation.getMessageDetails(request),true);
    }

    /**
     * The location, time, hidden flag and QR code id are packed into one CheckInRequest body.
     */
    public void checkIn(Location location, Date checkInTime, boolean isHidden,int qrCodeId,Callback<Void,Void> callback){
        CheckInRequest request = new CheckInRequest(location, checkInTime,isHidden,qrCodeId);
        executeCall(callback,requestServiceImplementation.checkIn(request),false);
    }


    public void getCheckInStat(Callback<CheckInStat,Void> callback){
        executeCall(callback,requestServiceImplementation.getCheckInStat(),true);
    }
    public void getLocations(Callback<ArrayList<MapObject>, Void> callback){
        executeCall(callback,requestServiceImplementation.getLocations(),true);
    }
    public void getLocationsAccess(Callback<ArrayList<LocationAccess>, Void> callback) {
        executeCall(callback,requestServiceImplementation.getLocationsAccess(),true);
    }
    public void getEmployees(int onlyMyEmployeesParam, Callback<ArrayList<Employee>,Void> callback){
        executeCall(callback,requestServiceImplementation.getEmployees(onlyMyEmployeesParam),true);
    }

    /**
     * The reply to a location report is typed as PanicOptions, so it is decoded by the
     * PanicOptionsDeserializer registered in createGson.
     */
    public void sendMyLocation(MyLocation myLocation,Callback<PanicOptions,Void> callback){
        executeCall(callback,requestServiceImplementation.sendMyLocation(myLocation),false);
    }

    public void getPasswordRequirements(Callback<PasswordRequirements,Void> callback,int organisationId){
        executeCall(callback,requestServiceImplementation.getPasswordRequirements(organisationId),true);
    }

    /**
     * Chooses between two endpoints based on the stored login state. With no stored login, the
     * plain setNewPassword endpoint is used.
     */
    public void setNewPassword(String newPassword, Callback<PasswordResetResult,PasswordResetResult> callback) {
        Password change = new Password(newPassword);
        LoginResult loginData = GlobalData.getInstance().getLoginData();
        // A forced reset goes to resetPassword with the login's resetKey as code and type "C", and
        // it passes PasswordResetResult.class to the four-argument executeCall; every other case
        // uses the setNewPassword endpoint.
        if ((loginData != null) && loginData.mustDoAForcedPasswordReset()) {
            change.code = loginData.resetKey;
            change.type = "C";
            executeCall(callback, requestServiceImplementation.resetPassword(change), false, PasswordResetResult.class);
        } else {
            executeCall(callback, requestServiceImplementation.setNewPassword(change), false);
        }
    }

    public void registerFcmToken(String token,Callback<Void,Void> callback){
        FcmToken tokenObj = new FcmToken(token);
        executeCall(callback,requestServiceImplementation.registerFcmToken(tokenObj),false);
    }
    /**
     * mailName becomes the email field and the long phone number the phone field of a single
     * ResetPasswordRequest.
     */
    public void requestPasswordChange(String mailName, long phone,Callback<ResetPasswordResult,Void> callback){
        ResetPasswordRequest resetPasswordRequest = new ResetPasswordRequest();
        resetPasswordRequest.email = mailName;
        resetPasswordRequest.phone = phone;
        executeCall(callback,requestServiceImplementation.requestPasswordChange(resetPasswordRequest),false);
    }

    public void answerQuestion(Answer answer,Callback<MessageDetails,Void> callback){
        executeCall(callback,requestServiceImplementation.answerQuestion(answer),false);
    }
    /**
     * The SignUpData is sent as given, and the reply is decoded as a UserRecordResult.
     */
    public void verifyUserRecord(SignUpData signUpData, Callback<UserRecordResult,Void> callback) {
        executeCall(callback,requestServiceImplementation.verifyUserRecord(signUpData),false);
    }

    /**
     * Sending an email code needs only the user id, while sending an SMS code needs a full
     * SmsVerification body; both redeem methods take the user id and the code as separate ints.
     */
    public void sendEmailVerificationCode(int userId, Callback<Void,Void> callback) {
        executeCall(callback,requestServiceImplementation.sendEmailVerificationCode(userId),false);
    }

    public void redeemEmailCode(int userId, int code, Callback<Void,Void> callback) {
        executeCall(callback,requestServiceImplementation.redeemEmailCode(userId, code),false);
    }

    public void sendSmsVerificationCode(SmsVerification smsVerification, Callback<Void,Void> callback) {
        executeCall(callback,requestServiceImplementation.sendSmsVerificationCode(smsVerification),false);
    }

    public void redeemSmsCode(int userId, int code, Callback<Void,Void> callback) {
        executeCall(callback,requestServiceImplementation.redeemSmsCode(userId, code),false);
    }
    public void getOrganisationLocations(int organisationId,int userId, Callback<List<CompanyLocation>,Void> callback) {
        executeCall(callback,requestServiceImplementation.getOrganisationLocations(organisationId,userId),true);
    }

    public void finishSignUp(SignUpRequest data,Callback<Void,Void> callback){
        executeCall(callback,requestServiceImplementation.finishSignUp(data),false);
    }
    /**
     * PanicLaunch is sent as the body; only the status reaches the caller, since the body type is
     * Void.
     */
    public void launchPanic(PanicLaunch data, Callback<Void,Void> callback) {
        executeCall(callback,requestServiceImplementation.launchPanic(data),false);
    }

    /**
     * The caller supplies a ready OkHttp RequestBody; this method neither builds nor inspects it.
     */
    public void uploadUserAvatar(RequestBody file, Callback<Void, Void> callback) {
        executeCall(callback,requestServiceImplementation.uploadUserAvatar(file),false);
    }
    
    public void getUserDetails(Callback<UserDetails,Void> callback){
        executeCall(callback,requestServiceImplementation.getUserDetails(),false);
    }
    public void getActiveEvents(int organisationId,Callback<List<ActiveEvent>,Void> callback){
        executeCall(callback,requestServiceImplementation.getActiveEvents(organisationId),false);
    }
    public void sendQuickMessage(QuickMessage qm,Callback<Void,Void> callback){
        executeCall(callback,requestServiceImplementation.sendQuickMessage(qm),false);
    }
    public void getChatAvailableMembers(Callback<ArrayList<Member>, Void> callback) {
        executeCall(callback,requestServiceImplementation.getChatAvailableMembers(),true);
    }

    /**
     * The ids list is sent as given, with no check here for an empty list or duplicates;
     * getDeletedUsersData below works the same way against its own endpoint.
     */
    public void getUsersData(ArrayList<Integer> ids,Callback<ArrayList<Member>,Void> callback) {
        executeCall(callback,requestServiceImplementation.getUsersData(ids),false);
    }
    public void getDeletedUsersData(ArrayList<Integer> ids, Callback<ArrayList<Member>, Void> callback) {
        executeCall(callback, requestServiceImplementation.getDeletedUsersData(ids), false);
    }

    public void markAllMessagesAsRead(Callback<Void,Void> callback) {
        executeCall(callback,requestServiceImplementation.markAllMessagesAsRead(),false);
    }
    public void sendSystemLog(SystemLog log, Callback<Void, Void> callback) {
        executeCall(callback,requestServiceImplementation.sendSystemLog(log),false);
    }

    /**
     * The filter text is wrapped in a UserSearch body, and the reply is decoded as an Id.
     */
    public void qmCreateUserSearchId(String filter, Callback<Id, Void> callback) {
        executeCall(callback,requestServiceImplementation.qmCreateUserSearchId(new UserSearch(filter)),false);
    }
    /**
     * searchId, offset and limit are forwarded unchanged, and the result is decoded as a list of
     * Member.
     */
    public void qmSearchUsers(int searchId,int offset,int limit, Callback<ArrayList<Member>,Void> callback) {
        executeCall(callback,requestServiceImplementation.qmSearchUsers(searchId,offset,limit),true);
    }
    public void qmGetUserGroups(Callback<ArrayList<UserGroup>, Void> callback) {
        executeCall(callback,requestServiceImplementation.qmGetUserGroups(),true);
    }

    public void qmGetLocations(Callback<ArrayList<MapObject>, Void> callback) {
executeCall(callback,requestServiceImplementation.qmGetLocations(),true);

}
    public void getTimezones(Callback<ArrayList<TimeZone2>, Void> callback) {
        executeCall(callback,requestServiceImplementation.getTimezones(),true);

    }

    public void saveTemplate(QmTemplateSave save, Callback<Void, Void> callback) {
        executeCall(callback,requestServiceImplementation.saveTemplate(save),false);

    }
    public void getTemplates(Callback<ArrayList<QmTemplate>,Void> callback){
        executeCall(callback,requestServiceImplementation.getTemplates(),true);
    }

    /**
     * The template id and the QmTemplateSave body go together in one edit call; saveTemplate above
     * sends only the body.
     */
    public void editTemplate(int id, QmTemplateSave save, Callback<Void,Void> callback){
        executeCall(callback,requestServiceImplementation.editTemplate(id,save),false);
    }

    public void deleteTemplate(int id, Callback<Void,Void> callback){
        executeCall(callback,requestServiceImplementation.deleteTemplate(id),false);
    }

    /**
     * T is the decoded body type and E the extra value handed to onResponse; setNewPassword is the
     * only method here where E is not Void.
     */
    public interface Callback<T, E> extends BaseRequestHandler.Callback<T, E> {
    }

    /**
     * Base callback for screens. It keeps a reference to the owning fragment or dialog fragment
     * and treats a null rootView as having no view to update, skipping all UI work in that case.
     */
    static public abstract class SimpleCallback<T, E> implements Callback<T, E> {
        /**
         * Holds exactly one of the two owners, set by whichever constructor ran. Each method
         * checks the dialog fragment first and otherwise uses the plain fragment.
         */
        private class Parent {
            private BaseFragment baseFragment;
            private BaseDialogFragment baseDialogFragment;

            Parent(BaseFragment parent) {
                baseFragment = parent;
            }

            Parent(BaseDialogFragment parent) {
                baseDialogFragment = parent;
            }

            Context getContext() {
                if (baseDialogFragment != null) {
                    return baseDialogFragment.getContext();
                }
                return baseFragment.getContext();
            }

            View getRootView() {
                if (baseDialogFragment != null) {
                    return baseDialogFragment.rootView;
                }
                return baseFragment.rootView;
            }

            /**
             * Dialog fragments offer their own show and hide methods, while plain fragments expose
             * waitingDialog directly.
             */
            void showWaitingDialog() {
                if (baseDialogFragment != null) {
                    baseDialogFragment.showWaitingDialog();
                } else {
                    baseFragment.waitingDialog.show();
                }
            }

            void hideWaitingDialog() {
                if (baseDialogFragment != null) {
                    baseDialogFragment.hideWaitingDialog();
                } else {
                    baseFragment.waitingDialog.dismiss();
                }
            }
        }

        private Parent parent;

        protected SimpleCallback(BaseFragment parent) {
            this.parent = new Parent(parent);
        }

        protected SimpleCallback(BaseDialogFragment parent) {
            this.parent = new Parent(parent);
        }

        @Override
        public boolean onTaskStarted() {
            boolean valid;
            // The assignment inside the condition records whether a view exists; that same flag is
            // returned, so false is reported when there is no view to show the dialog in.
            if (valid = (parent.getRootView() != null)) {
                parent.showWaitingDialog();
            }
            return valid;
        }

        @Override
        public void onTaskFinished() {
            if (parent.getRootView() != null) {
                parent.hideWaitingDialog();
            }
        }

        @Override
        public boolean onResponse(T data,int code,boolean fromCache, E t) {
            // A toast is shown only when data is non-null, it came from the cache, and a view is
            // present.
            if ((parent.getRootView() != null) && fromCache && (data != null)) {
                Utils.Toast.show(parent.getContext(), R.string.data_loaded_from_cache);
            }
            // For example, a Void endpoint answering 200 with no body returns true, null data with
            // a 204 returns false, and any non-null data counts as success whatever the code.
            return (data != null) || (code == HttpURLConnection.HTTP_OK);
        }

        @Override
        public Context onFailure(Throwable cause) {
            // Gives the owner's Context only while its view exists, and null otherwise.
            if (parent.getRootView() != null) {
                return parent.getContext();
            }
            return null;
        }

        @Override
        public boolean onRequestFromCache() {
            // Answers true only while the owner's view exists.
            return (parent.getRootView() != null);
        }

        /**
         * Does nothing here; subclasses may override it.
         */
        @Override
        public void end() {
        }
    }
}
