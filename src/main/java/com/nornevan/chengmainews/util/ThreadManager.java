/*
 * Holds one cached thread pool shared by background work; it reuses idle threads and starts new
 * ones when none are free.
 */
package com.nornevan.chengmainews.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadManager {
    // 共享线程池
    public static final ExecutorService THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool();
}
