/*
 * Wraps a Spring RedisTemplate for Redis hash operations. Single-key calls go straight through
 * opsForHash. Batch calls queue raw HSET, HDEL, HGET, HMGET, HGETALL, HINCRBY, HINCRBYFLOAT and
 * PEXPIRE commands inside executePipelined, so they share one round trip. Pipelined commands
 * encode key1 and key2 with getKeySerializer and values with getValueSerializer, and both point at
 * the template's hash serializers. Pipelined reads and increments return one reply per queued
 * command, in queue order, so callers match replies to inputs by position; skipped null or empty
 * inputs queue nothing. Pattern lookups use KEYS for key names and HSCAN cursors for fields, and
 * every expiry covers a whole key1, not a single field.
 */
package com.fenlenex.redis.pipeliend.service.impl;

import com.fenlenex.redis.entity.DoubleHIncrementEntity;
import com.fenlenex.redis.entity.HIncrementEntity;
import com.fenlenex.redis.entity.HInsertEntity;
import com.fenlenex.redis.entity.LongHIncrementEntity;
import com.fenlenex.redis.pipeliend.service.HashRedisPipelinedService;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.util.CollectionUtils;

/**
 * Extends RedisPipelinedServiceImpl, which supplies the redisTemplate field; each method here
 * reads or writes through that one template.
 */
public class HashRedisPipelinedServiceImpl extends RedisPipelinedServiceImpl implements HashRedisPipelinedService {

    private static final Logger log = LoggerFactory.getLogger(HashRedisPipelinedServiceImpl.class);

    public HashRedisPipelinedServiceImpl(RedisTemplate redisTemplate) {
        super(redisTemplate);
    }

    /**
     * Overrides the serializer hook, so the pipelined callbacks below encode both the Redis key
     * and the hash field with the template's hash-key serializer. opsForHash calls instead encode
     * the Redis key with the template's key serializer, so the two paths write the same key bytes
     * only when those serializers agree.
     */
    @Override
    public RedisSerializer getKeySerializer() {
        return redisTemplate.getHashKeySerializer();
    }

    /**
     * Pipelined hSet and value writes use the hash-value serializer, the same one opsForHash uses
     * for hash values.
     */
    @Override
    public RedisSerializer getValueSerializer() {
        return redisTemplate.getHashValueSerializer();
    }

    @Override
    public void insert(String key1, String key2, Object val) {
        redisTemplate.opsForHash().put(key1, key2, val);
    }

    @Override
    public void insert(String key1, String key2, Object val, long timeOut) {
        insert(key1, key2, val, timeOut, TimeUnit.SECONDS);
    }

    @Override
    public void insert(String key1, String key2, Object val, long timeOut, TimeUnit timeUnit) {
        // PUT and EXPIRE are two separate commands and not atomic: if the expire fails, the field
        // stays with no TTL. Each call also resets the TTL of the whole hash key1, not just key2.
        redisTemplate.opsForHash().put(key1, key2, val);
        redisTemplate.expire(key1, timeOut, timeUnit);
    }

    @Override
    public void insert(String key1, Map key2Val) {
        redisTemplate.opsForHash().putAll(key1, key2Val);
    }

    @Override
    public void insert(String key1, Map key2Val, long timeOut) {
        insert(key1, key2Val, timeOut, TimeUnit.SECONDS);
    }

    @Override
    public void insert(String key1, Map key2Val, long timeOut, TimeUnit timeUnit) {
        // Uses the same two-step write as the single-field overload: the TTL is set on the whole
        // key1 after putAll and is refreshed on every call.
        redisTemplate.opsForHash().putAll(key1, key2Val);
        redisTemplate.expire(key1, timeOut, timeUnit);
    }

