/*
 * Unit tests, run without Redis, for two static helpers: the filter applied to batch results and
 * the thread pool built for key-expiry listeners. The pool test fills the pool to its limit and
 * then checks what happens to one more task.
 */
package com.fenlenex.redis.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class RedisUtilsTest {

    @Test
    void resultFilterDropsNullsEmptyCollectionsAndEmptyMaps() {
        // The kept items stay in their order, while nulls, the empty list and the empty map are
        // dropped.
        ArrayList<Object> results = new ArrayList<>(Arrays.asList(null, "a", Collections.emptyList(),
                Collections.emptyMap(), Collections.singletonList(1), Collections.singletonMap("k", "v"), null));

        assertEquals(Arrays.asList("a", Collections.singletonList(1), Collections.singletonMap("k", "v")),
                RedisUtils.resultFilter(results));
    }

    @Test
    void expireListenerExecutorIsAStartedPoolThatRunsOnTheCallerWhenFull() throws Exception {
        ThreadPoolTaskExecutor executor = RedisUtils.redisKeyExpireListenerExecutor();
        CountDownLatch release = new CountDownLatch(1);
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        try {
            ThreadPoolExecutor pool = executor.getThreadPoolExecutor();
            assertEquals(8, pool.getCorePoolSize());
            assertEquals(16, pool.getMaximumPoolSize());
            assertEquals(1000, pool.getQueue().remainingCapacity());

            // With core 8, max 16 and a queue of 1000, the first 8 tasks start core threads, the
            // next 1000 fill the queue, and the last 8 grow the pool to 16. Every task blocks on
            // the latch.
            for (int i = 0; i < 16 + 1000; i++) {
                executor.execute(() -> {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
            }
            // Pool and queue are both full, so this task runs on the calling thread before execute
            // returns, as the next line checks.
            executor.execute(() -> ranOn.set(Thread.currentThread()));
            assertSame(Thread.currentThread(), ranOn.get());
            assertEquals(16, pool.getPoolSize());
        } finally {
            // Releasing the latch first frees the 1016 blocked tasks so the pool threads can
            // finish during shutdown.
            release.countDown();
            executor.shutdown();
        }
    }
}
