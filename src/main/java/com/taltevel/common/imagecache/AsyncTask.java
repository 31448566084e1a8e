/*
 * Queues each instance's doInBackground onto one worker thread shared by all instances, so tasks
 * run one at a time in submission order; execute only enqueues and then returns the task.
 */
package com.taltevel.common.imagecache;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 图片缓存库自己的后台任务: 所有任务在同一个后台线程上依次执行, 所以磁盘缓存的初始化、flush、close
 * 按调用的先后顺序进行.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final LinkedBlockingQueue<Runnable> sQueue = new LinkedBlockingQueue<Runnable>();

    /**
     * Core and maximum size are 1 with an unbounded queue, so work never runs in parallel and
     * submissions are never rejected for lack of room.
     */
    private static final ThreadPoolExecutor sSerialExecutor = new ThreadPoolExecutor(1, 1,
            0L, TimeUnit.MILLISECONDS, sQueue);

    protected abstract Result doInBackground(Params... params);

    /**
     * 把任务排入后台线程, 立即返回
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        sSerialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                doInBackground(params);
            }
        });
        return this;
    }

    /**
     * 丢弃还在排队的任务, 正在执行的任务照常完成
     */
    public static void clearQueue() {
        sQueue.clear();
    }
}
