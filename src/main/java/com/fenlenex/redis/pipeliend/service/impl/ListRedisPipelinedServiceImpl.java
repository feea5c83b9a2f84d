/*
 * Wraps Spring Data Redis list commands behind a service. Single-key calls go straight through the
 * template's list operations. The Map- and List-taking batch variants open one pipeline and queue
 * one command per key, plus a PEXPIRE when a timeout is given, so the whole batch shares a single
 * round trip. In the pipelined paths, keys and values are turned into bytes with the template's
 * own serializers, so they match what the non-pipelined template calls write. Timeouts given
 * without a unit are read as milliseconds throughout.
 */
package com.fenlenex.redis.pipeliend.service.impl;

import com.fenlenex.redis.pipeliend.service.ListRedisPipelinedService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

public class ListRedisPipelinedServiceImpl extends RedisPipelinedServiceImpl implements ListRedisPipelinedService {
    private static final Logger log = LoggerFactory.getLogger(ListRedisPipelinedServiceImpl.class);

    /**
     * The template is stored by the base class in a protected field and shared by every method
     * here; its serializers decide how keys and values are encoded.
     */
    public ListRedisPipelinedServiceImpl(RedisTemplate redisTemplate) {
        super(redisTemplate);
    }


    /**
     * Used inside pipeline callbacks, where the raw connection only takes byte arrays, so keys are
     * encoded exactly as the template encodes them elsewhere.
     */
    @Override
    public RedisSerializer getKeySerializer() {
        return redisTemplate.getKeySerializer();
    }

    /**
     * Used both when pipelined values are encoded and when the base class decodes raw values back
     * into objects.
     */
    @Override
    public RedisSerializer getValueSerializer() {
        return redisTemplate.getValueSerializer();
    }

    /**************************************
     * 向左边添加
     *************************************/
    /**
     * 向左边添加
     *
     * @param key
     * @param val
     */
    @Override
    public void leftPush(String key, Object val) {
        // LPUSH inserts at the head, so later pushes come out first from leftPop.
        redisTemplate.opsForList().leftPush(key, val);
    }

    @Override
    public void leftPush(String key, Object val, long timeOut) {
        leftPush(key, val);
        // The TTL is set by a second command after the push; EXPIRE replaces any TTL the key
        // already had, so each call restarts the countdown, e.g. timeOut 30000 keeps the list for
        // 30 s after the latest push.
        redisTemplate.expire(key, timeOut, TimeUnit.MILLISECONDS);
    }

    @Override
    public void leftPush(String key, Object val, long timeOut, TimeUnit timeUnit) {
        leftPush(key, val);
        // Same as above, but the caller picks the unit, e.g. (10, TimeUnit.SECONDS).
        redisTemplate.expire(key, timeOut, timeUnit);
    }

    /**************************************
     * 向右边添加
     *************************************/

    /**
     * 向右边添加
     *
     * @param key
     * @param val
     */
    @Override
    public void rightPush(String key, Object val) {
        redisTemplate.opsForList().rightPush(key, val);
    }

    @Override
    public void rightPush(String key, Object val, long timeOut) {
        rightPush(key, val);
        redisTemplate.expire(key, timeOut, TimeUnit.MILLISECONDS);
    }

    @Override
    public void rightPush(String key, Object val, long timeOut, TimeUnit timeUnit) {
        rightPush(key, val);
        redisTemplate.expire(key, timeOut, timeUnit);
    }

    /**************************************
     * 列表左边添加
     *************************************/
    /**
     * 列表左边添加
     *
     * @param key
     * @param values
     */
    @Override
    public void leftPushs(String key, List values) {
        // LPUSH inserts the elements one after another at the head, so values [a, b, c] end up as
        // c, b, a at the front of the list.
        redisTemplate.opsForList().leftPushAll(key, values);
    }

    @Override
    public void leftPushs(String key, List values, long timeOut) {
        leftPushs(key, values);
        redisTemplate.expire(key, timeOut, TimeUnit.MILLISECONDS);
    }

    @Override
    public void leftPushs(String key, List values, long timeOut, TimeUnit timeUnit) {
        leftPushs(key, values);
        redisTemplate.expire(key, timeOut, timeUnit);
    }

    /**************************************
     * 列表右边添加
     *************************************/
    /**
     * 列表右边添加
     *
     * @param key
     * @param values
     */
    @Override
    public void rightPushs(String key, List values) {
        // RPUSH appends in order, so [a, b, c] keeps its order at the tail.
        redisTemplate.opsForList().rightPushAll(key, values);
    }

    @Override
    public void rightPushs(String key, List values, long timeOut) {
        rightPushs(key, values);
        redisTemplate.expire(key, timeOut, TimeUnit.MILLISECONDS);
    }

