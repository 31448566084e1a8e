/*
 * Runs work on a shared thread pool and delivers the outcome back on the Android main thread. Each
 * callback runnable type runs doInBackground on a pool thread and stores its result or caught
 * exception in its own fields. It then posts itself as the obj of a Message whose what code names
 * the outcome. The main-looper handler switches on that code, casts obj back and calls onResult,
 * onCompleted or onException. The executor and handler are static state shared by every caller,
 * and the returned Future tracks only the background run, not the main-thread callback.
 */
package com.taltevel.common.async;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.VisibleForTesting;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android后台任务工具类，实现线程切换等操作。
 * <br/>
 * <p>
 * 例如：
 * <pre>
 * LocalAsync.start(new CallbackRunnable() {
 *      public void onCompleted() {
 *          // 后台任务完成后在UI线程执行
 *      }
 *
 *      public void doInBackground() {
 *          // 需要在后台运行的代码
 *      }
 * });
 * </pre>
 */
public class LocalAsync {

    private LocalAsync() {
    }

    /**
     * Threads are numbered from 1, so they show as "LocalAsync Thread #1", "#2" and so on.
     * AtomicInteger keeps the numbers unique when the cached pool creates several threads at once.
     * The pool reuses idle threads and otherwise creates new ones with no fixed limit.
     */
    static ExecutorService sExecutorService = Executors.newCachedThreadPool(new ThreadFactory() {
        private AtomicInteger mCounter = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("LocalAsync Thread #" + (mCounter.getAndIncrement()));
            return t;
        }
    });

    /**
     * Replacing the executor affects only tasks submitted afterwards. Tasks already submitted keep
     * running on the old pool, which is not shut down here.
     */
    @VisibleForTesting
    public static void setExecutorService(ExecutorService executorService) {
        sExecutorService = executorService;
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever pool thread sent
     * the message. Each case casts msg.obj to the runnable type that sends that code; a code sent
     * with another type would throw ClassCastException here.
     */
    static Handler sInternalHandler = new Handler(Looper.getMainLooper()) {

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CALLBACK_RESULT_RUNNABLE_SUCC: {
                    CallbackResultRunnable resultRunnable = (CallbackResultRunnable) msg.obj;
                    resultRunnable.onResult(resultRunnable.getResult());
                    break;
                }
                case CALLBACK_RESULT_WITH_EXPT_RUNNABLE_SUCC: {
                    CallbackResultRunnableWithExpt resultRunnableWithExpt = (CallbackResultRunnableWithExpt) msg.obj;
                    resultRunnableWithExpt.onResult(resultRunnableWithExpt.getResult());
                    break;
                }
                case CALLBACK_RESULT_WITH_EXPT_RUNNABLE_EXPT: {
                    CallbackResultRunnableWithExpt resultRunnableWithExpt = (CallbackResultRunnableWithExpt) msg.obj;
                    resultRunnableWithExpt.onException(resultRunnableWithExpt.getException());
                    break;
                }
                case CALLBACK_RUNNABLE_SUCC: {
                    CallbackRunnable callbackRunnable = (CallbackRunnable) msg.obj;
                    callbackRunnable.onCompleted();
                    break;
                }
                case CALLBACK_WITH_EXPT_RUNNABLE_SUCC: {
                    CallbackRunnableWithExpt runnableWithExpt = (CallbackRunnableWithExpt) msg.obj;
                    runnableWithExpt.onCompleted();
                    break;
                }
                case CALLBACK_WITH_EXPT_RUNNABLE_EXPT: {
                    CallbackRunnableWithExpt runnableWithExpt = (CallbackRunnableWithExpt) msg.obj;
                    runnableWithExpt.onException(runnableWithExpt.getException());
                    break;
                }
                default:
                    break;

            }
        }

    };

    /**
     * Codes 1 to 3 come from result-bearing runnables and 4 to 6 from plain ones; SUCC or EXPT
     * picks which callback the handler calls.
     */
    static final int CALLBACK_RESULT_RUNNABLE_SUCC = 1;
    static final int CALLBACK_RESULT_WITH_EXPT_RUNNABLE_SUCC = 2;
    static final int CALLBACK_RESULT_WITH_EXPT_RUNNABLE_EXPT = 3;

    static final int CALLBACK_RUNNABLE_SUCC = 4;
    static final int CALLBACK_WITH_EXPT_RUNNABLE_SUCC = 5;
    static final int CALLBACK_WITH_EXPT_RUNNABLE_EXPT = 6;

    /**
     * obtainMessage returns a Message already targeted at sInternalHandler, so sendToTarget queues
     * it on the main thread. The runnable itself travels as obj and carries its stored result or
     * exception to the handler.
     */
    private static void sendMessageWithWhat(int what, Runnable runnable) {
        Message msg = sInternalHandler.obtainMessage();
        msg.what = what;
        msg.obj = runnable;
        msg.sendToTarget();
    }

    /**
     * Every start overload submits the runnable unchanged. The typed variants do their own
     * main-thread posting from run(), so cancelling the Future before run begins means no callback
     * is ever posted.
     */
    public static <T> Future<?> start(final CallbackResultRunnable<T> runnable) {
        return sExecutorService.submit(runnable);
    }

    public static <T> Future<?> start(final CallbackResultRunnableWithExpt<T> runnable) {
        return sExecutorService.submit(runnable);
    }

    public static Future<?> start(final CallbackRunnable runnable) {
        return sExecutorService.submit(runnable);
    }

    public static Future<?> start(final CallbackRunnableWithExpt runnable) {
        return sExecutorService.submit(runnable);
    }

    /**
     * 在子线程中执行一个任务
     *
     * @param runnable 任务处理逻辑
     */
    public static Future<?> start(final Runnable runnable) {
        return sExecutorService.submit(runnable);
    }

    /**
     * 在子线程中执行一个任务，执行结果以{@link CallbackResultRunnable#onResult(Object)}
     * 的方式回调到UI线程中
     *
     * @param <R> 回调参数类型
     */
    public static abstract class CallbackResultRunnable<R> implements Runnable {
        /**
         * Written on the pool thread just before the success message is sent, and read only by the
         * handler when that message arrives.
         */
        private R mResult;

        R getResult() {
            return mResult;
        }

        /**
         * If doInBackground throws, no message is sent and onResult never runs; the exception
         * stays with the executor, which submit records in the returned Future.
         */
        public void run() {
            mResult = doInBackground();
            sendMessageWithWhat(CALLBACK_RESULT_RUNNABLE_SUCC, this);
        }

        public abstract R doInBackground();

        public abstract void onResult(R r);
    }

    /**
     * 在子线程中执行一个任务，执行结果以{@link CallbackResultRunnableWithExpt#onResult(Object)}
     * 的方式回调到UI线程
     * 并且当发生异常的时候，可以通过{@link CallbackResultRunnableWithExpt#onException(Exception)}方式回调到UI线程中
     *
     * @param <R> 回调参数类型
     */
    public static abstract class CallbackResultRunnableWithExpt<R> implements Runnable {
        private R mResult;
        private Exception mException;

        R getResult() {
            return mResult;
        }

        Exception getException() {
            return mException;
        }

        /**
         * Result and exception are exclusive: the SUCC message goes out only if doInBackground
         * returned, otherwise the exception is stored and the EXPT message sent. An Error rather
         * than an Exception is not caught and reaches no callback.
         */
        public void run() {
            try {
                mResult = doInBackground();
                sendMessageWithWhat(CALLBACK_RESULT_WITH_EXPT_RUNNABLE_SUCC, this);
            } catch (Exception e) {
                mException = e;
                sendMessageWithWhat(CALLBACK_RESULT_WITH_EXPT_RUNNABLE_EXPT, this);
            }
        }

        public abstract R doInBackground();

        public abstract void onResult(R r);

        /**
         * The default only prints the stack trace, on the main thread; override it to react to the
         * failure in the UI.
         */
        public void onException(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在子线程中执行一个任务，并通过{@link CallbackRunnable#onCompleted()} 方式回调到UI线程中
     */
    public static abstract class CallbackRunnable implements Runnable {
        /**
         * As in CallbackResultRunnable, an exception from doInBackground skips onCompleted
         * entirely.
         */
        public void run() {
            doInBackground();
            sendMessageWithWhat(CALLBACK_RUNNABLE_SUCC, this);
        }

        public abstract void doInBackground();

        public abstract void onCompleted();
    }

    /**
     * 在子线程中执行一个任务，并通过{@link CallbackRunnableWithExpt#onCompleted()} 方式回调到UI线程中
     * 并且当发生异常的时候，可以通过{@link CallbackRunnableWithExpt#onException(Exception)}方式回调到UI线程中
     */
    public static abstract class CallbackRunnableWithExpt implements Runnable {
        private Exception mException;

        Exception getException() {
            return mException;
        }

        /**
         * onCompleted and onException are exclusive; only Exceptions are caught, so an Error
         * leaves both uncalled.
         */
        public void run() {
            try {
                doInBackground();
                sendMessageWithWhat(CALLBACK_WITH_EXPT_RUNNABLE_SUCC, this);
            } catch (Exception e) {
                mException = e;
                sendMessageWithWhat(CALLBACK_WITH_EXPT_RUNNABLE_EXPT, this);
            }
        }

        public abstract void doInBackground();

        public abstract void onCompleted();

        public void onException(Exception e) {
            e.printStackTrace();
        }
    }

}
