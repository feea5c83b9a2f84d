/*
 * Provides Redis-backed mutual exclusion in two styles. lock and unlock store a caller-chosen
 * value under a "LOCK:"-prefixed key, and treat that value as an expiry time in milliseconds. The
 * event methods check their input, then claim the key from mode.lockInfo() with getAndSet, writing
 * this server's configured name. They run the handler or actuator only when no earlier value
 * existed, and delete the key in a finally block only when this call claimed it. Three of the
 * event overloads use the injected pipelined service; the last uses a RedisTemplate passed in by
 * the caller.
 */
package com.fenlenex.redis.service.impl;

import com.jhscale.common.exception.GeneralException;
import com.fenlenex.framework.exception.BusinessException;
import com.fenlenex.framework.exception.CommonException;
import com.fenlenex.framework.exception.SystemException;
import com.fenlenex.framework.utils.JSONUtils;
import com.fenlenex.redis.config.SCRedisServerConfig;
import com.fenlenex.redis.event.JHLockActuator;
import com.fenlenex.redis.event.JHLockEvent;
import com.fenlenex.redis.event.LockActuator;
import com.fenlenex.redis.event.LockHandle;
import com.fenlenex.redis.event.LockMode;
import com.fenlenex.redis.exp.RedisInternational;
import com.fenlenex.redis.exp.RedisProfessionalException;
import com.fenlenex.redis.pipeliend.service.StringRedisPipelinedService;
import com.fenlenex.redis.service.RedisLockService;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Service;

@Service
public class RedisLockServiceImpl implements RedisLockService {
    private final static Logger log = LoggerFactory.getLogger(RedisLockServiceImpl.class);

    /**
     * Prefix applied only by lock and unlock; the event methods use mode.lockInfo() as given.
     */
    private static final String LOCK = "LOCK:";

    @Autowired
    private RedisTemplate redisTemplate;

    @Autowired
    private StringRedisPipelinedService redisPipelinedService;

    /**
     * Its getName() is the value every event method writes into the lock key.
     */
    @Autowired
    private SCRedisServerConfig redisServerConfig;

    @Override
    public boolean lock(String key, String value) {
        key = LOCK + key;
        // setIfAbsent succeeds only for the first writer; its Boolean result is unboxed here.
        if(redisTemplate.opsForValue().setIfAbsent(key, value)) {
            return true;
        }
        String currentValue = (String) redisTemplate.opsForValue().get(key);
        // A stored value is taken as an expiry timestamp. Example: stored "1000" and the clock at
        // 2000 means the holder has expired and the lock may be taken over.
        if (StringUtils.isNotBlank(currentValue) && Long.parseLong(currentValue) < System.currentTimeMillis()) {
            // getAndSet is atomic, so only one contender sees the value it observed. If stored is
            // "1000" and another caller already swapped in "3000", oldValue is "3000", not "1000",
            // so this call returns false.
            String oldValue = (String) redisTemplate.opsForValue().getAndSet(key, value);
            return StringUtils.isNotEmpty(oldValue)&&oldValue.equals(currentValue);
        }
        return false;
    }

    @Override
    public void unlock(String key, String value) {
        key = LOCK + key;
        String currentValue = (String) redisTemplate.opsForValue().get(key);
        // Deletes only when the stored value still equals the caller's value, so a holder whose
        // lock was taken over does not remove the new holder's key.
        if (StringUtils.isNotBlank(currentValue)&&currentValue.equals(value)) {
            redisTemplate.opsForValue().getOperations().delete(key);
        }
    }


    /*************************************
     * +@Title: lockeEvent
     * +@Description: 执行锁事件
     * +@Param: [lockEvent]
     * +@return: void
     * +@throws CommonException
    *************************************/
    @Override
    public void lockeEvent(JHLockEvent lockEvent) throws CommonException {
        if (Objects.isNull(lockEvent))
            throw new SystemException("锁事件不能为空");
        LockHandle handle = lockEvent.getHandle();
        LockMode mode = lockEvent.getMode();
        if (Objects.isNull(handle)) {
            throw new SystemException("锁执行器不能为空");
        }
        if (Objects.isNull(mode) || StringUtils.isBlank(mode.getLockKey())) {
            throw new SystemException("锁标识不能为空");
        }

        log.debug("开始执行锁事件，执行器 -> {}，参数 ->{},",handle.getClass().toString(), JSONUtils.objectToJson(mode));
        // Stays false until this call owns the key, so the finally block never deletes a key that
        // another holder set.
        boolean remove = false;
        try {
            // A non-null previous value means the key was already held; the handler is skipped and
            // the method returns normally, without throwing.
            if (Objects.nonNull(redisPipelinedService.getAndSet(mode.lockInfo(),redisServerConfig.getName()))) {
                log.error("执行锁事件 Key: {}, 加锁失败",mode.lockInfo());
                return;
            }
            remove = true;
            handle.doLockEvent(mode);
        } catch (GeneralException e) {
          log.error("lockeEvent error: {}",e.getMessage(),e);
            // Handler failures reach the caller as BusinessException carrying only the message
            // text.
            throw new BusinessException(e.getMsg());
        } finally {
            if (remove) {
                redisPipelinedService.delete(mode.lockInfo());
                log.debug("结束事件执行，释放锁 ->{}",mode.lockInfo());
            }
        }
    }

