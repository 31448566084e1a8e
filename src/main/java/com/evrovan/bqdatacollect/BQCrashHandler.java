/*
 * Process-wide crash reporter: init() installs the one shared instance as the default
 * uncaught-exception handler. After that, every crash on any thread goes through
 * uncaughtException, which sends the trace text first and only then forwards to the handler saved
 * at install time.
 */
package com.evrovan.bqdatacollect;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获的异常: 通过 BQLogAgent.reportError 上报堆栈, 然后交给原来的处理器
 */
public class BQCrashHandler implements Thread.UncaughtExceptionHandler {

    private static BQCrashHandler instance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static synchronized BQCrashHandler getInstance() {
        if (instance == null) {
            instance = new BQCrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        // A second init() call would otherwise save this object as its own previous handler, and
        // forwarding would then call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        BQLogAgent.reportError(writer.toString());
        // 上报在上发线程里进行, 原来的处理器会结束进程, 先留出发送的时间
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
        // Null when no default handler existed at init; in that case nothing runs after the
        // report.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
