/*
 * Hands out a shared ExecutorFactory, by default one that builds fixed-size thread pools whose
 * idle threads exit after sixty seconds. A single-thread executor is just such a pool of size one.
 */
package app.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ExecutorProvider {

    private final static ExecutorFactory defaultFactory = new DefaultExecutorFactory();

    /**
     * Volatile, so a thread calling getFactory sees the latest factory assigned, not a cached
     * copy.
     */
    private static volatile ExecutorFactory factory = defaultFactory;

    private static class DefaultExecutorFactory implements ExecutorFactory {
        public ExecutorService newPool(int poolSize, ThreadFactory threadFactory, ExecutorConfig config) {
            final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                    poolSize,poolSize,60L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), threadFactory);
            // Core and maximum size are equal, so every thread is a core thread; without this an
            // idle pool would keep all poolSize threads alive forever.
            threadPoolExecutor.allowCoreThreadTimeOut(true);
            // The wrapper hides the ThreadPoolExecutor, so callers cannot cast it back to resize
            // the pool or change its timeout.
            return Executors.unconfigurableExecutorService(threadPoolExecutor);
        }

        @Override
        public ExecutorService newSingleThread(ThreadFactory threadFactory, ExecutorConfig config) {
            return newPool(1, threadFactory, config);
        }
    }

    public static ExecutorFactory getFactory() {
        return factory;
    }
}