    /*************************************
     * +@Title: lockEvent
     * +@Description: 执行锁事件
     * +@Param: [lockEvent]
     * +@return: void
     * +@throws GeneralException
    *************************************/
    @Override
    public void lockEvent(JHLockEvent lockEvent) throws GeneralException {
        if (Objects.isNull(lockEvent))
            throw new RedisProfessionalException(RedisInternational.锁定信息无效);
        LockHandle handle = lockEvent.getHandle();
        LockMode mode = lockEvent.getMode();
        if (Objects.isNull(handle)) {
            throw new RedisProfessionalException(RedisInternational.锁定执行器无效);
        }
        if (Objects.isNull(mode) || StringUtils.isBlank(mode.getLockKey())) {
            throw new RedisProfessionalException(RedisInternational.锁定参数无效);
        }

        log.debug("开始执行锁事件，执行器 -> {}，参数 ->{},",handle.getClass(), mode.toJSON());
        boolean remove = false;
        try {
            if (Objects.nonNull(redisPipelinedService.getAndSet(mode.lockInfo(),redisServerConfig.getName()))) {
                log.error("执行锁事件 Key: {}, 加锁失败",mode.lockInfo());
                return;
            }
            remove = true;
            handle.doLockEvent(mode);
        } finally {
            if (remove) {
                redisPipelinedService.delete(mode.lockInfo());
                log.debug("结束事件执行，释放锁 ->{}",mode.lockInfo());
            }
        }
    }


    /*************************************
     * +@Title: lockEvent
     * +@Description: 执行锁事件
     * +@Param: [lockActuator]
     * +@return: U
     * +@throws GeneralException
     *************************************/
    @Override
    public <T extends LockMode,U> U lockEvent(JHLockActuator<T,U> lockActuator) throws GeneralException {
        if (Objects.isNull(lockActuator))
            throw new RedisProfessionalException(RedisInternational.锁定信息无效);
        LockActuator<T,U> actuator = lockActuator.getActuator();
        T mode = lockActuator.getMode();
        if (Objects.isNull(actuator)) {
            throw new RedisProfessionalException(RedisInternational.锁定执行器无效);
        }
        if (Objects.isNull(mode) || StringUtils.isBlank(mode.getLockKey())) {
            throw new RedisProfessionalException(RedisInternational.锁定参数无效);
        }

        log.debug("开始执行锁事件，执行器 -> {}，参数 ->{},",actuator.getClass(), mode.toJSON());
        boolean remove = false;
        try {
            if (Objects.nonNull(redisPipelinedService.getAndSet(mode.lockInfo(),redisServerConfig.getName()))) {
                log.error("执行锁事件 Key: {}, 加锁失败",mode.lockInfo());
                // A null result is returned both when the lock is held elsewhere and when the
                // actuator itself returns null.
                return null;
            }
            remove = true;
            return actuator.doLockEvent(mode);
        } finally {
            if (remove) {
                redisPipelinedService.delete(mode.lockInfo());
                log.debug("结束事件执行，释放锁 ->{}",mode.lockInfo());
            }
        }
    }

    @Override
    public void lockeEvent(RedisTemplate redisTemplate, JHLockEvent lockEvent) throws GeneralException {

        if (Objects.isNull(lockEvent))
            throw new RedisProfessionalException(RedisInternational.锁定信息无效);
        if (Objects.isNull(lockEvent.getMode()) || StringUtils.isBlank(lockEvent.getMode().getLockKey())) {
            throw new RedisProfessionalException(RedisInternational.锁定参数无效);
        }
        if (Objects.isNull(lockEvent.getHandle())) {
            throw new RedisProfessionalException(RedisInternational.锁定执行器无效);
        }

        ValueOperations valueOperations = redisTemplate.opsForValue();

        log.debug("开始执行锁事件，执行器 -> {}，参数 ->{},",lockEvent.getHandle().getClass(), lockEvent.getMode().toJSON());
        String lockInfo = lockEvent.getMode().lockInfo();
        boolean remove = false;
        try {
            if (Objects.nonNull(valueOperations.getAndSet(lockInfo,redisServerConfig.getName()))) {
                log.error("执行锁事件 Key: {}, 加锁失败",lockInfo);
                return;
            }
            remove = true;
            lockEvent.getHandle().doLockEvent(lockEvent.getMode());
        } finally {
            if (remove) {
                // Releases through the same template that set the key, rather than through the
                // pipelined service.
                redisTemplate.delete(lockInfo);
                log.debug("结束事件执行，释放锁 ->{}",lockInfo);
            }
        }
    }
}
