package com.fenlenex.redis;

import com.fenlenex.redis.example.RedisExample;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * Runs a test on the example's context, against the Redis that redis.host and redis.port name.
 * Every key a test writes holds PREFIX, and all of them are deleted after each test.
 */
@SpringJUnitConfig(RedisExample.class)
public abstract class RedisTestSupport {

    protected static final String PREFIX = "fenlenex-test:";

    @Autowired
    protected RedisTemplate<String, Object> redisTemplate;

    @AfterEach
    void deleteTestKeys() {
        redisTemplate.delete(redisTemplate.keys("*" + PREFIX + "*"));
    }

    protected static String key(String name) {
        return PREFIX + name;
    }

    /** What Redis holds under the key, as text. */
    protected Object get(String key) {
        return redisTemplate.opsForValue().get(key);
    }

    /** True when the key expires within the next minute and not before 50 seconds. */
    protected boolean expiresInAMinute(String key) {
        long ttl = redisTemplate.getExpire(key, TimeUnit.MILLISECONDS);
        return ttl > 50000 && ttl <= 60000;
    }

    protected boolean expires(String key) {
        return redisTemplate.getExpire(key) > 0;
    }
}
