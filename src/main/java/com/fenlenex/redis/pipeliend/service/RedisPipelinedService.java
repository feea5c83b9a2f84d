/*
 * Members every pipelined service exposes: its template and serializers, and helpers that turn raw
 * bytes from a pipelined read back into a value, a list or a map.
 */
package com.fenlenex.redis.pipeliend.service;

import java.util.List;
import java.util.Map;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * 管道服务公共接口
 */
public interface RedisPipelinedService {

    RedisSerializer getKeySerializer();

    RedisSerializer getValueSerializer();

    <HV> HV deserializeHashValue(byte[] value);

    <T> List<T> deserializeHashValue(List<byte[]> rawValues);

    <T> Map<T, T> deserializeHashValue(Map<byte[], byte[]> rawValueMap);

    RedisTemplate getRedisTemplate();
}
