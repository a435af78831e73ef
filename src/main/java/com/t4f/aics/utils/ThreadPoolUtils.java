/*
 * The shared pool that runs network requests, uploads and HTML conversion off the UI thread.
 */
package com.t4f.aics.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtils {
    private static final ThreadPoolUtils instance = new ThreadPoolUtils();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private ThreadPoolUtils() {
    }

    public static ThreadPoolUtils getInstance() {
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
