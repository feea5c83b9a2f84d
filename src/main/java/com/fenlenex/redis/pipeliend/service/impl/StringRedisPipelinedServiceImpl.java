/*
 * Implements Redis string-value operations on top of the inherited RedisTemplate. Single-key calls
 * go straight through opsForValue or the template, while the bulk overloads queue raw commands on
 * a pipelined connection. In the pipelines, keys and values are turned into bytes with the
 * template's own serializers, and callers get executePipelined's reply list. Timed overloads
 * either call expire after the write or queue a PEXPIRE in milliseconds after each command. The
 * timed getAndSet and selfAbsent overloads default to seconds, while insert, append and increment
 * default to milliseconds.
 */
package com.fenlenex.redis.pipeliend.service.impl;

import com.fenlenex.redis.entity.DoubleSIncrementEntity;
import com.fenlenex.redis.entity.LongSIncrementEntity;
import com.fenlenex.redis.entity.SIncrementEntity;
import com.fenlenex.redis.entity.SInsertEntity;
import com.fenlenex.redis.pipeliend.service.StringRedisPipelinedService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.util.CollectionUtils;

/**
 * 字符串实现类
 */
@Slf4j
public class StringRedisPipelinedServiceImpl extends RedisPipelinedServiceImpl implements StringRedisPipelinedService {

    /**
     * The template goes to the superclass; every method here works through its redisTemplate
     * field, so it must not be null.
     */
    public StringRedisPipelinedServiceImpl(RedisTemplate redisTemplate) {
        super(redisTemplate);
    }

    @Override
    public RedisSerializer getKeySerializer() {
        return redisTemplate.getKeySerializer();
    }

    @Override
    public RedisSerializer getValueSerializer() {
        return redisTemplate.getValueSerializer();
    }

    @Override
    public void insert(String key, Object val) {
        redisTemplate.opsForValue().set(key, val);
    }

    @Override
    public void insert(String key, Object val, long timeOut) {
        // The bare long is read as milliseconds; 1500 keeps the key for one and a half seconds.
        redisTemplate.opsForValue().set(key, val, timeOut, TimeUnit.MILLISECONDS);
    }

    @Override
    public void insert(String key, Object val, long timeOut, TimeUnit timeUnit) {
        redisTemplate.opsForValue().set(key, val, timeOut, timeUnit);
    }

    @Override
    public void append(String key, String val) {
        redisTemplate.opsForValue().append(key, val);
    }

    @Override
    public void append(String key, String val, long timeOut) {
        // Defaults to milliseconds, like the timed insert overloads.
        this.append(key, val, timeOut, TimeUnit.MILLISECONDS);
    }

    @Override
    public void append(String key, String val, long timeOut, TimeUnit timeUnit) {
        // The append and the expire are two separate template calls, so every call with a timeout
        // restarts the key's time to live.
        redisTemplate.opsForValue().append(key, val);
        redisTemplate.expire(key, timeOut, timeUnit);
    }


    @Override
    public void insert(Map valMap) {
        redisTemplate.executePipelined(
                new RedisCallback<Object>() {
                    @Override
                    public Object doInRedis(RedisConnection connection) throws DataAccessException {
                        // With nothing to write, no command is queued; the callback must return
                        // null in every branch, because executePipelined rejects a non-null result
                        // from the callback.
                        if (valMap == null || valMap.isEmpty())
                            return null;
                        valMap.forEach((k, v) -> {
                            // Each entry becomes one queued SET of serialized key and value bytes;
                            // a plain SET also drops any earlier time to live on that key.
                            connection.set(getKeySerializer().serialize(k), getValueSerializer().serialize(v));
                        });
                        return null;
                    }
                });
    }

    @Override
    public void insert(List<SInsertEntity> insertEntities) {
        redisTemplate.executePipelined(
                new RedisCallback<Object>() {
                    @Override
                    public Object doInRedis(RedisConnection connection) throws DataAccessException {

                        // A null or empty list queues nothing and the method does nothing.
                        if (!CollectionUtils.isEmpty(insertEntities)) {
                            insertEntities.forEach((insertEntity) -> {
                                byte[] key = getKeySerializer().serialize(insertEntity.getKey());
                                connection.set(key, getValueSerializer().serialize(insertEntity.getVal()));
                                // A timeOut of zero or less leaves the key without expiry.
                                if (insertEntity.getTimeOut() > 0) {
                                    // With no unit, timeOut is taken as milliseconds.
                                    if (Objects.isNull(insertEntity.getTimeUnit())) {
                                        connection.pExpire(key, insertEntity.getTimeOut());
                                    } else {
                                        // The unit is converted to milliseconds; a timeOut of 3
                                        // with SECONDS queues PEXPIRE with 3000.
                                        connection.pExpire(key, insertEntity.getTimeUnit().toMillis(insertEntity.getTimeOut()));
                                    }
                                }
                            });
                        }
                        return null;
                    }
                });
    }


