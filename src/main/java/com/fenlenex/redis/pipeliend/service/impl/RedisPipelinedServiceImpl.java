/*
 * Holds the RedisTemplate shared with subclasses and turns raw bytes read from Redis back into
 * objects with the value serializer the subclass supplies. When that serializer is null, the
 * bytes, list or map are handed back as they are, only cast.
 */
package com.fenlenex.redis.pipeliend.service.impl;

import com.fenlenex.redis.pipeliend.service.RedisPipelinedService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.SerializationUtils;
import org.springframework.stereotype.Service;

@Service
public abstract class RedisPipelinedServiceImpl implements RedisPipelinedService {

    private static final Logger log = LoggerFactory.getLogger(RedisPipelinedServiceImpl.class);

    protected RedisTemplate redisTemplate;

    public RedisPipelinedServiceImpl(RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Override
    public <HV> HV deserializeHashValue(byte[] value) {
        if (getValueSerializer() == null) {
            // Without a serializer the caller gets the byte array unchanged, so HV must then be
            // byte[].
            return (HV) value;
        }
        return (HV) getValueSerializer().deserialize(value);
    }

    @Override
    public <T> List<T> deserializeHashValue(List<byte[]> rawValues) {
        if (getValueSerializer() == null) {
            return (List<T>) rawValues;
        }
        return SerializationUtils.deserialize(rawValues, getValueSerializer());
    }

    @Override
    public <T> Map<T, T> deserializeHashValue(Map<byte[], byte[]> rawValueMap) {
        if (getValueSerializer() == null) {
            return (Map<T, T>) rawValueMap;
        }
        // Map keys and values both pass through the value serializer, which is why both sides
        // share type T.
        return SerializationUtils.deserialize(rawValueMap, getValueSerializer());
    }

    @Override
    public RedisTemplate getRedisTemplate() {
        return redisTemplate;
    }
}
