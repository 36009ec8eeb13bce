/*
 * Base for Retrofit request handlers that run calls asynchronously and drive a client Callback
 * through start, response, failure and end. executeCall asks the callback to start, then enqueues
 * a LocalCallback. LocalCallback decodes the body, parses any error body into errorClass, lets the
 * subclass intercept the result, optionally caches it by request URL and offers it to the client.
 * Unhandled responses and transport failures go through the subclass and then to a retry prompt. A
 * granted retry re-runs the call through executeCall, and a denied one can answer from the cache.
 */
package com.privonix.touch.android.api;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.privonix.touch.android.api.volo.apimodels.PanicOption;
import com.privonix.touch.android.api.volo.apimodels.PanicOptions;
import com.privonix.touch.android.api.volo.deserializers.PanicOptionDeserializer;
import com.privonix.touch.android.api.volo.deserializers.PanicOptionsDeserializer;
import com.privonix.touch.android.utils.DataCacheSystem;

import java.io.IOException;
import java.io.Serializable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public abstract class BaseRequestHandler<T, C extends BaseRequestHandler.Callback> {

    public interface Callback<T, E> {

        boolean onResponse(T data, int result, boolean fromCache, E error);

        boolean onRequestFromCache();

        boolean onTaskStarted();

        void onTaskFinished();

        void end();

        Context onFailure(Throwable throwable);
    }

    protected final Gson gson;
    protected final T requestServiceImplementation;

    protected BaseRequestHandler() {
        // Both abstract factories run from this constructor, before subclass field initialisers,
        // so they cannot rely on the subclass's own instance fields; the service is built with the
        // Gson created just before it.
        this.gson = this.createGson();
        this.requestServiceImplementation = this.createRequestServiceImplementation(this.gson);
    }

    protected abstract Gson createGson();

    protected abstract T createRequestServiceImplementation(Gson gson);

    protected void executeCall(C callback, Call call, boolean cacheResult, Class errorClass) {

        boolean started = callback.onTaskStarted();
        // When onTaskStarted returns false, the call is never enqueued and only end is reported.
        if (started) {
            call.enqueue(new LocalCallback<T>(callback, cacheResult, errorClass));
        } else {

            callback.end();
        }
    }

    /**
     * Without an error class, error bodies are never read and the client always gets a null error
     * object.
     */
    protected void executeCall(C callback, Call call, boolean cacheResult) {

        this.executeCall(callback, call, cacheResult, null);
    }

    protected abstract void onResponseIntercepted(Call call, Object result, C callback, Object error);

    protected abstract boolean onResponseReportedFailed(Call call, Object result, int statusCode, boolean cacheResult, C callback, Object errorObject);

    private class LocalCallback<T> implements retrofit2.Callback<T> {

        private final C clientCallback;
        private boolean cacheResult;
        private final Class errorClass;

        LocalCallback(C clientCallback, boolean cacheResult, Class errorClass) {
            this.clientCallback = clientCallback;
            this.cacheResult = cacheResult;
            this.errorClass = errorClass;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {

            T result;
            // Responses whose URL contains locationUpdate are read as raw text, logged to
            // Crashlytics and parsed with a dedicated Gson that knows the panic-option types; the
            // service method must therefore return a ResponseBody for them.
            if (call.request().url().toString().contains("locationUpdate")) {
                //panic options
                ResponseBody responseBody = (ResponseBody) response.body();
                String rawOptions;
                if (responseBody != null) {
                    try {
                        rawOptions = responseBody.string();
                    } catch (IOException e) {
                        throw new Error(e);
                    }
                    responseBody.close();
                    FirebaseCrashlytics.getInstance().log("Raw panic options: " + rawOptions);
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(PanicOptions.class, new PanicOptionsDeserializer())
                            .registerTypeAdapter(PanicOption.class, new PanicOptionDeserializer())
                            .create();
                    result = (T)gson.fromJson(rawOptions, PanicOptions.class);
                } else {
                    FirebaseCrashlytics.getInstance().log("Response body for panic options is null");
                    result = null;
                }

            } else {
                result = response.body();
            }

            ResponseBody errorBody = response.errorBody();

            Object errorObject = null;
            // An IOException while reading leaves errorObject null. A String error class gets the
            // raw text, and any other class is parsed with the handler's Gson.
            if (this.errorClass != null && errorBody != null) {

                String errorString = null;
                try {
                    errorString = errorBody.string();
                } catch (IOException e) { }

                if (errorString != null) {
                    if (this.errorClass == String.class) {
                        errorObject = errorString;
                    } else {
                        errorObject = gson.fromJson(errorString, this.errorClass);
                    }
                }
            }

            // The subclass sees every response, failed ones included, before caching and before
            // the client callback.
            BaseRequestHandler.this.onResponseIntercepted(call, result, clientCallback, errorObject);
            if (result != null && this.cacheResult) {
                // Entries are keyed by the full request URL, the same key retryDenied reads back;
                // the result must be Serializable or this cast throws.
                DataCacheSystem.getInstance().write(call.request().url().toString(), (Serializable) result, true);
            }

            // The client returns true when it handled the response; onTaskFinished is called
            // either way, before any failure handling.
            boolean processed = clientCallback.onResponse(result, response.code(), false, errorObject);
            clientCallback.onTaskFinished();

            if (!processed) {
                // A false from the client goes to the subclass first. Only when the subclass also
                // declines is a failure raised carrying the status, e.g. "Wrong response: 500",
                // which then follows the retry path.
                boolean processedFailure = BaseRequestHandler.this.onResponseReportedFailed(call, result, response.code(), this.cacheResult, clientCallback, errorObject);
                if (!processedFailure) {
                    Throwable t = new Throwable("Wrong response: " + response.code());
                    this.processFail(t, call, this.errorClass);
                }
            } else {
                clientCallback.end();
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable throwable) {
            clientCallback.onTaskFinished();
            // A call cancelled through OkHttp fails with the message "Canceled"; it ends quietly,
            // with no failure report and no retry prompt.
            if (throwable.getMessage() != null && throwable.getMessage().equals("Canceled")) {
                clientCallback.end();
            } else {
                this.processFail(throwable, call, this.errorClass);
            }
        }

        private void processFail(Throwable throwable, Call call, Class errorClass) {

            Context context = clientCallback.onFailure(throwable);

            // A null Context means the client wants no prompt, so the request ends here.
            if (context != null) {
                RequestRetryHandler callback = new RequestRetryHandler(call, clientCallback, this.cacheResult, errorClass);
                RetryConnectionDialogHandler.getInstance().promptRetry(context, callback);
            } else {
                clientCallback.end();
            }
        }
    }

    private class RequestRetryHandler implements RetryConnectionDialogHandler.Callback {

        RequestRetryHandler(Call call, C clientCallback, boolean cacheResult, Class errorClass) {
            Call callClone;
            // A Retrofit Call can be executed only once, so an already executed call is cloned for
            // the retry, while an unexecuted one is reused as is.
            if (call.isExecuted()) {
                callClone = call.clone();
            } else {
                callClone = call;
            }

            this.cacheResult = cacheResult;
            this.call = callClone;
            this.callback = clientCallback;
            this.errorClass = errorClass;
        }

        private final boolean cacheResult;
        private final C callback;
        private final Call call;
        final Class errorClass;

        @Override
        public void retryGranted() {
            // The retry goes through executeCall again, so onTaskStarted is asked anew and can
            // still refuse it.
            BaseRequestHandler.this.executeCall(this.callback, this.call, this.cacheResult, this.errorClass);
        }

        @Override
        public void retryDenied() {

            if (this.callback.onRequestFromCache()) {
                String requestKey = this.call.request().url().toString();
                Serializable cachedResult = DataCacheSystem.getInstance().read(requestKey);
                // The cached value is delivered with status -1, fromCache true and no error
                // object; end follows whether or not the client asked for the cache.
                this.callback.onResponse(cachedResult, -1, true, null);
            }
            this.callback.end();
        }
    }
}
