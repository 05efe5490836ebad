/*
 * Runs queued URL requests one at a time on a singleton polling thread through
 * RequestManager2.getRepeatable. enqueue appends under the list lock and starts the thread if it
 * is not alive. Each tick removes the head and issues it. The first tick that finds the list empty
 * halts and interrupts the thread and clears the singleton under the same lock, so the next
 * getInstance builds a new dispatcher, and an enqueue on the halted one is handed to it.
 */
package com.ixritec.machtalk.requestqueue;

import com.ixritec.machtalk.http.RequestManager2;
import com.ixritec.machtalk.http.core.ICallback;
import com.ixritec.machtalk.service.PollingThread;

import java.util.ArrayList;

public class RequestDispatcher extends PollingThread {


    private static RequestDispatcher instance = null;

    private RequestDispatcher() {
        // intervalMs is inherited from PollingThread; it is set to 100 here.
        intervalMs = 100;
    }

    public static synchronized RequestDispatcher getInstance() {
        // A new dispatcher is built here whenever the previous one cleared instance after draining
        // its queue.
        if (null == instance)
            instance = new RequestDispatcher();

        return instance;
    }

    private ArrayList<QueuedRequest> requests = new ArrayList<QueuedRequest>();

    @Override
    protected void tick() throws InterruptedException {
        boolean alive = false;
        // The head is read, removed and issued while the lock is held, so a concurrent enqueue
        // waits until getRepeatable returns.
        synchronized (requests) {
            if (requests.size() > 0) {
                alive = true;
                String url = requests.get(0).getUrl();
                ICallback callback = requests.get(0).getCallback();
                requests.remove(0);
                RequestManager2.getInstance().getRepeatable(url, callback);
            }
            // 队列为空时结束线程
            if (!alive) {
                // The thread is halted, then interrupted if instance is still set, and instance is
                // cleared so that later callers get a fresh thread.
                halt();
                if (null != instance)
                    interrupt();
                instance = null;
            }
        }
    }

    public void enqueue(String url, ICallback callback) {
        synchronized (requests) {
            if (!running) {
                getInstance().enqueue(url, callback);
                return;
            }
            requests.add(new QueuedRequest(url, callback));
            startIfNeeded();
        }
    }

    private void startIfNeeded() {
        if (!isAlive())
            start();
    }

    /**
     * A non-static holder that pairs a URL with its callback until tick hands both to
     * RequestManager2.
     */
    class QueuedRequest {
        private String url;
        private ICallback callback;

        public QueuedRequest(String url, ICallback callback) {
            this.url = url;
            this.callback = callback;
        }

        public String getUrl() {
            return this.url;
        }

        public ICallback getCallback() {
            return this.callback;
        }
    }

}
