/*
 * Collects finished results and delivers them on the thread of the Looper the Handler was created
 * on. publishNext posts this runnable only when no drain is pending, and run drains the queue
 * until it is empty, then clears isInRun so the next publish posts again.
 */
package com.privonix.touch.android.utils.image.imageLoader;

import android.os.Handler;

import java.util.LinkedList;

class ResultPublishHandler implements Runnable {

    private Handler handler;

    private LinkedList<ResultPublisher> publisherQue;

    private boolean isInRun;

    ResultPublishHandler() {
        // The no-argument Handler binds to the creating thread's Looper, so callbacks run on the
        // thread that created the loader.
        handler = new Handler();
        publisherQue = new LinkedList<>();
    }

    synchronized private ResultPublisher getPublisher() {
        ResultPublisher publisher;
        if (publisherQue.size() > 0) {
            publisher = publisherQue.pop();
        } else {
            return null;
        }
        return publisher;
    }


    synchronized void publishNext(ResultPublisher publisher) {
        publisherQue.add(publisher);
        if (!isInRun) {
            isInRun = true;
            handler.post(this);
        }
    }

    synchronized void cancelPublish(Request.Callback callback) {
        // The removal is followed at once by break, so the iterator is not used after the list
        // changes.
        for (ResultPublisher publisher : publisherQue) {
            boolean isCanceled = publisher.cancelIfMatches(callback);
            if (isCanceled) {
                // we figure that there is no more than one publisher with identical data,
                // so we stop after the first match
                publisherQue.remove(publisher);
                break;
            }
        }
    }

    public void run() {
        do {
            ResultPublisher publisher;
            synchronized (this) {
                publisher = getPublisher();
                if (publisher == null) {
                    isInRun = false;
                    break;
                }
            }
            // Published outside the lock, so a callback can enqueue or cancel without blocking
            // executors.
            publisher.publish();
        } while (isInRun);
    }

}
