/*
 * Process-wide loader that runs queued Requests on up to ten worker threads and hands results to a
 * publish handler. enque adds a request to the shared queue and starts the first idle executor;
 * each executor pops requests until the queue is empty, serving URL sources from the RAM cache or
 * over HTTP and URI sources by local decoding, then passes a ResultPublisher on. cancel covers the
 * three stages a request can be in: still queued, being executed, or waiting to be published.
 */
package com.privonix.touch.android.utils.image.imageLoader;

import android.net.Uri;

import com.privonix.touch.android.App;
import com.privonix.touch.android.utils.image.BitmapDecodeResult;
import com.privonix.touch.android.utils.image.ImageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class ImageLoader {

    private static ImageLoader instance;

    private final RequestQue requestQue = new RequestQue();

    private final ResultPublishHandler resultPublishHandler = new ResultPublishHandler();

    /**
     * requestInExecution is shared with callers of cancel, so every read and write of it happens
     * under this executor's monitor.
     */
    private class RequestExecutor implements Runnable {

        private boolean isFinished;

        private OkHttpClient httpClient;

        private Request requestInExecution;

        RequestExecutor() {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(10, TimeUnit.SECONDS);
            clientBuilder.readTimeout(10, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(10, TimeUnit.SECONDS);
            clientBuilder.followRedirects(true);
            httpClient = clientBuilder.build();
            // Starts idle so enque can launch it.
            isFinished = true;
        }

        private ResultPublisher executeUriRequest(String source, int width, int height,
                                                  boolean isVideo, Request.Callback callback) {
            Uri uri = Uri.parse(source);
            ResultPublisher publisher;
            // Video URIs are not decoded, so they always end in the -1 decoding error.
            BitmapDecodeResult result = isVideo ? null : ImageUtils.bitmapFromUri(App.getContext(), uri, width, height);
            if (result != null) {
                publisher = new ResultPublisher(callback, result);
            } else {
                ImageLoadError loadError = new ImageLoadError("Something went wrong on decoding", -1);
                publisher = new ResultPublisher(callback, loadError);
            }
            return publisher;
        }

        private ResultPublisher executeUrlRequest(okhttp3.Request httpRequest, int width,
                                                  int height, Request.Callback callback) {
            ResultPublisher publisher = null;
            Call httpCall = httpClient.newCall(httpRequest);
            Response response;
            Throwable responseThrowable = null;

            try {
                response = httpCall.execute();
            } catch (IOException e) {
                response = null;
                responseThrowable = e;
            }

            // A response is decoded whatever its status; when decoding yields nothing, the HTTP
            // status and message become the error, so a missing image is reported with code 404.
            if (response != null) {
                InputStream in = response.body().byteStream();
                BitmapDecodeResult result = ImageUtils.decode(in, width, height);
                // Stream and response are closed before the result is checked, on success and
                // failure alike.
                ImageUtils.closeStream(in);
                response.close();
                if (result != null) {
                    publisher = new ResultPublisher(callback, result);
                } else {
                    ImageLoadError loadError = new ImageLoadError(response.message(), response.code());
                    publisher = new ResultPublisher(callback, loadError);
                }
            } else {
                String loadErrorMsg = responseThrowable != null ? responseThrowable.getMessage()
                        : "Couldn't execute internet call, no main error available";
                // -1 because no HTTP status exists when the call itself failed.
                ImageLoadError loadError = new ImageLoadError(loadErrorMsg, -1);
                publisher = new ResultPublisher(callback, loadError);
            }

            return publisher;
        }

        void start() {
            // Marked busy before the thread starts so a later enque skips this executor instead of
            // starting it twice.
            isFinished = false;
            new Thread(this).start();
        }

        synchronized boolean isFinished() {
            return isFinished;
        }

        synchronized void cancelIfInExecution(Request request) {
            if (isFinished) return;
            // Clearing the field is the cancel signal: run checks it after the slow work and then
            // skips publishing.
            if (requestInExecution != null && requestInExecution.equals(request)) {
                requestInExecution = null;
            }
        }

        public void run() {
            try {
            while (true) {
                String source;
                int imageWidth;
                int imageHeight;
                boolean isVideo;
                Request.Callback callback;
                Request.SourceType sourceType;
                okhttp3.Request httpRequest;

                // Fields are copied under the lock so the network and decoding steps run without
                // holding it, letting cancelIfInExecution proceed meanwhile.
                synchronized (this) {
                    requestInExecution = requestQue.pop();
                    if (requestInExecution == null) {
                        isFinished = true;
                        break;
                    }
                    sourceType = requestInExecution.sourceType;
                    source = requestInExecution.getSource();
                    imageWidth = requestInExecution.imageWidth;
                    imageHeight = requestInExecution.imageHeight;
                    isVideo = requestInExecution.isVideo;
                    callback = requestInExecution.callback;
                    // Built on the worker thread, so values a creator reads, such as headers, are
                    // taken at execution time.
                    httpRequest = sourceType == Request.SourceType.URL ? requestInExecution.getHttpRequest() : null;
                }

                ResultPublisher publisher = null;
                switch (sourceType) {
                    case URL:
                        // A cache hit skips the network; only successful URL results are inserted,
                        // and URI results are never cached.
                        publisher = imageRamCache.getAsResultPublisher(source, imageWidth, imageHeight, callback);
                        if (null == publisher) {
                            publisher = executeUrlRequest(httpRequest, imageWidth, imageHeight, callback);
                            if (null != publisher.result) {
                                imageRamCache.insert(source, publisher.result);
                            }
                        }
                        break;
                    case URI:
                        publisher = executeUriRequest(source, imageWidth, imageHeight, isVideo, callback);
                        break;
                }
                synchronized (this) {
                    // if request is null that means the request have been cancel meanwhile, so we do nothing.
                    if (requestInExecution != null) {
                        resultPublishHandler.publishNext(publisher);
                    }
                    requestInExecution = null;
                }
            }
            } finally {
                // Also reached when a request throws, so enque can start this executor again.
                synchronized (this) {
                    requestInExecution = null;
                    isFinished = true;
                }
            }
        }
    }

    /**
     * Ten executors cap concurrency; when all are busy, enque only queues and a running executor
     * pops the request later.
     */
    private final RequestExecutor[] requestExecutors = new RequestExecutor[10];

    private final ImageRamCache imageRamCache;

    public static ImageLoader getInstance() {
        // Created on first use; every later caller shares this instance and its cache.
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    private ImageLoader() {
        imageRamCache = ImageRamCache.createInstance();
        for (int i = 0; i < requestExecutors.length; i++) {
            requestExecutors[i] = new RequestExecutor();
        }
    }

    public void enque(Request request) {
        // RequestQue moves a re-enqueued equal request to the tail instead of adding a duplicate.
        requestQue.add(request);

        // At most one idle executor is started per call; busy ones pick up the request when they
        // next pop.
        for (RequestExecutor requestExecutor : requestExecutors) {
            if (requestExecutor.isFinished()) {
                requestExecutor.start();
                break;
            }
        }
    }

    public void cancel(Request request) {
        requestQue.remove(request);
        for (RequestExecutor requestExecutor : requestExecutors) {
            requestExecutor.cancelIfInExecution(request);
        }
        // Matched by callback, since a publisher holds the callback but not the request.
        resultPublishHandler.cancelPublish(request.callback);
    }

    /**
     * Removes single bitmap from cache, that got by url source
     *
     * @param url image url
     */
    public void removeFromCache(String url) {
        // The key is the source string, so it must equal the string the request produced.
        imageRamCache.remove(url);
    }

    public void clearCache() {
        imageRamCache.evictAll();
    }
}
