/*
 * Stand-in for Android Volley's com.android.volley.RequestQueue: runs each added request over
 * HTTP on a pool of worker threads, retries it as its retry policy allows, and delivers the
 * parsed response (with its headers) or the error on the main looper. Nothing is cached.
 */
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every added request goes straight to the network whatever its shouldCache flag, unlike Android
 * Volley, which first passes cacheable requests to a cache thread.
 */
public class RequestQueue {
    private static final int NETWORK_THREAD_POOL_SIZE = 4;

    private final HurlStack stack;
    private final Set<Request<?>> current = new HashSet<>();
    private final Handler delivery = new Handler(Looper.getMainLooper());
    private ExecutorService executor;

    public RequestQueue(HurlStack stack) {
        this.stack = stack;
    }

    public synchronized void start() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(NETWORK_THREAD_POOL_SIZE, r -> {
                Thread thread = new Thread(r, "volley-network");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    public <T> Request<T> add(final Request<T> request) {
        synchronized (current) {
            current.add(request);
        }
        // Adding here starts the pool itself, unlike Android Volley, where added requests wait
        // until start() is called.
        start();
        executor.execute(() -> perform(request));
        return request;
    }

    /** Cancels every queued or running request whose tag equals tag; none of them delivers. */
    public void cancelAll(Object tag) {
        synchronized (current) {
            for (Request<?> request : current) {
                // A null tag cancels nothing here, while Android Volley throws
                // IllegalArgumentException for it.
                if (tag != null && tag.equals(request.getTag())) {
                    request.cancel();
                }
            }
        }
    }

    private <T> void perform(final Request<T> request) {
        while (!request.isCanceled()) {
            VolleyError error;
            try {
                NetworkResponse networkResponse = stack.executeRequest(request);
                if (networkResponse.statusCode < 200 || networkResponse.statusCode > 299) {
                    if (networkResponse.statusCode != 304) {
                        throw new VolleyError(networkResponse);
                    }
                }
                Response<T> response = request.parseNetworkResponse(networkResponse);
                if (response.isSuccess()) {
                    deliver(request, () -> request.deliverResponse(response.result, response.headers));
                } else {
                    deliver(request, () -> request.deliverError(response.error));
                }
                return;
            } catch (SocketTimeoutException e) {
                error = new TimeoutError();
            } catch (IOException e) {
                error = new NetworkError(e);
            } catch (VolleyError e) {
                error = e;
            }
            try {
                request.getRetryPolicy().retry(error);
            } catch (VolleyError last) {
                deliver(request, () -> request.deliverError(last));
                return;
            }
        }
        finish(request);
    }

    private void deliver(final Request<?> request, final Runnable delivery) {
        this.delivery.post(() -> {
            finish(request);
            if (!request.isCanceled()) {
                delivery.run();
            }
        });
    }

    private void finish(Request<?> request) {
        synchronized (current) {
            current.remove(request);
        }
    }
}
