package com.fenlenex.redis.config;

import com.fenlenex.redis.pipeliend.service.HashRedisPipelinedService;
import com.fenlenex.redis.pipeliend.service.ListRedisPipelinedService;
import com.fenlenex.redis.pipeliend.service.StringRedisPipelinedService;
import com.fenlenex.redis.pipeliend.service.impl.HashRedisPipelinedServiceImpl;
import com.fenlenex.redis.pipeliend.service.impl.ListRedisPipelinedServiceImpl;
import com.fenlenex.redis.pipeliend.service.impl.StringRedisPipelinedServiceImpl;
import lombok.Getter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericToStringSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * Redis服务配置: the RedisTemplate and the pipelined services over the caller's
 * RedisConnectionFactory, and the name this server writes into each lock it takes.
 */
@Getter
@Configuration
public class SCRedisServerConfig {

    @Value("${spring.application.name}")
    private String name;        //服务名

    /**
     * Keys and hash keys are Strings, so the key patterns match the stored keys; values are
     * written as their text and read back as Strings.
     */
    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        redisTemplate.setKeySerializer(StringRedisSerializer.UTF_8);
        redisTemplate.setHashKeySerializer(StringRedisSerializer.UTF_8);
        redisTemplate.setValueSerializer(new GenericToStringSerializer<>(Object.class));
        redisTemplate.setHashValueSerializer(new GenericToStringSerializer<>(Object.class));
        return redisTemplate;
    }

    @Bean
    public StringRedisPipelinedService stringRedisPipelinedService(RedisTemplate<String, Object> redisTemplate) {
        return new StringRedisPipelinedServiceImpl(redisTemplate);
    }

    @Bean
    public HashRedisPipelinedService hashRedisPipelinedService(RedisTemplate<String, Object> redisTemplate) {
        return new HashRedisPipelinedServiceImpl(redisTemplate);
    }

    @Bean
    public ListRedisPipelinedService listRedisPipelinedService(RedisTemplate<String, Object> redisTemplate) {
        return new ListRedisPipelinedServiceImpl(redisTemplate);
    }
}