    @Override
    public void insert(List<HInsertEntity> insertEntities) {
        // Everything queued in the callback is sent as one pipeline. The callback must return null
        // for executePipelined, and the per-command replies it collects are dropped because this
        // method returns void.
        redisTemplate.executePipelined(new RedisCallback<Object>() {
            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                if (!CollectionUtils.isEmpty(insertEntities)) {
                    insertEntities.forEach(insertEntity -> {
                        // An entity with no fields is skipped entirely, including its timeout, so
                        // this cannot set an expiry on its own.
                        if (!CollectionUtils.isEmpty(insertEntity.getKey2Vals())) {
                            // key1 is serialized once per entity and reused for every field and
                            // for the expiry.
                            byte[] k1s = getKeySerializer().serialize(insertEntity.getKey1());
                            insertEntity.getKey2Vals().forEach((k2, v) -> {
                                connection.hSet(k1s, getKeySerializer().serialize(k2), getValueSerializer().serialize(v));
                            });
                            // A non-positive timeout sets no expiry. With no TimeUnit the value is
                            // taken as milliseconds; otherwise it is converted, e.g. 30 SECONDS
                            // becomes pExpire 30000. The expiry is queued after that entity's
                            // fields.
                            if (insertEntity.getTimeOut() > 0) {
                                if (Objects.isNull(insertEntity.getTimeUnit())) {
                                    connection.pExpire(k1s, insertEntity.getTimeOut());
                                } else {
                                    connection.pExpire(k1s, insertEntity.getTimeUnit().toMillis(insertEntity.getTimeOut()));
                                }
                            }
                        }
                    });
                }
                return null;
            }
        });
    }

    @Override
    public void insert(Map valMapMap) {
        redisTemplate.executePipelined(new RedisCallback<Object>() {
            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                // Null or empty input queues nothing. Each outer value must be a Map; anything
                // else throws ClassCastException at the cast below, inside the pipeline callback.
                if (valMapMap == null || valMapMap.isEmpty()) {
                } else {
                    valMapMap.forEach((k1, vm) -> {
                        Map vmap = (Map) vm;
                        if (vmap == null || vmap.isEmpty()) {

                        } else {
                            vmap.forEach((k2, v) -> {
                                // key1 is serialized again for every field here, unlike the timed
                                // overload, and no expiry is touched.
                                connection.hSet(getKeySerializer().serialize(k1), getKeySerializer().serialize(k2), getValueSerializer().serialize(v));
                            });
                        }
                    });
                }
                return null;
            }
        });
    }

    @Override
    public void insert(Map valMapMap, long timeOut) {
        redisTemplate.executePipelined(new RedisCallback<Object>() {
            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                if (valMapMap == null || valMapMap.isEmpty()) {
                } else {
                    valMapMap.forEach((k1, vm) -> {
                        Map vmap = (Map) vm;
                        if (vmap == null || vmap.isEmpty()) {
                        } else {
                            byte[] k1s = getKeySerializer().serialize(k1);
                            vmap.forEach((k2, v) -> {
                                connection.hSet(k1s, getKeySerializer().serialize(k2), getValueSerializer().serialize(v));
                            });
                            // timeOut is in milliseconds and, as in the entity and increment
                            // overloads, a non-positive value sets no expiry. The expiry is
                            // queued after all fields of that key1.
                            if (timeOut > 0) {
                                connection.pExpire(k1s, timeOut);
                            }
                        }
                    });
                }
                return null;
            }
        });
    }

    @Override
    public void insert(Map valMapMap, long timeOut, TimeUnit timeUnit) {
        // Converts to milliseconds for the overload above, e.g. 2 MINUTES becomes 120000; a null
        // timeUnit throws NullPointerException.
        insert(valMapMap, timeUnit.toMillis(timeOut));
    }

    @Override
    public void delete(String key1) {
        redisTemplate.delete(key1);
    }

    @Override
    public Long likeDelete(String key) {
        // KEYS with key as a prefix pattern walks the whole keyspace, and glob characters inside
        // key, such as * or ?, act as wildcards. Returns the number of keys removed.
        Set<String> keys = redisTemplate.keys(key + "*");
        return redisTemplate.delete(keys);
    }

    @Override
    public void delete(String key1, String key2) {
        // Removes only field key2; Redis drops key1 itself once its last field is gone.
        redisTemplate.opsForHash().delete(key1, key2);
    }

    @Override
    public void delete(List<String> key1s) {
        redisTemplate.delete(key1s);
    }

    @Override
    public void delete(String key1, String... key2s) {
        redisTemplate.opsForHash().delete(key1, key2s);
    }

    @Override
    public void delete(String key1, List<String> key2s) {
        // A null list throws NullPointerException at size().
        delete(key1, key2s.toArray(new String[key2s.size()]));
    }

    @Override
    public void delete(Map<String, List<String>> keyMap) {
        redisTemplate.executePipelined(new RedisCallback<Object>() {
            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                // Each key1 with a non-empty field list becomes one HDEL carrying all of its
                // fields; null or empty lists queue nothing, and the replies are dropped.
                if (keyMap == null || keyMap.isEmpty()) {
                } else {
                    keyMap.forEach((k1, k2s) -> {
                        if (k2s == null || k2s.isEmpty()) {
                        } else {
                            byte[][] bytes = new byte[k2s.size()][];
                            for (int i = 0; i < k2s.size(); i++) {
                                bytes[i] = getKeySerializer().serialize(k2s.get(i));
                            }
                            connection.hDel(getKeySerializer().serialize(k1), bytes);
                        }
                    });
                }
                return null;
            }
        });
    }

    @Override
    public Object findOne(String key1, String key2) {
        // Returns null when either the key or the field is absent.
        return redisTemplate.opsForHash().get(key1, key2);
    }

    @Override
    public Map findKey2Val(String key1) {
        return redisTemplate.opsForHash().entries(key1);
    }

    @Override
    public List<Map> findKey2Vals(List<String> key1s) {
        // The returned list holds one HGETALL reply per key1, in the order of key1s; a null or
        // empty list queues no command.
        return redisTemplate.executePipelined(new RedisCallback<Object>() {
            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                if (!CollectionUtils.isEmpty(key1s)) {
                    key1s.forEach(k1 -> {
                        deserializeHashValue(connection.hGetAll(getKeySerializer().serialize(k1)));
                    });
                }
                return null;
            }
        });
    }

    @Override
    public List findVals(String key1) {
        return redisTemplate.opsForHash().values(key1);
    }

    @Override
    public List findVals(String key1, List<String> k2s) {
        // Values come back in the order of k2s, with null for each missing field.
        return redisTemplate.opsForHash().multiGet(key1, k2s);
    }

    @Override
    public List findKeysVals(Map<String, List<String>> keyMap) {
        // Queues one HGET per key1/key2 pair, so the flat result list follows the map's iteration
        // order and then each field list's order. Callers need an ordered map such as
        // LinkedHashMap to line results up with keys; key1s with null or empty field lists add
        // nothing.
        return redisTemplate.executePipelined(new RedisCallback<Object>() {
            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                if (keyMap == null || keyMap.isEmpty()) {
                } else {
                    keyMap.forEach((k1, k2s) -> {
                        if (k2s == null || k2s.isEmpty()) {
                        } else {
                            k2s.forEach(k2 -> {
                                deserializeHashValue(connection.hGet(getKeySerializer().serialize(k1), getKeySerializer().serialize(k2)));
                            });
                        }
                    });
                }
                return null;
            }
        });
    }

    @Override
    public List<List> findKeysValListList(Map<String, List<String>> keyMap) {
        return redisTemplate.executePipelined(new RedisCallback<Object>() {
            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                if (keyMap == null || keyMap.isEmpty()) {
                } else {
                    keyMap.forEach((k1, k2s) -> {
                        if (k2s == null || k2s.isEmpty()) {

                        } else {
                            // One HMGET per key1 returns a list aligned with that key's field
                            // list, with null where a field is missing, so the outer list has one
                            // entry per key1 that has fields.
                            byte[][] bytes = new byte[k2s.size()][];
                            for (int i = 0; i < k2s.size(); i++) {
                                bytes[i] = getKeySerializer().serialize(k2s.get(i));
                            }
                            deserializeHashValue(connection.hMGet(getKeySerializer().serialize(k1), bytes));
                        }
                    });
                }
                return null;
            }
        });
    }

    @Override
    public Map<String, List> findKeysValListMap(LinkedHashMap<String, List<String>> keyMap) {
        // Results are paired with keys by position, which relies on the LinkedHashMap order.
        // findKeysValListList queues nothing for a key1 with a null or empty field list, so only
        // the other keys take the next result; those keys, and keys past the end of the result
        // list, map to null.
        List<List> keysValListList = findKeysValListList(keyMap);
        if (!CollectionUtils.isEmpty(keyMap)) {
            List<String> key1s = new ArrayList<>(keyMap.keySet());
            // The returned map is a HashMap, so its iteration order does not follow keyMap.
            Map<String, List> listMap = new HashMap<>();
            int index = 0;
            // E.g. keyMap {a:[x], b:[], c:[y,z]} gives results [ra, rc]. The loop maps a to ra and
            // moves index from 0 to 1, maps b to null without moving index, then maps c to rc.
            for (int i = 0; i < key1s.size(); i++) {
                List list = null;
                if (!CollectionUtils.isEmpty(keyMap.get(key1s.get(i)))
                        && !CollectionUtils.isEmpty(keysValListList) && index < keysValListList.size()) {
                    list = keysValListList.get(index++);
                }
                listMap.put(key1s.get(i), list);
            }
            return listMap;
        }
        // A null or empty keyMap returns null, after findKeysValListList has already run and
        // queued nothing.
        return null;
    }

    @Override
    public List findKeysValList(Map<String, List<String>> keyMap) {
        // Each key1 queues exactly one command: HGETALL when its field list is null or empty,
        // HMGET otherwise. The result therefore holds one entry per key1 in map iteration order, a
        // Map for whole-hash reads and a List for field reads, so callers must check each entry's
        // type.
        return redisTemplate.executePipelined(new RedisCallback<Object>() {
            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                if (keyMap == null || keyMap.isEmpty()) {
                } else {
                    keyMap.forEach((k1, k2s) -> {
                        if (k2s == null || k2s.isEmpty()) {
                            deserializeHashValue(connection.hGetAll(getKeySerializer().serialize(k1)));
                        } else {
                            byte[][] bytes = new byte[k2s.size()][];
                            for (int i = 0; i < k2s.size(); i++) {
                                bytes[i] = getKeySerializer().serialize(k2s.get(i));
                            }
                            deserializeHashValue(connection.hMGet(getKeySerializer().serialize(k1), bytes));
                        }
                    });
                }
                return null;
            }
        });
    }

    @Override
    @Deprecated
    public List findKeysValListLike(Map<String, List<String>> keyMap) {
        // Runs one HSCAN per pattern, outside any pipeline. The result holds one entry per pattern
        // across all key1s in map order: a list of matching Map.Entry items, or null when nothing
        // matched. Key1s with no patterns add nothing, and a null keyMap throws
        // NullPointerException.
        List<List> result = new ArrayList<>();
        keyMap.forEach((k1, k2s) -> {
            if (k2s == null || k2s.isEmpty()) {
            } else {
                k2s.forEach(k2like -> {
                    Cursor scan = null;
                    try {
                        // Wraps k2like in * on both sides so it matches fields containing it; glob
                        // characters inside k2like keep their special meaning.
                        scan = redisTemplate.opsForHash().scan(k1, new ScanOptions.ScanOptionsBuilder().match("*" + k2like + "*").build());
                        List list = null;
                        if (scan == null || !scan.hasNext()) {
                        } else {
                            list = new ArrayList<>();
                            while (scan.hasNext()) {
                                list.add(scan.next());
                            }
                        }
                        result.add(list);
                    } finally {
                        // Closing the cursor in finally frees its resources even if iteration
                        // throws; an IOException from close is ignored.
                        if (scan != null) {
                            try {
                                scan.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                });
            }
        });
        return result;
    }

    @Override
    public List<Map> findKey1Like(String key1) {
        // KEYS with *key1* walks the whole keyspace. Replies follow the order of the ArrayList
        // built from the returned Set and hold only hash contents, not the key names.
        Set keys = redisTemplate.keys("*" + key1 + "*");
        return findKey2Vals(new ArrayList<>(keys));
    }

    @Override
    public Map findKey2Like(String key1, List<String> key2) {
        Map<String, List<String>> keyMap = new HashMap<>();
        keyMap.put(key1, key2);
        // Reuses the batch scan with a one-entry map. Returns null when no field of key1 matched
        // any pattern, or when key2 is null or empty, since the batch method then leaves its
        // result empty.
        Map<String, Map<String, Object>> keysValListLike2 = findKeysValListLike2(keyMap);
        return CollectionUtils.isEmpty(keysValListLike2) ? null : keysValListLike2.get(key1);
    }

    @Override
    public Map<String, Map<String, Object>> findKeysValListLike2(Map<String, List<String>> keyMap) {
        // Unlike findKeysValListLike, matches from every pattern for one key1 are merged into a
        // single field-to-value map, so a field matched by several patterns appears once. A key1
        // with no matches, or with a null or empty pattern list, is left out of the result rather
        // than mapped to null.
        Map<String, Map<String, Object>> result = new HashMap<>();
        keyMap.forEach((k1, k2s) -> {
            if (k2s == null || k2s.isEmpty()) {
            } else {
                Map map = new HashMap<>();
                k2s.forEach(k2like -> {
                    Cursor scan = null;
                    try {
                        scan = redisTemplate.opsForHash().scan(k1, new ScanOptions.ScanOptionsBuilder().match("*" + k2like + "*").build());
                        if (!scan.hasNext()) {
                        } else {
                            while (scan.hasNext()) {
                                Map.Entry<String, Object> next = (Map.Entry<String, Object>) scan.next();
                                // A field matched by more than one pattern is put again with the
                                // same value, so the later put changes nothing.
                                map.put(next.getKey(), next.getValue());
                            }
                        }
                    } finally {
                        if (scan != null) {
                            try {
                                scan.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                });
                if (!CollectionUtils.isEmpty(map)) {
                    result.put(k1, map);
                }
            }
        });
        return result;
    }

    @Override
    public Map findKey2LikePrefix(String key1, List<String> key2) {
        Map<String, List<String>> keyMap = new HashMap<>();
        keyMap.put(key1, key2);
        Map<String, Map<String, Object>> keysValListLikePrefix = findKeysValListLikePrefix(keyMap);
        // Returns null when nothing matched; otherwise returns the map of matching fields for
        // key1.
        return CollectionUtils.isEmpty(keysValListLikePrefix) ? null : keysValListLikePrefix.get(key1);
    }

    @Override
    public Map<String, Map<String, Object>> findKeysValListLikePrefix(Map<String, List<String>> keyMap) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        keyMap.forEach((k1, k2s) -> {
            if (k2s == null || k2s.isEmpty()) {
            } else {
                Map map = new HashMap<>();
                k2s.forEach(k2like -> {
                    Cursor scan = null;
                    try {
                        // Prefix match: the pattern is k2like followed by *, so "ord" becomes ord*
                        // and matches order_1 but not sub_order.
                        scan = redisTemplate.opsForHash().scan(k1, new ScanOptions.ScanOptionsBuilder().match(k2like + "*").build());
                        if (!scan.hasNext()) {
                        } else {
                            while (scan.hasNext()) {
                                Map.Entry<String, Object> next = (Map.Entry<String, Object>) scan.next();
                                map.put(next.getKey(), next.getValue());
                            }
                        }
                    } finally {
                        if (scan != null) {
                            try {
                                scan.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                });
                if (!CollectionUtils.isEmpty(map)) {
                    result.put(k1, map);
                }
            }
        });
        return result;
    }

    @Override
    public Map findKey2LikeSuffix(String key1, List<String> key2) {
        Map<String, List<String>> keyMap = new HashMap<>();
        keyMap.put(key1, key2);
        Map<String, Map<String, Object>> keysValListLikeSuffix = findKeysValListLikeSuffix(keyMap);
        return CollectionUtils.isEmpty(keysValListLikeSuffix) ? null : keysValListLikeSuffix.get(key1);
    }

    @Override
    public Map<String, Map<String, Object>> findKeysValListLikeSuffix(Map<String, List<String>> keyMap) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        // Follows the same flow as the prefix and contains variants; only the glob pattern
        // differs.
        keyMap.forEach((k1, k2s) -> {
            if (k2s == null || k2s.isEmpty()) {
            } else {
                Map map = new HashMap<>();
                k2s.forEach(k2like -> {
                    Cursor scan = null;
                    try {
                        // Suffix match: the pattern is * followed by k2like, so "_id" becomes *_id
                        // and matches user_id but not id_user.
                        scan = redisTemplate.opsForHash().scan(k1, new ScanOptions.ScanOptionsBuilder().match("*" + k2like).build());
                        if (!scan.hasNext()) {
                        } else {
                            while (scan.hasNext()) {
                                Map.Entry<String, Object> next = (Map.Entry<String, Object>) scan.next();
                                map.put(next.getKey(), next.getValue());
                            }
                        }
                    } finally {
                        if (scan != null) {
                            try {
                                scan.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                });
                if (!CollectionUtils.isEmpty(map)) {
                    result.put(k1, map);
                }
            }
        });
        return result;
    }

    @Override
    public boolean hasKey(String key1) {
        // Existence comes from HGETALL, which loads every field of the hash; a missing key comes
        // back as an empty map, so the result is false.
        Map map = findKey2Val(key1);
        return !Objects.isNull(map) && !map.isEmpty();
    }

    @Override
    public long keySize(String key1) {
        // HLEN; a missing key counts as 0.
        return redisTemplate.opsForHash().size(key1);
    }

    @Override
    public boolean hasKey(String key1, String key2) {
        return redisTemplate.opsForHash().hasKey(key1, key2);
    }

    @Override
    public boolean selfAbsent(String key1, String key2, Object val) {
        // HSETNX: true only when key2 was absent and val was written; an existing field is left
        // unchanged.
        return redisTemplate.opsForHash().putIfAbsent(key1, key2, val);
    }

    @Override
    public boolean selfAbsent(String key1, String key2, Object val, long timeOut) {
        // The timeout is in seconds.
        return selfAbsent(key1, key2, val, timeOut, TimeUnit.SECONDS);
    }

    @Override
    public boolean selfAbsent(String key1, String key2, Object val, long timeOut, TimeUnit timeUnit) {
        // The expiry is set only when the field was newly written, so a refused put never sets or
        // refreshes key1's TTL. The write and the expire are separate commands.
        boolean result = selfAbsent(key1, key2, val);
        if (result) {
            redisTemplate.expire(key1, timeOut, timeUnit);
        }
        return result;
    }

    @Override
    public double increment(String key1, String key2, double val) {
        // HINCRBYFLOAT returns the field's value after the increment, and an absent field starts
        // from 0.
        return redisTemplate.opsForHash().increment(key1, key2, val);
    }

    @Override
    public long increment(String key1, String key2, long val) {
        // HINCRBY fails on the server if the stored value is not an integer.
        return redisTemplate.opsForHash().increment(key1, key2, val);
    }

    @Override
    public List incrementEnitiy(Map<String, HIncrementEntity> hIncrementEntityMap) {
        // Returns one reply per queued command, in order: each increment's new value, then the
        // pExpire reply when a timeout is set. E.g. a key1 with fields a and b and timeout 5
        // yields [newA, newB, expireReply]; null values add no entry.
        return redisTemplate.executePipelined(new RedisCallback<Object>() {
            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                if (hIncrementEntityMap == null || hIncrementEntityMap.isEmpty()) {
                } else {
                    hIncrementEntityMap.forEach((k1, hIncrementEntity) -> {
                        if (!CollectionUtils.isEmpty(hIncrementEntity.getKv())) {
                            byte[] k1serialize = getKeySerializer().serialize(k1);
                            hIncrementEntity.getKv().forEach((k2, val) -> {
                                if (Objects.nonNull(val)) {
                                    // Chooses HINCRBY when the BigDecimal is a whole number within
                                    // long range. 3.00 gives longValue 3, and compareTo ignores
                                    // scale, so it matches. 2.5 gives 2, which differs, so
                                    // HINCRBYFLOAT is used. A value beyond long range also fails
                                    // the check and takes the float path.
                                    if (new BigDecimal(val.longValue()).compareTo(val) == 0) {
                                        connection.hIncrBy(k1serialize, getKeySerializer().serialize(k2), val.longValue());
                                    } else {
                                        connection.hIncrBy(k1serialize, getKeySerializer().serialize(k2), val.doubleValue());
                                    }
                                }
                            });
                            // Uses the same timeout rule as the entity insert: a non-positive
                            // value sets nothing, and a null TimeUnit means milliseconds. The
                            // timeout is never reached when the entity's kv map is empty.
                            if (hIncrementEntity.getTimeOut() > 0) {
                                if (Objects.isNull(hIncrementEntity.getTimeUnit())) {
                                    connection.pExpire(k1serialize, hIncrementEntity.getTimeOut());
                                } else {
                                    connection.pExpire(k1serialize, hIncrementEntity.getTimeUnit().toMillis(hIncrementEntity.getTimeOut()));
                                }
                            }
                        }
                    });
                }
                return null;
            }
        });
    }

    @Override
    public List incrementDoubleEnitiy(Map<String, HIncrementEntity> hIncrementEntityMap) {
        return redisTemplate.executePipelined(new RedisCallback<Object>() {
            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                if (hIncrementEntityMap == null || hIncrementEntityMap.isEmpty()) {
                } else {
                    hIncrementEntityMap.forEach((k1, hIncrementEntity) -> {
                        if (!CollectionUtils.isEmpty(hIncrementEntity.getKv())) {
                            byte[] k1serialize = getKeySerializer().serialize(k1);
                            hIncrementEntity.getKv().forEach((k2, val) -> {
                                if (Objects.nonNull(val)) {
                                    // Every value goes through HINCRBYFLOAT via doubleValue, so
                                    // digits beyond a double's precision are lost, e.g. a
                                    // BigDecimal with 20 significant digits.
                                    connection.hIncrBy(k1serialize, getKeySerializer().serialize(k2), val.doubleValue());
                                }
                            });
                            if (hIncrementEntity.getTimeOut() > 0) {
                                if (Objects.isNull(hIncrementEntity.getTimeUnit())) {
                                    connection.pExpire(k1serialize, hIncrementEntity.getTimeOut());
                                } else {
                                    connection.pExpire(k1serialize, hIncrementEntity.getTimeUnit().toMillis(hIncrementEntity.getTimeOut()));
                                }
                            }
                        }
                    });
                }
                return null;
            }
        });
    }

    @Override
    public List incrementDoubleModel(Map<String, DoubleHIncrementEntity> doubleHIncrementEntityMap) {
        if (!CollectionUtils.isEmpty(doubleHIncrementEntityMap)) {
            // Copies entries into a map typed by the base HIncrementEntity so
            // incrementDoubleEnitiy accepts them; a null or empty map returns null without
            // contacting Redis.
            Map<String, HIncrementEntity> hIncrementEntityMap = new HashMap<>();
            doubleHIncrementEntityMap.forEach((k, v) -> {
                hIncrementEntityMap.put(k, v);
            });
            return incrementDoubleEnitiy(hIncrementEntityMap);
        }
        return null;
    }

    @Override
    public List incrementLongEnitiy(Map<String, HIncrementEntity> hIncrementEntityMap) {
        return redisTemplate.executePipelined(new RedisCallback<Object>() {
            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                if (hIncrementEntityMap == null || hIncrementEntityMap.isEmpty()) {
                } else {
                    hIncrementEntityMap.forEach((k1, hIncrementEntity) -> {
                        if (!CollectionUtils.isEmpty(hIncrementEntity.getKv())) {
                            byte[] k1serialize = getKeySerializer().serialize(k1);
                            hIncrementEntity.getKv().forEach((k2, val) -> {
                                if (Objects.nonNull(val)) {
                                    // longValue drops any fraction toward zero, so 2.7 increments
                                    // by 2 and -1.5 by -1.
                                    connection.hIncrBy(k1serialize, getKeySerializer().serialize(k2), val.longValue());
                                }
                            });
                            if (hIncrementEntity.getTimeOut() > 0) {
                                if (Objects.isNull(hIncrementEntity.getTimeUnit())) {
                                    connection.pExpire(k1serialize, hIncrementEntity.getTimeOut());
                                } else {
                                    connection.pExpire(k1serialize, hIncrementEntity.getTimeUnit().toMillis(hIncrementEntity.getTimeOut()));
                                }
                            }
                        }
                    });
                }
                return null;
            }
        });
    }

    @Override
    public List incrementLongModel(Map<String, LongHIncrementEntity> longHIncrementEntityMap) {
        if (!CollectionUtils.isEmpty(longHIncrementEntityMap)) {
            // Does the same copy as incrementDoubleModel; null or empty input returns null rather
            // than an empty list.
            Map<String, HIncrementEntity> hIncrementEntityMap = new HashMap<>();
            longHIncrementEntityMap.forEach((k, v) -> {
                hIncrementEntityMap.put(k, v);
            });
            return incrementLongEnitiy(hIncrementEntityMap);
        }
        return null;
    }

    @Override
    public List increment(Map<String, Map<String, BigDecimal>> keysValMap) {
        // Timeout 0 means no expiry, because the timed overload queues pExpire only for positive
        // values.
        return increment(keysValMap, 0);
    }

    @Override
    public List incrementDouble(Map<String, Map<String, Double>> keysValMap) {
        return incrementDouble(keysValMap, 0);
    }

    @Override
    public List incrementLong(Map<String, Map<String, Long>> keysValMap) {
        return incrementLong(keysValMap, 0);
    }

    @Override
    public List increment(Map<String, Map<String, BigDecimal>> keysValMap, long timeOut) {
        // Makes the same per-field long-or-float choice as incrementEnitiy, but with one shared
        // timeout in milliseconds for every key1 that has fields.
        return redisTemplate.executePipelined(new RedisCallback<Object>() {
            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                if (keysValMap == null || keysValMap.isEmpty()) {
                } else {
                    keysValMap.forEach((k1, k2sVal) -> {
                        if (k2sVal == null || k2sVal.isEmpty()) {
                        } else {
                            byte[] k1serialize = getKeySerializer().serialize(k1);
                            k2sVal.forEach((k2, val) -> {
                                if (Objects.nonNull(val)) {
                                    if (new BigDecimal(val.longValue()).compareTo(val) == 0) {
                                        connection.hIncrBy(k1serialize, getKeySerializer().serialize(k2), val.longValue());
                                    } else {
                                        connection.hIncrBy(k1serialize, getKeySerializer().serialize(k2), val.doubleValue());
                                    }
                                }
                            });
                            if (timeOut > 0) {
                                connection.pExpire(k1serialize, timeOut);
                            }
                        }
                    });
                }
                return null;
            }
        });
    }

    @Override
    public List incrementDouble(Map<String, Map<String, Double>> keysValMap, long timeOut) {
        // Every Double goes through HINCRBYFLOAT; the replies list each new value and, when
        // timeOut is positive, one pExpire reply after each key1's fields.
        return redisTemplate.executePipelined(new RedisCallback<Object>() {
            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                if (keysValMap == null || keysValMap.isEmpty()) {
                } else {
                    keysValMap.forEach((k1, k2sVal) -> {
                        if (k2sVal == null || k2sVal.isEmpty()) {
                        } else {
                            byte[] k1serialize = getKeySerializer().serialize(k1);
                            k2sVal.forEach((k2, val) -> {
                                if (Objects.nonNull(val)) {
                                    connection.hIncrBy(k1serialize, getKeySerializer().serialize(k2), val.doubleValue());
                                }
                            });
                            if (timeOut > 0) {
                                connection.pExpire(k1serialize, timeOut);
                            }
                        }
                    });
                }
                return null;
            }
        });
    }

    @Override
    public List incrementLong(Map<String, Map<String, Long>> keysValMap, long timeOut) {
        // Long values go through HINCRBY unchanged; the reply layout matches incrementDouble.
        return redisTemplate.executePipelined(new RedisCallback<Object>() {
            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                if (keysValMap == null || keysValMap.isEmpty()) {
                } else {
                    keysValMap.forEach((k1, k2sVal) -> {
                        if (k2sVal == null || k2sVal.isEmpty()) {
                        } else {
                            byte[] k1serialize = getKeySerializer().serialize(k1);
                            k2sVal.forEach((k2, val) -> {
                                if (Objects.nonNull(val)) {
                                    connection.hIncrBy(k1serialize, getKeySerializer().serialize(k2), val.longValue());
                                }
                            });
                            if (timeOut > 0) {
                                connection.pExpire(k1serialize, timeOut);
                            }
                        }
                    });
                }
                return null;
            }
        });
    }

    @Override
    public List increment(Map<String, Map<String, BigDecimal>> keysValMap, long timeOut, TimeUnit timeUnit) {
        // Converts to milliseconds, e.g. 1 HOURS becomes 3600000; a null timeUnit throws
        // NullPointerException.
        return increment(keysValMap, timeUnit.toMillis(timeOut));
    }

    @Override
    public List incrementDouble(Map<String, Map<String, Double>> keysValMap, long timeOut, TimeUnit timeUnit) {
        return incrementDouble(keysValMap, timeUnit.toMillis(timeOut));
    }

    @Override
    public List incrementLong(Map<String, Map<String, Long>> keysValMap, long timeOut, TimeUnit timeUnit) {
        return incrementLong(keysValMap, timeUnit.toMillis(timeOut));
    }

    @Override
    public List increment(List<String> keysValList) {
        // Sets no expiry; the timed overload describes the entry format.
        return increment(keysValList, 0);
    }

    @Override
    public List increment(List<String> keysValList, long timeOut) {
        // Null or empty input returns null without running a pipeline.
        if (Objects.isNull(keysValList) || keysValList.isEmpty()) {
        } else {
            Map<String, Map<String, BigDecimal>> keysValMap = new HashMap<>();
            // each entry is "key1&key2&value"; values for the same key1/key2 are summed
            keysValList.forEach(keysVal -> {
                try {
                    // Entries that don't split into exactly three parts are skipped. A key or
                    // field containing & yields more parts, and a trailing empty value such as
                    // a&x& yields two, because split drops trailing empty strings.
                    String[] keyValArr = keysVal.split("&");
                    if (Objects.isNull(keyValArr) || keyValArr.length != 3) {
                    } else {
                        String key1 = keyValArr[0];
                        String key2 = keyValArr[1];
                        // A non-numeric value throws NumberFormatException, which the catch below
                        // swallows, so that entry is dropped silently.
                        BigDecimal val = new BigDecimal(keyValArr[2]);
                        Map<String, BigDecimal> innerMap = keysValMap.get(key1);
                        if (innerMap == null) {
                            innerMap = new HashMap<>();
                            keysValMap.put(key1, innerMap);
                        }
                        BigDecimal sum = innerMap.get(key2);
                        if (sum == null) {
                            sum = val;
                        } else {
                            sum = sum.add(val);
                        }
                        innerMap.put(key2, sum);
                    }
                } catch (Exception e) {

                }
            });
            // E.g. ["a&x&1", "a&x&2.5", "b&y&3"] becomes {a:{x:3.5}, b:{y:3}}. 3.5 is not whole,
            // so a/x uses HINCRBYFLOAT, while b/y uses HINCRBY. Key order in the pipeline follows
            // the HashMap, not the input list.
            return increment(keysValMap, timeOut);
        }
        return null;
    }

    @Override
    public List increment(List<String> keysValList, long timeOut, TimeUnit timeUnit) {
        // Converts to milliseconds before parsing; a null timeUnit throws NullPointerException.
        return increment(keysValList, timeUnit.toMillis(timeOut));
    }
}
