/*
 * Declares Redis hash operations: writes by field, map, entity or map of maps with optional
 * whole-key expiry, deletes by key, field or matched text, bulk reads, and counters that add
 * deltas to fields.
 */
package com.fenlenex.redis.pipeliend.service;

import com.fenlenex.redis.entity.DoubleHIncrementEntity;
import com.fenlenex.redis.entity.HIncrementEntity;
import com.fenlenex.redis.entity.HInsertEntity;
import com.fenlenex.redis.entity.LongHIncrementEntity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Hash接口
 */
public interface HashRedisPipelinedService extends RedisPipelinedService {

    void insert(String key1, String key2, Object val);

    /**
     * A bare timeOut here counts seconds, so 60 expires the key in a minute; the next overload
     * uses its TimeUnit instead.
     */
    void insert(String key1, String key2, Object val, long timeOut);

    void insert(String key1, String key2, Object val, long timeOut, TimeUnit timeUnit);

    void insert(String key1, Map key2Val);

    void insert(String key1, Map key2Val, long timeOut);

    void insert(String key1, Map key2Val, long timeOut, TimeUnit timeUnit);

    /**
     * An entity's timeOut counts milliseconds unless the entity has a unit; an entity with an
     * empty field map writes no key.
     */
    void insert(List<HInsertEntity> insertEntities);

    void insert(Map valMapMap);

    /**
     * Here a bare timeOut counts milliseconds, and 0 sets no expiry.
     */
    void insert(Map valMapMap, long timeOut);

    void insert(Map valMapMap, long timeOut, TimeUnit timeUnit);

    void delete(String key1);

    Long likeDelete(String key);

    void delete(String key1, String key2);

    void delete(List<String> key1s);

    void delete(String key1, String... key2s);

    void delete(String key1, List<String> key2s);

    void delete(Map<String, List<String>> keyMap);

    Object findOne(String key1, String key2);

    Map findKey2Val(String key1);

    List<Map> findKey2Vals(List<String> key1s);

    List findVals(String key1);

    List findVals(String key1, List<String> k2s);

    List findKeysVals(Map<String, List<String>> keyMap);

    List<List> findKeysValListList(Map<String, List<String>> keyMap);

    /**
     * A missing field or key gives null in its list; a key with an empty field list maps to null.
     */
    Map<String, List> findKeysValListMap(LinkedHashMap<String, List<String>> keyMap);

    /**
     * An empty field list yields that key's whole hash as a map at its position.
     */
    List findKeysValList(Map<String, List<String>> keyMap);

    @Deprecated
    List findKeysValListLike(Map<String, List<String>> keyMap);

    List<Map> findKey1Like(String key1);

    /**
     * Like matches fields containing the text, and Prefix and Suffix match those starting or
     * ending with it; null comes back when nothing matches.
     */
    Map findKey2Like(String key1, List<String> key2);

    Map<String, Map<String, Object>> findKeysValListLike2(Map<String, List<String>> keyMap);

    Map findKey2LikePrefix(String key1, List<String> key2);

    Map<String, Map<String, Object>> findKeysValListLikePrefix(Map<String, List<String>> keyMap);

    Map findKey2LikeSuffix(String key1, List<String> key2);

    Map<String, Map<String, Object>> findKeysValListLikeSuffix(Map<String, List<String>> keyMap);

    boolean hasKey(String key1);

    long keySize(String key1);

    boolean hasKey(String key1, String key2);

    /**
     * Writes the field and sets expiry only when the field is missing; for an existing field it
     * returns false and leaves both untouched.
     */
    boolean selfAbsent(String key1, String key2, Object val);

    boolean selfAbsent(String key1, String key2, Object val, long timeOut);

    boolean selfAbsent(String key1, String key2, Object val, long timeOut, TimeUnit timeUnit);

    double increment(String key1, String key2, double val);

    long increment(String key1, String key2, long val);

    /**
     * Whole deltas use HINCRBY and return Long, fractions use HINCRBYFLOAT and return Double, and
     * true follows if an expiry was set: {5.00, 2.5} gives [5, 2.5, true].
     */
    List incrementEnitiy(Map<String, HIncrementEntity> hIncrementEntityMap);

    List incrementDoubleEnitiy(Map<String, HIncrementEntity> hIncrementEntityMap);

    List incrementDoubleModel(Map<String, DoubleHIncrementEntity> doubleHIncrementEntityMap);

    /**
     * The Long forms truncate, so 2.7 adds 2.
     */
    List incrementLongEnitiy(Map<String, HIncrementEntity> hIncrementEntityMap);

    List incrementLongModel(Map<String, LongHIncrementEntity> longHIncrementEntityMap);

    List increment(Map<String, Map<String, BigDecimal>> keysValMap);

    List incrementDouble(Map<String, Map<String, Double>> keysValMap);

    List incrementLong(Map<String, Map<String, Long>> keysValMap);

    List increment(Map<String, Map<String, BigDecimal>> keysValMap, long timeOut);

    List incrementDouble(Map<String, Map<String, Double>> keysValMap, long timeOut);

    List incrementLong(Map<String, Map<String, Long>> keysValMap, long timeOut);

    List increment(Map<String, Map<String, BigDecimal>> keysValMap, long timeOut, TimeUnit timeUnit);

    List incrementDouble(Map<String, Map<String, Double>> keysValMap, long timeOut, TimeUnit timeUnit);

    List incrementLong(Map<String, Map<String, Long>> keysValMap, long timeOut, TimeUnit timeUnit);

    /**
     * Each string reads key&field&delta; deltas for the same field are summed, and malformed
     * entries are skipped.
     */
    List increment(List<String> keysValList);

    List increment(List<String> keysValList, long timeOut);

    List increment(List<String> keysValList, long timeOut, TimeUnit timeUnit);
}
