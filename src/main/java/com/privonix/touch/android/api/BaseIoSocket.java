/*
 * Wraps a Socket.IO client connection, decodes incoming events into typed objects and delivers
 * them on the thread that created the wrapper. connect opens a websocket-only connection and
 * registers one listener per accepted event, plus a connection-error listener. Listeners run on
 * the socket's thread and post to the shared Handler, whose tasks drop delivery once socket has
 * been cleared. A connection error tears the connection down; if the Callback returns a Context,
 * the user is asked whether to retry, and a granted retry calls connect again.
 */
package com.privonix.touch.android.api;

import android.content.Context;
import android.os.Handler;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseIoSocket {

    public interface Event {

        String getName();

        Class getContentType();
    }

    public interface Callback<IE extends Event> {

        void onEventReceived(IE event, Object content);

        Context onConnectionError();
    }

    protected BaseIoSocket(String url, Event[] acceptedEvents, Callback clientCallback) {
        this.url = url;
        this.incomingEvents = acceptedEvents;
        this.gson = createGson();
        this.clientCallback = clientCallback;
        // A Handler created this way binds to the constructing thread's Looper, so the constructor
        // must run on a thread with a Looper, and every client callback arrives on that thread.
        this.handler = new Handler();
    }

    private final String url;
    private final Event[] incomingEvents;
    private final Gson gson;
    private final Callback clientCallback;
    private Socket socket;
    private final Handler handler;

    protected abstract Gson createGson();

    public void connect() {

        // connect does nothing while a socket exists; disconnect nulls the field, so the next
        // connect builds a fresh socket.
        if (this.socket != null) {
            return;
        }

        IO.Options options = new IO.Options();
        // forceNew asks for a new manager instead of reusing a cached one for the same URL, and
        // the transports list limits the client to websockets with no polling fallback.
        options.forceNew = true;
        options.transports = new String[] { "websocket" };

        try {
            this.socket = IO.socket(this.url, options);
        } catch (URISyntaxException e) {
            Error err = new Error(e);
            err.fillInStackTrace();
            throw err;
        }
        this.socket.on(Socket.EVENT_CONNECT_ERROR, new ConnectionErrorListener());
        for (Event event : this.incomingEvents) {
            this.socket.on(event.getName(), new EventListener(event));
        }

        //TODO process all connection events
        this.socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {

            }
        });
        this.socket.on(Socket.EVENT_RECONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {

            }
        });

        this.socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {

            }
        });
        this.socket.on(Socket.EVENT_RECONNECT_ATTEMPT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {

            }
        });
        this.socket.on(Socket.EVENT_RECONNECT_FAILED, new Emitter.Listener() {
            @Override
            public void call(Object... args) {

            }
        });
        this.socket.on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {
            @Override
            public void call(Object... args) {

            }
        });

        this.socket.connect();
    }

    public void disconnect() {

        if (this.socket != null) {
            // off removes every listener before close, so the closing socket no longer feeds
            // events into this object.
            this.socket.off();
            this.socket.close();
            this.socket = null;
        }
    }

    public void send(Event event, Object content) {

        // Calls made before connect or after disconnect are dropped silently.
        if (this.socket == null) {
            return;
        }

        // Strings and JSONObjects are emitted unchanged. Anything else goes through Gson and must
        // serialize to a JSON object, because a JSON array or primitive makes the JSONObject
        // constructor throw, which surfaces here as an Error.
        if (content instanceof String || content instanceof JSONObject) {

            this.socket.emit(event.getName(), content);

        } else {

            String json = this.gson.toJson(content);
            JSONObject jsonObject;

            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                Error err = new Error(e);
                err.fillInStackTrace();
                throw err;
            }
            this.socket.emit(event.getName(), jsonObject);
        }
    }

    private class EventListener implements Emitter.Listener {

        private EventListener(Event event) {
            this.event = event;
            this.lock = new Object();
        }

        private final Event event;
        private final Object lock;
        private Object result;

        @Override
        public void call(Object... args) {
            synchronized (this.lock) {
                // Each posted delivery captures its own payload, so events arriving before the
                // handler runs are each delivered with their own content.
                this.result = null;
                if (args.length > 0) {
                    // With a content type set, a JSONObject or String payload is parsed from its
                    // JSON text by Gson into that type. Otherwise the first argument is delivered
                    // as received, and an event with no arguments delivers null.
                    if (event.getContentType() != null && (args[0] instanceof JSONObject || args[0] instanceof String)) {
                        this.result = gson.fromJson(args[0].toString(), this.event.getContentType());
                    } else {
                        this.result = args[0];
                    }
                }

                final Object payload = this.result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Events still queued when disconnect runs reach this check after socket
                        // was cleared and are discarded.
                        if (socket != null) {
                            clientCallback.onEventReceived(event, payload);
                        }
                    }
                });
            }
        }
    }

    private class ConnectionErrorListener implements Emitter.Listener, Runnable {

        @Override
        public void call(Object... args) {
            handler.post(this);
        }

        @Override
        public void run() {

            // Several error events can queue several runs; the first one disconnects, and any
            // later one that runs before a new connect sees a null socket and returns.
            if (socket == null) {
                return;
            }
            BaseIoSocket.this.disconnect();
            Context context = clientCallback.onConnectionError();
            if (context != null) {
                RetryConnectionDialogHandler.getInstance().promptRetry(context, new ConnectionRetryHandler());
            }
        }
    }

    private class ConnectionRetryHandler implements RetryConnectionDialogHandler.Callback {

        @Override
        public void retryGranted() {
            // connect proceeds here because the error handler already cleared the socket.
            connect();
        }

        @Override
        public void retryDenied() {

        }
    }
}
