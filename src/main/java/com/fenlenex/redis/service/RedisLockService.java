/*
 * Declares a Redis lock set and released by key and value, and ways to execute a JHLockEvent or
 * JHLockActuator: two single-event forms differ in name and in the checked exception they declare,
 * the actuator form returns its U, and one form takes its own RedisTemplate.
 */
package com.fenlenex.redis.service;

import com.fenlenex.framework.exception.CommonException;
import com.fenlenex.redis.event.JHLockActuator;
import com.fenlenex.redis.event.JHLockEvent;
import com.fenlenex.redis.event.LockMode;
import com.jhscale.common.exception.GeneralException;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Redis锁服务
 */
public interface RedisLockService {

    boolean lock(String key, String value);

    void unlock(String key, String value);

    /** 执行锁事件 */
    void lockeEvent(JHLockEvent lockEvent) throws CommonException;

    /** 执行锁事件 */
    void lockEvent(JHLockEvent lockEvent) throws GeneralException;

    /** 执行锁事件 */
    <T extends LockMode,U> U lockEvent(JHLockActuator<T,U> lockActuator) throws GeneralException;

    /** 在给定的Redis中执行锁事件 */
    void lockeEvent(RedisTemplate redisTemplate, JHLockEvent lockEvent) throws GeneralException;
}
