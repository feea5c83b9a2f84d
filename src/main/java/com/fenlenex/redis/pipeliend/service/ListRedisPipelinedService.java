/*
 * Declares Redis list operations: pushing one value or a batch at either end, per key or from a
 * map of key to values, with optional expiry; reading a slice, one index or the size; popping from
 * either end; trimming; and deleting by key, by several keys or by matched text.
 */
package com.fenlenex.redis.pipeliend.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * List接口
 */
public interface ListRedisPipelinedService extends RedisPipelinedService {

    void leftPush(String key, Object val);

    void leftPush(String key, Object val, long timeOut);

    void leftPush(String key, Object val, long timeOut, TimeUnit timeUnit);

    void rightPush(String key, Object val);

    void rightPush(String key, Object val, long timeOut);

    void rightPush(String key, Object val, long timeOut, TimeUnit timeUnit);

    void leftPushs(String key, List values);

    void leftPushs(String key, List values, long timeOut);

    void leftPushs(String key, List values, long timeOut, TimeUnit timeUnit);

    void rightPushs(String key, List values);

    void rightPushs(String key, List values, long timeOut);

    void rightPushs(String key, List values, long timeOut, TimeUnit timeUnit);

    void leftPushs(Map<String, List> values);

    void leftPushs(Map<String, List> values, long timeOut);

    void leftPushs(Map<String, List> values, long timeOut, TimeUnit timeUnit);

    void rightPushs(Map<String, List> values);

    void rightPushs(Map<String, List> values, long timeOut);

    void rightPushs(Map<String, List> values, long timeOut, TimeUnit timeUnit);

    List range(String key, int start, int end);

    List range(String key);

    /**
     * Reads several lists at once, keyed by list key.
     */
    Map<String, List> range(List<String> keys);

    /**
     * An int index in place of a slice selects one element, hence the Object result.
     */
    Object range(String key, int index);

    long size(String key);

    Object rightPop(String key);

    Object leftPop(String key);

    void trim(String key, int index, int end);

    void delete(String key);

    Long likeDelete(String key);

    void delete(List<String> keys);

    void delete(String... keys);
}
