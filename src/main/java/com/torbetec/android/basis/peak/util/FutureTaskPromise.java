/*
 * Promise backed by a Future from an ExecutorService. The constructor submits the task at once,
 * and the Future methods delegate to it. then chains a new task on the same executor; that task
 * blocks on this result, applies the transformer, and is wrapped in another FutureTaskPromise.
 * Each chained step therefore takes up an executor thread while it waits.
 */
package com.torbetec.android.basis.peak.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FutureTaskPromise<T> implements Promise<T> {

    private final ExecutorService exec;
    private final Future<T> future;

    public FutureTaskPromise(ExecutorService exec, Callable<T> ctbl) {
        this.exec = exec;
        // Submission happens here, so the task may already be running before the constructor
        // returns.
        this.future = exec.submit(ctbl);
    }

    /**
     * The handler sees only failures of this promise's own task, unwrapped from
     * ExecutionException, and the same cause is rethrown so the chained promise fails too. An
     * exception thrown by the transformer, or a CancellationException from get, skips the handler
     * and propagates unchanged.
     */
    @Override
    public final <V> Promise<V> then(final Transformer<T, V> transformer, final Action<Exception> handler) {

        // make a new callable based on the promise future and the transformer provided
        final FutureTaskPromise<T> self = this;
        Callable<V> callV = new Callable<V>() {
            @Override
            public V call() throws Exception {
                try {
                    return transformer.transform(self.future.get());

                } catch (ExecutionException e) {

                    if (handler != null)
                        handler.perform((Exception) e.getCause());

                    throw (Exception) e.getCause();
                }
            }
        };

        return new FutureTaskPromise<>(this.exec, callV);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException{
        return future.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }
}