    @Override
    public void insert(Map valMap, long timeOut) {
        redisTemplate.executePipelined(
                new RedisCallback<Object>() {
                    @Override
                    public Object doInRedis(RedisConnection connection) throws DataAccessException {
                        if (valMap == null || valMap.isEmpty())
                            return null;
                        valMap.forEach((k, v) -> {
                            byte[] key = getKeySerializer().serialize(k);
                            connection.set(key, getValueSerializer().serialize(v));
                            // As in the entity overload, PEXPIRE is sent only for a positive
                            // timeOut, read as milliseconds.
                            if (timeOut > 0)
                                connection.pExpire(key, timeOut);
                        });
                        return null;
                    }
                });

    }

    @Override
    public void insert(Map valMap, long timeOut, TimeUnit timeUnit) {
        // Converts to milliseconds before delegating, so 2 MINUTES becomes 120000; timeUnit must
        // not be null.
        this.insert(valMap, timeUnit.toMillis(timeOut));
    }

    @Override
    public void delete(List<String> keys) {
        redisTemplate.executePipelined(
                new RedisCallback<Object>() {
                    @Override
                    public Object doInRedis(RedisConnection connection) throws DataAccessException {
                        if (keys == null || keys.isEmpty())
                            return null;
                        // Serializes every key into one array so that all of them go out in a
                        // single DEL rather than one command per key.
                        byte[][] keyBytes = new byte[keys.size()][];
                        for (int i = 0; i < keys.size(); i++) {
                            keyBytes[i] = getKeySerializer().serialize(keys.get(i));
                        }
                        connection.del(keyBytes);
                        return null;
                    }
                });
    }

    @Override
    public void delete(String... keys) {
        // Varargs are wrapped as a list and handled by the pipelined list overload.
        this.delete(Arrays.asList(keys));
    }

    @Override
    public Long likeDelete(String key) {
        // The argument is a prefix: a star is appended, so "user:" matches every key starting with
        // "user:". The return is the count the template's delete reports.
        Set<String> keys = redisTemplate.keys(key + "*");
        return redisTemplate.delete(keys);
    }

    @Override
    public Object findOne(String key) {
        // A single key goes through the pipelined varargs find, so the list has at most one reply
        // and element zero is that key's value.
        List list = this.find(key);
        if (list == null || list.isEmpty())
            return null;
        return list.get(0);
    }

    @Override
    public List find(String... keys) {
        return this.find(Arrays.asList(keys));
    }

    @Override
    public List find(List<String> keys) {
        // The returned list holds one GET reply per key in the order given, deserialized by the
        // template; a missing key yields a null element.
        return redisTemplate.executePipelined(
                new RedisCallback<Object>() {
                    @Override
                    public Object doInRedis(RedisConnection connection) throws DataAccessException {
                        if (keys == null || keys.isEmpty())
                            return null;
                        keys.forEach((k) -> {
                            // Inside a pipeline, the connection only queues the GET. The value the
                            // caller sees comes from the list executePipelined returns, not from
                            // this call.
                            deserializeHashValue(connection.get(getKeySerializer().serialize(k)));
                        });
                        return null;
                    }
                });
    }

    @Override
    public List like(String key) {
        // Unlike likeDelete, the argument is used as the pattern unchanged, and the result lists
        // matching key names, not their values.
        Set values = redisTemplate.keys(key);
        // A null key set becomes an empty list; element order follows the set's iteration order.
        return (List) Optional.ofNullable(values).orElse(Collections.emptySet())
                .stream().collect(Collectors.toList());
    }

    @Override
    public Object getAndSet(String key, Object val) {
        return redisTemplate.opsForValue().getAndSet(key, val);
    }

    @Override
    public Object getAndSet(String key, Object val, long timeOut) {
        // Unlike the append and increment overloads, this bare long is read as seconds.
        return this.getAndSet(key, val, timeOut, TimeUnit.SECONDS);
    }

