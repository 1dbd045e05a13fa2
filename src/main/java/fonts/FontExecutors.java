/*
 * Runs font work on single-worker thread pools and hands results back either through a callback or
 * by blocking. createThreadPool builds the pool. Its threads set their own OS priority when they
 * start. executeWithCallback queues a Callable there and posts its result to a Handler obtained on
 * the calling thread. awaitWithTimeout blocks the caller for at most a given number of
 * milliseconds.
 */
package fonts;

import android.os.Handler;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import androidx.core.util.Consumer;

class FontExecutors {

    /**
     * Every thread gets the same name, with no counter appended, and the same priority.
     */
    private static class PriorityThreadFactory implements ThreadFactory {

        private String namePrefix;
        private int priority;

        PriorityThreadFactory(String namePrefix, int priority) {
            this.namePrefix = namePrefix;
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            return new PriorityThread(runnable, namePrefix, priority);
        }

        private static class PriorityThread extends Thread {
            private final int priority;

            PriorityThread(Runnable runnable, String name, int priority) {
                super(runnable, name);
                this.priority = priority;
            }

            @Override
            public void run() {
                // The one-argument setThreadPriority changes the calling thread, so it must run
                // here inside the new thread rather than in the factory.
                Process.setThreadPriority(priority);
                super.run();
            }
        }
    }

    private static class CallbackTask<T> implements Runnable {

        private Callable<T> callable;
        private Consumer<T> callback;
        private Handler handler;

        CallbackTask(Handler handler, Callable<T> callable, Consumer<T> callback) {
            this.callable = callable;
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void run() {
            T result;
            try {
                result = callable.call();
            } catch (Exception e) {
                // Any exception from the callable is swallowed and delivered as a null result, so
                // the callback must accept null.
                result = null;
            }
            final Consumer<T> cb = callback;
            final T r = result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cb.accept(r);
                }
            });
        }
    }

    static ThreadPoolExecutor createThreadPool(String threadName, int priority, int keepAlive) {
        PriorityThreadFactory factory = new PriorityThreadFactory(threadName, priority);
        // With core size 0 and an unbounded queue, at most one worker exists, so tasks run one at
        // a time in submission order.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                0 /* corePoolSize */, 1 /* maxPoolSize */,
                keepAlive /* time */, TimeUnit.MILLISECONDS /* keepAliveTimeUnit */,
                new LinkedBlockingDeque<Runnable>() /* workQueue */, factory);
        // Lets the idle worker exit after keepAlive milliseconds; the library throws
        // IllegalArgumentException here unless keepAlive is greater than zero.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    static <T> void executeWithCallback(Executor executor,
                                        Callable<T> callable,
                                        final Consumer<T> callback) {
        final Handler handler = CalleeHandler.create();
        executor.execute(new CallbackTask<>(handler, callable, callback));
    }

    static <T> T awaitWithTimeout(ExecutorService executor,
                                  Callable<T> callable, int timeoutMs)
            throws InterruptedException {
        Future<T> future = executor.submit(callable);
        try {
            // The submitted task is not cancelled when the wait ends, so it may still run and
            // finish later.
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw e;
        } catch (TimeoutException e) {
            // A timeout surfaces as InterruptedException with message "timeout", so callers see
            // timeouts and real interrupts the same way.
            throw new InterruptedException("timeout");
        }
    }
}
