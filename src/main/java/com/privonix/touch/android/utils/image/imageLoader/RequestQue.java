/*
 * FIFO of pending requests shared by all executors, each method locking the queue object. add
 * removes an equal entry first, so re-adding moves a request to the tail; pop returns null when
 * empty.
 */
package com.privonix.touch.android.utils.image.imageLoader;

import java.util.LinkedList;

class RequestQue {

    private LinkedList<Request> que;

    RequestQue() {
        que = new LinkedList<>();
    }

    synchronized void add(Request request) {
        que.remove(request);
        que.add(request);
    }

    synchronized Request pop() {
        Request request;
        if (que.size() > 0) {
            request = que.pop();
        } else {
            return null;
        }
        return request;
    }

    synchronized void remove(Request request) {
        que.remove(request);
    }


}