    @Override
    public Object getAndSet(String key, Object val, long timeOut, TimeUnit timeUnit) {
        // Returns the previous value from the get-and-set. The expiry is then applied to the new
        // value in a separate call.
        Object result = this.getAndSet(key, val);
        redisTemplate.expire(key, timeOut, timeUnit);
        return result;
    }

    @Override
    public boolean selfAbsent(String key, Object val) {
        return redisTemplate.opsForValue().setIfAbsent(key, val);
    }

    @Override
    public boolean selfAbsent(String key, Object val, long timeOut) {
        // Defaults to seconds, like getAndSet.
        return this.selfAbsent(key, val, timeOut, TimeUnit.SECONDS);
    }

    @Override
    public boolean selfAbsent(String key, Object val, long timeOut, TimeUnit timeUnit) {
        // The expiry is set only when this call created the key, so a key that already exists
        // keeps its time to live.
        boolean result = this.selfAbsent(key, val);
        if (result) {
            redisTemplate.expire(key, timeOut, timeUnit);
        }
        return result;
    }

    @Override
    public double increment(String key, double val) {
        // The template's Double reply is unboxed to a primitive double.
        return redisTemplate.opsForValue().increment(key, val);
    }

    @Override
    public double increment(String key, double val, long timeOut) {
        // Defaults to milliseconds.
        return this.increment(key, val, timeOut, TimeUnit.MILLISECONDS);
    }

    @Override
    public double increment(String key, double val, long timeOut, TimeUnit timeUnit) {
        // Increments first, then sets the expiry, so the expiry is refreshed on every call.
        double result = this.increment(key, val);
        redisTemplate.expire(key, timeOut, timeUnit);
        return result;
    }

    @Override
    public double increment(String key, long val) {
        // The Long reply is widened to double, so an increment that ends at 5 returns 5.0.
        return redisTemplate.opsForValue().increment(key, val);
    }

    @Override
    public double increment(String key, long val, long timeOut) {
        return this.increment(key, val, timeOut, TimeUnit.MILLISECONDS);
    }

    @Override
    public double increment(String key, long val, long timeOut, TimeUnit timeUnit) {
        // Same order as the double variant: increment, then refresh the expiry.
        double result = this.increment(key, val);
        redisTemplate.expire(key, timeOut, timeUnit);
        return result;
    }


    @Override
    public boolean hasKey(String key) {
        // True only when findOne gets a non-null value back, so this runs a GET and does not use
        // EXISTS.
        return Objects.nonNull(this.findOne(key));
    }


