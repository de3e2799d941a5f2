/*
 * Runs twitter4j's asynchronous tasks on a fixed thread pool sized by the configuration's async
 * thread count; null tasks are ignored, and shutdown is skipped once the pool is already shut
 * down.
 */
package jp.norrato.jigtwi.android.twitter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import twitter4j.Dispatcher;
import twitter4j.conf.Configuration;

public class SimpleDispatcher implements Dispatcher {

    private final ExecutorService service;

    public SimpleDispatcher(Configuration conf) {
        this.service = Executors.newFixedThreadPool(conf.getAsyncNumThreads());
    }

    @Override
    public void invokeLater(Runnable task) {
        if (task != null) {
            service.execute(task);
        }
    }

    @Override
    public void shutdown() {
        if (!service.isShutdown()) {
            service.shutdown();
        }
    }


}
