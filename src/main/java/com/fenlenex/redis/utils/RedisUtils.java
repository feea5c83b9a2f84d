/*
 * Holds static Redis helpers. One filter strips null entries, empty collections and empty maps
 * from a result list in place. One factory builds a bounded thread pool for key-expiry listener
 * tasks.
 */
package com.fenlenex.redis.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.CollectionUtils;

public class RedisUtils {


    /** 
    * @Description:  在不改变redis工具的前提下，去除结果中为null的元素及空集合、空Map
    */ 
    public static List resultFilter(List list) {
        // A null or empty list is returned unchanged.
        if(!CollectionUtils.isEmpty(list)) {
            Iterator iterator = list.iterator();
            Object val;
            while(iterator.hasNext()) {
                val = iterator.next();
                if (val == null) {
                    // Removal goes through the iterator, so the caller's list is modified and must
                    // support removal. Example: [null, [], {}, "a", [1]] becomes ["a", [1]].
                    iterator.remove();
                } else if (val instanceof Collection) {
                    if (CollectionUtils.isEmpty((Collection) val)) {
                        iterator.remove();
                    }
                } else if (val instanceof  Map) {
                    if (CollectionUtils.isEmpty((Map)val)) {
                        iterator.remove();
                    }
                }
            }
        }
        return list;
    }

    public static ThreadPoolTaskExecutor redisKeyExpireListenerExecutor() {
        // Each call builds and initializes a new executor.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(8);
        executor.setMaxPoolSize(16);
        executor.setKeepAliveSeconds(10);
        // Threads beyond the 8 core threads are created only after the 1000-slot queue is full.
        executor.setQueueCapacity(1000);
        executor.setThreadNamePrefix("RedisKeyExpireListenerExecutor---pool");
        // When 16 threads are busy and the queue is full, the submitting thread runs the task
        // itself.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        executor.initialize();
        return executor;
    }


    /**
     * A private constructor stops callers from making instances of this static-only holder.
     */
    private RedisUtils() { };
}