    @Override
    public List incrementEnitiy(Map<String, SIncrementEntity> sIncrementEntityMap) {

        // Each entry queues an increment and, when it has a timeout, a PEXPIRE. The returned list
        // holds all of those replies in order, so expire replies sit between the increment
        // results.
        return redisTemplate.executePipelined(
                new RedisCallback<Object>() {
                    @Override
                    public Object doInRedis(RedisConnection connection) throws DataAccessException {
                        if (!CollectionUtils.isEmpty(sIncrementEntityMap)) {
                            sIncrementEntityMap.forEach((key, val) -> {
                                // Entries with a null value are skipped and add nothing to the
                                // reply list.
                                if (Objects.nonNull(val)) {
                                    byte[] k1serialize = getKeySerializer().serialize(key);
                                    // Checks whether the amount is a whole number within long
                                    // range; compareTo ignores scale, so 5.00 counts as whole but
                                    // 2.5 does not, since its long value is 2.
                                    if (new BigDecimal(val.getVal().longValue()).compareTo(val.getVal()) == 0) {
                                        // Whole amounts use integer INCRBY, which keeps a key that
                                        // holds an integer usable by later integer increments.
                                        connection.incrBy(k1serialize, val.getVal().longValue());
                                    } else {
                                        // Fractional amounts, and whole amounts outside long
                                        // range, go to INCRBYFLOAT as a double.
                                        connection.incrBy(k1serialize, val.getVal().doubleValue());
                                    }
                                    // A timeout of zero or less queues no PEXPIRE. With no unit,
                                    // the timeout is in milliseconds; otherwise it is converted,
                                    // so 3 SECONDS becomes 3000.
                                    if (val.getTimeOut() > 0) {
                                        if (Objects.isNull(val.getTimeUnit())) {
                                            connection.pExpire(k1serialize, val.getTimeOut());
                                        } else {
                                            connection.pExpire(k1serialize, val.getTimeUnit().toMillis(val.getTimeOut()));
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
    public List incrementDoubleEnitiy(Map<String, SIncrementEntity> sIncrementEntityMap) {

        return redisTemplate.executePipelined(
                new RedisCallback<Object>() {
                    @Override
                    public Object doInRedis(RedisConnection connection) throws DataAccessException {
                        if (!CollectionUtils.isEmpty(sIncrementEntityMap)) {
                            sIncrementEntityMap.forEach((key, val) -> {
                                if (Objects.nonNull(val)) {
                                    byte[] k1serialize = getKeySerializer().serialize(key);
                                    // Always uses INCRBYFLOAT, even for a whole amount such as 4.
                                    connection.incrBy(k1serialize, val.getVal().doubleValue());
                                    if (val.getTimeOut() > 0) {
                                        if (Objects.isNull(val.getTimeUnit())) {
                                            connection.pExpire(k1serialize, val.getTimeOut());
                                        } else {
                                            connection.pExpire(k1serialize, val.getTimeUnit().toMillis(val.getTimeOut()));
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
    public List incrementDoubleModel(Map<String, DoubleSIncrementEntity> doubleSIncrementEntityMap) {
        // The map is copied because a map of the subtype cannot be passed where a map of
        // SIncrementEntity is expected. A null or empty input returns null, not an empty list.
        if (!CollectionUtils.isEmpty(doubleSIncrementEntityMap)) {
            Map<String, SIncrementEntity> sIncrementEntityMap = new HashMap<>();
            doubleSIncrementEntityMap.forEach((k, v) -> {
                sIncrementEntityMap.put(k, v);
            });
            // The copy is a HashMap, so the order of replies follows its iteration order, not the
            // caller's map.
            return this.incrementDoubleEnitiy(sIncrementEntityMap);
        }
        return null;
    }


    @Override
    public List incrementLongEnitiy(Map<String, SIncrementEntity> sIncrementEntityMap) {


        return redisTemplate.executePipelined(
                new RedisCallback<Object>() {
                    @Override
                    public Object doInRedis(RedisConnection connection) throws DataAccessException {
                        if (!CollectionUtils.isEmpty(sIncrementEntityMap)) {
                            sIncrementEntityMap.forEach((key, val) -> {
                                if (Objects.nonNull(val)) {
                                    byte[] k1serialize = getKeySerializer().serialize(key);
                                    // Any fraction is dropped before INCRBY, so 2.7 increments by
                                    // 2.
                                    connection.incrBy(k1serialize, val.getVal().longValue());
                                    if (val.getTimeOut() > 0) {
                                        if (Objects.isNull(val.getTimeUnit())) {
                                            connection.pExpire(k1serialize, val.getTimeOut());
                                        } else {
                                            connection.pExpire(k1serialize, val.getTimeUnit().toMillis(val.getTimeOut()));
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
    public List incrementLongModel(Map<String, LongSIncrementEntity> longSIncrementEntityMap) {
        // Same copy and null-on-empty rule as the double model variant, but routed to the
        // integer-only path.
        if (!CollectionUtils.isEmpty(longSIncrementEntityMap)) {
            Map<String, SIncrementEntity> sIncrementEntityMap = new HashMap<>();
            longSIncrementEntityMap.forEach((k, v) -> {
                sIncrementEntityMap.put(k, v);
            });
            return this.incrementLongEnitiy(sIncrementEntityMap);
        }

        return null;
    }

    @Override
    public List increment(Map<String, BigDecimal> keyValMap) {
        // A timeout of 0 means no PEXPIRE is queued for any key.
        return this.increment(keyValMap, 0);
    }

    @Override
    public List incrementDouble(Map<String, Double> keyValMap) {
        return this.incrementDouble(keyValMap, 0);
    }

    @Override
    public List incrementLong(Map<String, Long> keyValMap) {
        return this.incrementLong(keyValMap, 0);
    }

    @Override
    public List increment(Map<String, BigDecimal> keyValMap, long timeOut) {
        return redisTemplate.executePipelined(
                new RedisCallback<Object>() {
                    @Override
                    public Object doInRedis(RedisConnection connection) throws DataAccessException {
                        if (keyValMap == null || keyValMap.isEmpty())
                            return null;
                        keyValMap.forEach((key, val) -> {
                            if (Objects.nonNull(val)) {
                                byte[] k1serialize = getKeySerializer().serialize(key);
                                // Same whole-number test as the entity variant: 7 goes to INCRBY,
                                // 7.25 goes to INCRBYFLOAT.
                                if (new BigDecimal(val.longValue()).compareTo(val) == 0) {
                                    connection.incrBy(k1serialize, val.longValue());
                                } else {
                                    connection.incrBy(k1serialize, val.doubleValue());
                                }
                                // timeOut is in milliseconds, and one shared value is applied to
                                // every key in the map.
                                if (timeOut > 0)
                                    connection.pExpire(k1serialize, timeOut);
                            }


                        });
                        return null;
                    }
                });
    }

    @Override
    public List incrementDouble(Map<String, Double> keyValMap, long timeOut) {
        return redisTemplate.executePipelined(
                new RedisCallback<Object>() {
                    @Override
                    public Object doInRedis(RedisConnection connection) throws DataAccessException {
                        if (keyValMap == null || keyValMap.isEmpty())
                            return null;
                        keyValMap.forEach((key, val) -> {
                            if (Objects.nonNull(val)) {
                                byte[] k1serialize = getKeySerializer().serialize(key);
                                connection.incrBy(k1serialize, val.doubleValue());
                                // The timeout is queued only for positive values, read as
                                // milliseconds.
                                if (timeOut > 0)
                                    connection.pExpire(k1serialize, timeOut);
                            }


                        });
                        return null;
                    }
                });
    }

    @Override
    public List incrementLong(Map<String, Long> keyValMap, long timeOut) {
        return redisTemplate.executePipelined(
                new RedisCallback<Object>() {
                    @Override
                    public Object doInRedis(RedisConnection connection) throws DataAccessException {
                        if (keyValMap == null || keyValMap.isEmpty())
                            return null;
                        keyValMap.forEach((key, val) -> {
                            if (Objects.nonNull(val)) {
                                byte[] k1serialize = getKeySerializer().serialize(key);
                                connection.incrBy(k1serialize, val.longValue());
                                // Same rule: PEXPIRE only when timeOut is positive, in
                                // milliseconds.
                                if (timeOut > 0)
                                    connection.pExpire(k1serialize, timeOut);
                            }


                        });
                        return null;
                    }
                });
    }

    @Override
    public List increment(Map<String, BigDecimal> keyValMap, long timeOut, TimeUnit timeUnit) {
        // The unit is converted to milliseconds before delegating; timeUnit must not be null.
        return this.increment(keyValMap, timeUnit.toMillis(timeOut));
    }

    @Override
    public List incrementDouble(Map<String, Double> keyValMap, long timeOut, TimeUnit timeUnit) {
        return this.incrementDouble(keyValMap, timeUnit.toMillis(timeOut));
    }

    @Override
    public List incrementLong(Map<String, Long> keyValMap, long timeOut, TimeUnit timeUnit) {
        return this.incrementLong(keyValMap, timeUnit.toMillis(timeOut));
    }

    @Override
    public List increment(List<String> keyValList) {
        return this.increment(keyValList, 0);
    }

    @Override
    public List increment(List<String> keyValList, long timeOut) {

        // A null or empty list returns null without opening a pipeline.
        if (Objects.isNull(keyValList) || keyValList.isEmpty())
            return null;
        Map<String, BigDecimal> keyValMap = new HashMap<>();
        keyValList.forEach((keysVal) -> {
            try {
                // Each string must read "key&amount". Anything that does not split into exactly
                // two parts is ignored: "a&b&1" gives three parts, and "a&" gives one, because
                // split drops the trailing empty part.
                String[] keyValArr = keysVal.split("&");
                if (Objects.nonNull(keyValArr) && keyValArr.length == 2) {
                    String key = keyValArr[0];
                    // A non-numeric amount throws here, and the catch below drops just that
                    // string.
                    BigDecimal val = new BigDecimal(keyValArr[1]);
                    // Repeated keys are summed before sending, so "a&1", "a&2.5" and "b&3" give
                    // a=3.5 and b=3, which queues INCRBYFLOAT for a and INCRBY for b.
                    BigDecimal sum = keyValMap.get(key);
                    if (sum == null) {
                        sum = val;
                    } else {
                        sum = sum.add(val);
                    }
                    keyValMap.put(key, sum);
                }

            } catch (Exception e) {
                // malformed entries are skipped
            }

        });
        // Reuses the BigDecimal overload. The replies follow the HashMap's order, not the order of
        // the list.
        return this.increment(keyValMap, timeOut);
    }


    @Override
    public List increment(List<String> keyValList, long timeOut, TimeUnit timeUnit) {
        // Converts the unit to milliseconds; 1 HOURS becomes 3600000.
        return this.increment(keyValList, timeUnit.toMillis(timeOut));
    }
}
