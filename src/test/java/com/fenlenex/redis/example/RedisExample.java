/*
 * Wires a Lettuce connection to Redis, and main walks one pass through the library: it runs a lock
 * event, writes and reads a string, increments a hash field, pushes and reads a list, and then
 * deletes the three keys before the context closes.
 */
package com.fenlenex.redis.example;

import com.fenlenex.redis.event.JHLockEvent;
import com.fenlenex.redis.event.LockHandle;
import com.fenlenex.redis.event.LockMode;
import com.fenlenex.redis.pipeliend.service.HashRedisPipelinedService;
import com.fenlenex.redis.pipeliend.service.ListRedisPipelinedService;
import com.fenlenex.redis.pipeliend.service.StringRedisPipelinedService;
import com.fenlenex.redis.service.RedisLockService;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

/**
 * The README's example: a Spring context over the Redis that redis.host and redis.port name,
 * with the library's beans from a scan of com.fenlenex.redis. The tests run on this context too.
 */
@Configuration
@ComponentScan("com.fenlenex.redis")
@PropertySource("classpath:redis.properties")
public class RedisExample {

    /**
     * Host and port come from redis.properties on the classpath; as a bean the factory gets its
     * afterPropertiesSet and destroy calls from Spring, and it is the RedisConnectionFactory that
     * SCRedisServerConfig's redisTemplate receives.
     */
    @Bean
    public LettuceConnectionFactory redisConnectionFactory(@Value("${redis.host}") String host,
                                                           @Value("${redis.port}") int port) {
        return new LettuceConnectionFactory(host, port);
    }

    public static void main(String[] args) throws Exception {
        // try-with-resources closes the context, which shuts the connection factory down.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(RedisExample.class)) {
            RedisLockService lockService = context.getBean(RedisLockService.class);
            StringRedisPipelinedService strings = context.getBean(StringRedisPipelinedService.class);
            HashRedisPipelinedService hashes = context.getBean(HashRedisPipelinedService.class);
            ListRedisPipelinedService lists = context.getBean(ListRedisPipelinedService.class);

            LockHandle<LockMode> handle = mode -> System.out.println("lock event ran holding " + mode.lockInfo());
            // lockEvent declares GeneralException, one reason main throws Exception.
            lockService.lockEvent(new JHLockEvent(new LockMode("example"), handle));

            strings.insert("example:greeting", "hello");
            System.out.println("find: " + strings.find("example:greeting"));
            // On a fresh key the long overload returns the delta itself, so this prints 1, just as
            // the test's increment of 2 on a new field returns 2.
            System.out.println("hash increment: " + hashes.increment("example:counts", "visits", 1L));
            lists.rightPushs("example:letters", Arrays.asList("a", "b", "c"));
            System.out.println("list range: " + lists.range("example:letters"));

            // Deleting the counter key lets a rerun print 1 again.
            strings.delete("example:greeting", "example:counts", "example:letters");
        }
    }
}
