package okhttp3;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The pool EasyHttp's Dispatcher runs its async calls on: each RealCall.AsyncCall goes in wrapped
 * by OkPriorityRunnable, so a PriorityBlockingQueue hands waiting calls out by their OkPriority.
 */
public class OkPriorityThreadPoolExecutor extends ThreadPoolExecutor {

    public OkPriorityThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                        BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    @Override
    public void execute(Runnable command) {
        super.execute(command instanceof RealCall.AsyncCall
                ? OkPriorityRunnable.of((RealCall.AsyncCall) command) : command);
    }
}