    @Override
    public void rightPushs(String key, List values, long timeOut, TimeUnit timeUnit) {
        rightPushs(key, values);
        redisTemplate.expire(key, timeOut, timeUnit);
    }

    /**************************************
     * 批量列表左边添加
     *************************************/
    /**
     * 批量列表左边添加
     *
     * @param values
     */
    @Override
    public void leftPushs(final Map<String, List> values) {
        // Every command queued in the callback travels in one pipeline; executePipelined collects
        // the replies and this method discards them.
        redisTemplate.executePipelined(new RedisCallback<Object>() {
            @Override
            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                // A null or empty map sends nothing to Redis.
                if (values != null && !values.isEmpty()) {
                    values.forEach((k, vs) -> {
                        // Each list becomes one variadic LPUSH, so there is one command per key
                        // rather than one per element.
                        byte[][] bytes = new byte[vs.size()][];
                        for (int i = 0; i < vs.size(); i++) {
                            bytes[i] = getValueSerializer().serialize(vs.get(i));
                        }
                        connection.lPush(getKeySerializer().serialize(k), bytes);
                    });
                }
                // executePipelined requires the callback to return null, because command results
                // come back through the pipeline instead.
                return null;
            }
        });
    }

    @Override
    public void leftPushs(final Map<String, List> values, long timeOut) {
        redisTemplate.executePipelined(new RedisCallback<Object>() {
            @Override
            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                if (values != null && !values.isEmpty()) {
                    values.forEach((k, vs) -> {
                        byte[] key = getKeySerializer().serialize(k);
                        byte[][] bytes = new byte[vs.size()][];
                        for (int i = 0; i < vs.size(); i++) {
                            bytes[i] = getValueSerializer().serialize(vs.get(i));
                        }
                        connection.lPush(key, bytes);
                        // timeOut is passed straight to PEXPIRE, so it is in milliseconds; it is
                        // queued right after the push for the same key, so it applies to the list
                        // just written.
                        connection.pExpire(key, timeOut);
                    });
                }
                return null;
            }
        });
    }

    @Override
    public void leftPushs(final Map<String, List> values, long timeOut, TimeUnit timeUnit) {
        redisTemplate.executePipelined(new RedisCallback<Object>() {
            @Override
            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                if (values != null && !values.isEmpty()) {
                    values.forEach((k, vs) -> {
                        byte[] key = getKeySerializer().serialize(k);
                        byte[][] bytes = new byte[vs.size()][];
                        for (int i = 0; i < vs.size(); i++) {
                            bytes[i] = getValueSerializer().serialize(vs.get(i));
                        }
                        connection.lPush(key, bytes);
                        // The timeout is converted to milliseconds first, e.g. 2 with
                        // TimeUnit.MINUTES becomes 120000 for PEXPIRE.
                        connection.pExpire(key, timeUnit.toMillis(timeOut));
                    });
                }
                return null;
            }
        });
    }


    /**************************************
     * 批量列表右边添加
     *************************************/
    /**
     * 批量列表右边添加
     *
     * @param values
     */
    @Override
    public void rightPushs(final Map<String, List> values) {
        redisTemplate.executePipelined(new RedisCallback<Object>() {
            @Override
            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                if (values != null && !values.isEmpty()) {
                    values.forEach((k, vs) -> {
                        byte[][] bytes = new byte[vs.size()][];
                        for (int i = 0; i < vs.size(); i++) {
                            bytes[i] = getValueSerializer().serialize(vs.get(i));
                        }
                        // Same batch shape as leftPushs(Map), but RPUSH keeps each list's order at
                        // the tail.
                        connection.rPush(getKeySerializer().serialize(k), bytes);
                    });
                }
                return null;
            }
        });
    }

    @Override
    public void rightPushs(final Map<String, List> values, long timeOut) {
        redisTemplate.executePipelined(new RedisCallback<Object>() {
            @Override
            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                if (values != null && !values.isEmpty()) {
                    values.forEach((k, vs) -> {
                        byte[] key = getKeySerializer().serialize(k);
                        byte[][] bytes = new byte[vs.size()][];
                        for (int i = 0; i < vs.size(); i++) {
                            bytes[i] = getValueSerializer().serialize(vs.get(i));
                        }
                        connection.rPush(key, bytes);
                        // As in the left-side variant, timeOut goes to PEXPIRE unconverted and so
                        // counts in milliseconds.
                        connection.pExpire(key, timeOut);
                    });
                }
                return null;
            }
        });
    }

    @Override
    public void rightPushs(final Map<String, List> values, long timeOut, TimeUnit timeUnit) {
        redisTemplate.executePipelined(new RedisCallback<Object>() {
            @Override
            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                if (values != null && !values.isEmpty()) {
                    values.forEach((k, vs) -> {
                        byte[] key = getKeySerializer().serialize(k);
                        byte[][] bytes = new byte[vs.size()][];
                        for (int i = 0; i < vs.size(); i++) {
                            bytes[i] = getValueSerializer().serialize(vs.get(i));
                        }
                        connection.rPush(key, bytes);
                        // The unit is converted to milliseconds before PEXPIRE, e.g. 3 HOURS
                        // becomes 10800000.
                        connection.pExpire(key, timeUnit.toMillis(timeOut));
                    });
                }
                return null;
            }
        });
    }

    /**************************************
     * 列表取值
     *************************************/
    /**
     * 根据开始结束序号取值
     * redis最后一个元素从-1算下来
     *
     * @param key
     * @param start 开始数据
     * @param end   结束数据 (包括end)
     * @return
     */
    @Override
    public List range(final String key, final int start, final int end) {
        // Both ends are inclusive and negative indexes count back from the tail, so (0, 2) returns
        // up to three elements and (-2, -1) the last two.
        return redisTemplate.opsForList().range(key, start, end);
    }

    /**
     * 获取某个key的所有数据
     *
     * @param key
     * @return
     */
    @Override
    public List range(final String key) {
        // The range 0 to -1 spans the whole list; a missing key gives an empty list.
        return redisTemplate.opsForList().range(key, 0, -1);
    }

    @Override
    public Map<String, List> range(final List<String> keys) {
        // Issues one LRANGE per key, outside any pipeline; a key listed twice keeps a single entry
        // in the map, and a missing key maps to an empty list.
        Map<String, List> result = new HashMap<>();
        for (String key : keys) {
            result.put(key, range(key));
        }
        return result;
    }

    /**
     * 取某个序号的值
     *
     * @param key
     * @param index
     * @return
     */
    @Override
    public Object range(final String key, final int index) {
        // Returns the element itself (LINDEX); an out-of-range index yields null.
        return redisTemplate.opsForList().index(key, index);
    }

    /**************************************
     * size
     *************************************/

    /**
     * 获取key长度
     *
     * @param key
     * @return
     */
    @Override
    public long size(final String key) {
        // LLEN counts a missing key as length 0.
        return redisTemplate.opsForList().size(key);
    }


    /**************************************
     * 弹取值
     *************************************/
    /**
     * 从右侧开始弹取值
     *
     * @param key
     * @return
     */
    @Override
    public Object rightPop(final String key) {
        // Removes and returns the tail element; the result is null when the list is empty or
        // missing.
        return redisTemplate.opsForList().rightPop(key);
    }

    /**
     * 从左侧开始弹取值
     *
     * @param key
     * @return
     */
    @Override
    public Object leftPop(final String key) {
        // Removes and returns the head element, so it pairs with rightPush for first-in-first-out
        // use and with leftPush for last-in-first-out use.
        return redisTemplate.opsForList().leftPop(key);
    }

    /**************************************
     * 剪切值
     *************************************/
    /**
     * 只保留key中index到end之间的数据，其余删除
     *
     * @param key
     * @param index 从多少位开始保留
     * @param end   保留到哪一位
     */
    @Override
    public void trim(final String key, final int index, final int end) {
        // LTRIM keeps the inclusive range index..end, with negatives counted from the tail; e.g.
        // (0, 99) caps a list at its first 100 elements, and a start beyond the end leaves an
        // empty list, which removes the key.
        redisTemplate.opsForList().trim(key, index, end);
    }

    /**************************************
     * 删除key
     *************************************/
    @Override
    public void delete(final String key) {
        redisTemplate.delete(key);
    }

    /**
     * 删除以key为前缀的所有key
     */
    @Override
    public Long likeDelete(final String key) {
        // The argument is used as a KEYS glob prefix, so characters such as *, ? or [ inside it
        // act as wildcards; e.g. "user:" matches user:1 and user:abc.
        Set<String> keys = redisTemplate.keys(key + "*");
        // Returns how many of the matched keys were actually deleted.
        return redisTemplate.delete(keys);
    }

    /**************************************
     * 批量删除key
     *************************************/
    @Override
    public void delete(final List<String> keys) {
        // All keys go out in a single DEL inside the pipeline; a null or empty list sends nothing.
        redisTemplate.executePipelined(new RedisCallback<Object>() {
            @Override
            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                if (keys != null && !keys.isEmpty()) {
                    byte[][] keyBytes = new byte[keys.size()][];
                    for (int i = 0; i < keys.size(); i++) {
                        keyBytes[i] = getKeySerializer().serialize(keys.get(i));
                    }
                    connection.del(keyBytes);
                }
                return null;
            }
        });
    }

    @Override
    public void delete(String... keys) {
        // Wraps the varargs array as a list view for the pipelined delete above.
        delete(Arrays.asList(keys));
    }
}
