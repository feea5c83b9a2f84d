/*
 * Declares Redis plain-value operations: writes and appends with optional expiry, from single
 * pairs, maps or SInsertEntity lists; deletes by keys or matched text; reads of one key, several
 * keys or a pattern; get-and-set; set-if-absent; and counters, one at a time or batched from maps,
 * entities or strings.
 */
package com.fenlenex.redis.pipeliend.service;

import com.fenlenex.redis.entity.DoubleSIncrementEntity;
import com.fenlenex.redis.entity.LongSIncrementEntity;
import com.fenlenex.redis.entity.SIncrementEntity;
import com.fenlenex.redis.entity.SInsertEntity;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 字符串接口
 */
public interface StringRedisPipelinedService extends RedisPipelinedService {

    void insert(String key, Object val);

    void insert(String key, Object val, long timeOut);

    void insert(String key, Object val, long timeOut, TimeUnit timeUnit);

    void append(String key, String val);

    void append(String key, String val, long timeOut);

    void append(String key, String val, long timeOut, TimeUnit timeUnit);

    void insert(Map valMap);

    /**
     * Each SInsertEntity carries its own key, value and timeout; one built with two arguments
     * leaves timeOut 0 and timeUnit null.
     */
    void insert(List<SInsertEntity> insertEntities);

    void insert(Map valMap, long timeOut);

    void insert(Map valMap, long timeOut, TimeUnit timeUnit);

    void delete(List<String> keys);

    void delete(String... keys);

    Long likeDelete(String key);

    Object findOne(String key);

    List find(String... keys);

    List find(List<String> keys);

    List like(String key);

    Object getAndSet(String key, Object val);

    Object getAndSet(String key, Object val, long timeOut);

    Object getAndSet(String key, Object val, long timeOut, TimeUnit timeUnit);

    boolean selfAbsent(String key, Object val);

    boolean selfAbsent(String key, Object val, long timeOut);

    boolean selfAbsent(String key, Object val, long timeOut, TimeUnit timeUnit);

    double increment(String key, double val);

    double increment(String key, double val, long timeOut);

    double increment(String key, double val, long timeOut, TimeUnit timeUnit);

    /**
     * Takes a long delta yet returns double, like the double overload above.
     */
    double increment(String key, long val);

    double increment(String key, long val, long timeOut);

    double increment(String key, long val, long timeOut, TimeUnit timeUnit);

    boolean hasKey(String key);

    /**
     * The Enitiy forms take the base SIncrementEntity; the Model forms take
     * DoubleSIncrementEntity, whose Double delta is already an exact BigDecimal, or
     * LongSIncrementEntity.
     */
    List incrementEnitiy(Map<String, SIncrementEntity> sIncrementEntityMap);

    List incrementDoubleEnitiy(Map<String, SIncrementEntity> sIncrementEntityMap);

    List incrementDoubleModel(Map<String, DoubleSIncrementEntity> doubleSIncrementEntityMap);

    List incrementLongEnitiy(Map<String, SIncrementEntity> sIncrementEntityMap);

    List incrementLongModel(Map<String, LongSIncrementEntity> longSIncrementEntityMap);

    List increment(Map<String, BigDecimal> keyValMap);

    List incrementDouble(Map<String, Double> keyValMap);

    List incrementLong(Map<String, Long> keyValMap);

    List increment(Map<String, BigDecimal> keyValMap, long timeOut);

    List incrementDouble(Map<String, Double> keyValMap, long timeOut);

    List incrementLong(Map<String, Long> keyValMap, long timeOut);

    List increment(Map<String, BigDecimal> keyValMap, long timeOut, TimeUnit timeUnit);

    List incrementDouble(Map<String, Double> keyValMap, long timeOut, TimeUnit timeUnit);

    List incrementLong(Map<String, Long> keyValMap, long timeOut, TimeUnit timeUnit);

    List increment(List<String> keyValList);

    List increment(List<String> keyValList, long timeOut);

    List increment(List<String> keyValList, long timeOut, TimeUnit timeUnit);
}
