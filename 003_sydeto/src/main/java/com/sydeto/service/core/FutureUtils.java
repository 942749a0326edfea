/*
 * Starts a Callable or a prebuilt future on a new thread and returns the future at once, while the
 * task may still be running. executeWithSecurity runs the task inside a WorkThread built from the
 * global injector, so the task gets a unit of work and a security context. execute uses a plain
 * Thread with neither.
 */
package com.sydeto.service.core;

import com.sydeto.util.InjectorUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

public abstract class FutureUtils {

    private FutureUtils() {
    }

    public static <V> RunnableFuture<V> executeWithSecurity(final RunnableFuture<V> future) {
        new WorkThread(InjectorUtil.getInjector()) {
            protected void runTask() throws Throwable {
                future.run();
                try {
                    // get only reports what run already captured; the cause is rethrown so that
                    // WorkThread's handlers log the real failure, while the caller's future still
                    // reports it.
                    future.get(); // rethrows the task failure as ExecutionException
                } catch (CancellationException e) { 
                    logger.debug("Future was interrupted " + future.getClass(), e);
                } catch (InterruptedException e) { 
                    logger.debug("Future was interrupted " + future.getClass(), e);
                } catch (ExecutionException e) {
                    throw e.getCause();
                }
            }      
        }.start();
        return future;
    }
    
    public static <V> RunnableFuture<V> executeWithSecurity(Callable<V> callable) {
        return executeWithSecurity(new FutureTask<V>(callable));
    } 

    public static <V> Future<V> execute(Callable<V> callable) {
        FutureTask<V> future = new FutureTask<V>(callable);
        new Thread(future).start();
        return future;
    }
}
