/*
 * Unit tests for the library pieces the app relies on: the pool from ExecutorProvider's default
 * factory, IoUtils' copy helpers and line separator, and ServiceRegistry.lookup. Each test drives
 * a public entry and checks what can be observed, such as running counts, bytes copied and
 * instance identity, rather than internals.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.executor.ExecutorConfig;
import app.executor.ExecutorProvider;
import app.io.IoUtils;
import app.registry.ServiceRegistry;
import app.service.Service2;

public class LibraryPartsTest {

    /**
     * Public, static and with an implicit no-argument constructor, so it can be built by
     * reflection.
     */
    public static class Clock implements Service2 {
    }

    @Test
    public void poolOfTwoRunsTwoAtOnceAndQueuesTheRest() throws Exception {
        final ExecutorService pool = ExecutorProvider.getFactory().newPool(2, Executors.defaultThreadFactory(), new ExecutorConfig());
        // The pool is some other ExecutorService, so its size limit is checked by behaviour, not
        // by reading fields.
        assertFalse(pool instanceof ThreadPoolExecutor);
        final AtomicInteger running = new AtomicInteger();
        final AtomicInteger most = new AtomicInteger();
        final CountDownLatch twoStarted = new CountDownLatch(2);
        final CountDownLatch release = new CountDownLatch(1);
        // Five tasks that each block on release, so at most two can run and the other three have
        // to queue.
        for (int i = 0; i < 5; i++)
            pool.execute(() -> {
                // Records the highest number of tasks that were running at once.
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                twoStarted.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
                running.decrementAndGet();
            });
        assertTrue(twoStarted.await(5, TimeUnit.SECONDS));
        // Waiting 100 ms gives a wrongly started third task time to raise running above 2.
        Thread.sleep(100);
        assertEquals(2, running.get());
        // Releasing lets all five finish; the peak must still be 2 after shutdown.
        release.countDown();
        pool.shutdown();
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(2, most.get());
    }

    @Test
    public void copyCountsAndLeavesTheOutputOpen() throws IOException {
        // An array, because the anonymous class can only capture effectively final locals.
        final boolean[] closed = {false};
        final ByteArrayOutputStream target = new ByteArrayOutputStream();
        // Overrides close to record the call without closing target, so target stays readable.
        final OutputStream out = new FilterOutputStream(target) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // "hello" is 5 bytes; copyAll returns the count and must not close out.
        assertEquals(5, IoUtils.copyAll(new ByteArrayInputStream("hello".getBytes()), out));
        assertEquals("hello", target.toString());
        assertFalse(closed[0]);

        // Reports Integer.MAX_VALUE + 1 bytes without holding them.
        final InputStream huge = new InputStream() {
            // Integer.MAX_VALUE + 1L is 2147483648; adding in long keeps the count from wrapping
            // to a negative int.
            private long left = Integer.MAX_VALUE + 1L;

            @Override
            public int read() {
                return left-- > 0 ? 0 : -1;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                if (left <= 0)
                    return -1;
                // Reports up to length bytes without writing them, so the count grows without
                // needing memory.
                final int n = (int) Math.min(length, left);
                left -= n;
                return n;
            }
        };
        // Copying 2147483648 bytes is one more than an int can hold, so copyToInt returns -1.
        assertEquals(-1, IoUtils.copyToInt(huge, OutputStream.nullOutputStream()));

        // PrintWriter.println writes the platform's line separator, which IoUtils.lineSeparator
        // must equal.
        final StringWriter println = new StringWriter();
        new PrintWriter(println).println();
        assertEquals(println.toString(), IoUtils.lineSeparator);
    }

    @Test
    public void lookupMakesANewServiceEachTime() {
        // Two lookups must give two distinct Clock instances.
        final Service2 first = ServiceRegistry.lookup(Clock.class);
        assertTrue(first instanceof Clock);
        assertNotSame(first, ServiceRegistry.lookup(Clock.class));
    }
}
