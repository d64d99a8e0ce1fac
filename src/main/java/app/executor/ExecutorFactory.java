/*
 * Creates executor services from a thread factory and a config, either as a pool of a given size
 * or as a single thread.
 */
package app.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

public interface ExecutorFactory {

    ExecutorService newPool(int poolSize, ThreadFactory threadFactory, ExecutorConfig config);

    ExecutorService newSingleThread(ThreadFactory threadFactory, ExecutorConfig config);
}
