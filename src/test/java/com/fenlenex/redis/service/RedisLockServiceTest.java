/*
 * Integration tests for a Redis lock service with two families of calls. lock and unlock use a key
 * made of LOCK: plus the given name, and the key's value is read as a millisecond timestamp. A
 * lock succeeds when the key is free or its timestamp has passed, and only the matching value
 * releases it. lockEvent and lockeEvent lock the key named by a LockMode and store the server name
 * under it while a handler or actuator runs. They delete the key afterwards, even when the handler
 * fails. The tests also check how each family rejects incomplete events and how it passes on or
 * wraps failures.
 */
package com.fenlenex.redis.service;

import com.fenlenex.framework.exception.BusinessException;
import com.fenlenex.framework.exception.SystemException;
import com.fenlenex.redis.RedisTestSupport;
import com.fenlenex.redis.config.SCRedisServerConfig;
import com.fenlenex.redis.event.JHLockActuator;
import com.fenlenex.redis.event.JHLockEvent;
import com.fenlenex.redis.event.LockActuator;
import com.fenlenex.redis.event.LockHandle;
import com.fenlenex.redis.event.LockMode;
import com.fenlenex.redis.exp.RedisProfessionalException;
import com.jhscale.common.exception.GeneralException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RedisLockServiceTest extends RedisTestSupport {

    /**
     * LOCK_INFO is the key the event calls lock for MODE, made of a fixed prefix plus the mode's
     * name. Tests read it directly to see whether the lock is held or released.
     */
    private static final LockMode MODE = new LockMode(PREFIX + "order");
    private static final String LOCK_INFO = "JH-LOCKE-SIGN--" + PREFIX + "order";

    @Autowired
    private RedisLockService locks;

    @Autowired
    private SCRedisServerConfig serverConfig;

    @Value("${redis.host}")
    private String host;

    @Value("${redis.port}")
    private int port;

    /** What the lock key held each time the handler ran. */
    private final List<Object> seen = new ArrayList<>();

    /**
     * Records what the lock key holds at the moment the handler runs. JUnit creates a new test
     * instance for each test, so seen starts empty every time.
     */
    private final LockHandle<LockMode> recordingHandle = mode -> seen.add(get(mode.lockInfo()));

    /**
     * A lock value one minute ahead in epoch milliseconds, so the lock has not yet expired.
     */
    private static String inAMinute() {
        return String.valueOf(System.currentTimeMillis() + 60000);
    }

    @Test
    void lockIsHeldUntilItsHolderUnlocks() {
        String holder = inAMinute();
        assertTrue(locks.lock(key("k"), holder));
        assertFalse(locks.lock(key("k"), inAMinute()));

        // A non-matching value does not release the lock, and the key still holds the holder's
        // timestamp.
        locks.unlock(key("k"), "not the holder");
        assertEquals(holder, get("LOCK:" + key("k")));
        locks.unlock(key("k"), holder);
        assertNull(get("LOCK:" + key("k")));
        assertTrue(locks.lock(key("k"), inAMinute()));
    }

    @Test
    void lockWhoseTimeHasPassedIsTakenOver() {
        // A timestamp one millisecond in the past marks this lock as already expired.
        assertTrue(locks.lock(key("k"), String.valueOf(System.currentTimeMillis() - 1)));
        String taker = inAMinute();

        // The second lock succeeds although the key exists, and it overwrites the key with the new
        // timestamp.
        assertTrue(locks.lock(key("k"), taker));
        assertEquals(taker, get("LOCK:" + key("k")));
    }

    @Test
    void lockEventRunsTheHandlerHoldingTheLockThenReleasesIt() throws Exception {
        locks.lockEvent(new JHLockEvent(MODE, recordingHandle));

        assertEquals(1, seen.size());
        // While the handler ran, the lock key held this server's name; afterwards the key is
        // deleted.
        assertEquals(serverConfig.getName(), seen.get(0));
        assertFalse(redisTemplate.hasKey(LOCK_INFO));
    }

    @Test
    void lockEventsSkipTheWorkWhileTheLockIsHeldElsewhere() throws Exception {
        // Another holder's value under the key makes all three calls skip their work. The actuator
        // form returns null, and the key is left in place rather than deleted.
        redisTemplate.opsForValue().set(LOCK_INFO, "other server");
        LockActuator<LockMode, String> actuator = mode -> "ran";

        locks.lockEvent(new JHLockEvent(MODE, recordingHandle));
        locks.lockeEvent(new JHLockEvent(MODE, recordingHandle));
        assertNull(locks.lockEvent(new JHLockActuator<>(MODE, actuator)));

        assertTrue(seen.isEmpty());
        assertTrue(redisTemplate.hasKey(LOCK_INFO));
    }

    @Test
    void lockEventReleasesTheLockWhenTheHandlerThrows() {
        LockHandle<LockMode> failing = mode -> {
            throw new GeneralException("handler failed");
        };

        // The handler's own exception leaves lockEvent unchanged, and the lock is still released.
        GeneralException e = assertThrows(GeneralException.class, () -> locks.lockEvent(new JHLockEvent(MODE, failing)));
        assertEquals("handler failed", e.getMsg());
        assertFalse(redisTemplate.hasKey(LOCK_INFO));
    }

    @Test
    void lockEventRejectsEachMissingPartWithItsOwnConstant() {
        JHLockActuator<LockMode, String> noActuator = new JHLockActuator<>(MODE, null);
        JHLockActuator<LockMode, String> blankActuatorKey = new JHLockActuator<>(new LockMode(" "), mode -> "ran");
        // A plain string template on the same connection factory, for the overload that takes a
        // template.
        StringRedisTemplate template = new StringRedisTemplate(redisTemplate.getConnectionFactory());

        // Null event, null handler or actuator, and an empty, blank, null or unset mode name each
        // map to their own message constant in every overload. seen stays empty, so no handler
        // ran.
        assertRejected("锁定信息无效", () -> locks.lockEvent((JHLockEvent) null));
        assertRejected("锁定执行器无效", () -> locks.lockEvent(new JHLockEvent(MODE, null)));
        assertRejected("锁定参数无效", () -> locks.lockEvent(new JHLockEvent(new LockMode(""), recordingHandle)));
        assertRejected("锁定参数无效", () -> locks.lockEvent(new JHLockEvent(null, recordingHandle)));
        assertRejected("锁定信息无效", () -> locks.lockEvent((JHLockActuator<LockMode, String>) null));
        assertRejected("锁定执行器无效", () -> locks.lockEvent(noActuator));
        assertRejected("锁定参数无效", () -> locks.lockEvent(blankActuatorKey));
        assertRejected("锁定信息无效", () -> locks.lockeEvent(template, null));
        assertRejected("锁定执行器无效", () -> locks.lockeEvent(template, new JHLockEvent(MODE, null)));
        assertRejected("锁定参数无效", () -> locks.lockeEvent(template, new JHLockEvent(new LockMode(), recordingHandle)));
        assertTrue(seen.isEmpty());
    }

    /**
     * Asserts that the call throws RedisProfessionalException and compares its getMsg() with the
     * expected constant.
     */
    private static void assertRejected(String constant, Executable call) {
        assertEquals(constant, assertThrows(RedisProfessionalException.class, call).getMsg());
    }

    @Test
    void lockEventReturnsTheActuatorsResult() throws Exception {
        // The actuator's return value, here the lock key's contents read inside it, is handed back
        // to the caller.
        LockActuator<LockMode, Object> actuator = mode -> get(mode.lockInfo());

        assertEquals(serverConfig.getName(), locks.lockEvent(new JHLockActuator<>(MODE, actuator)));
        assertFalse(redisTemplate.hasKey(LOCK_INFO));
    }

    @Test
    void lockeEventRunsTheHandlerAndTurnsItsFailureIntoABusinessException() throws Exception {
        locks.lockeEvent(new JHLockEvent(MODE, recordingHandle));
        assertEquals(1, seen.size());
        assertEquals(serverConfig.getName(), seen.get(0));

        LockHandle<LockMode> failing = mode -> {
            throw new GeneralException("handler failed");
        };
        // lockeEvent wraps the handler's GeneralException in a BusinessException with the same
        // message and still releases the lock.
        BusinessException e = assertThrows(BusinessException.class, () -> locks.lockeEvent(new JHLockEvent(MODE, failing)));
        assertEquals("handler failed", e.getMessage());
        assertFalse(redisTemplate.hasKey(LOCK_INFO));
    }

    @Test
    void lockeEventRejectsEachMissingPartWithASystemException() {
        // The overload without a template rejects missing parts with SystemException, whereas the
        // template overload throws RedisProfessionalException.
        assertEquals("锁事件不能为空", assertThrows(SystemException.class,
                () -> locks.lockeEvent((JHLockEvent) null)).getMessage());
        assertEquals("锁执行器不能为空", assertThrows(SystemException.class,
                () -> locks.lockeEvent(new JHLockEvent(MODE, null))).getMessage());
        assertEquals("锁标识不能为空", assertThrows(SystemException.class,
                () -> locks.lockeEvent(new JHLockEvent(new LockMode(""), recordingHandle))).getMessage());
    }

    @Test
    void lockeEventWithATemplateLocksInThatTemplatesRedis() throws Exception {
        // Same server but database 1, so a lock held there can be told apart from one in the
        // default database.
        RedisStandaloneConfiguration otherDatabase = new RedisStandaloneConfiguration(host, port);
        otherDatabase.setDatabase(1);
        LettuceConnectionFactory factory = new LettuceConnectionFactory(otherDatabase);
        // The factory is built by hand, so it must be initialised before use and destroyed in
        // finally to close its connections.
        factory.afterPropertiesSet();
        try {
            StringRedisTemplate other = new StringRedisTemplate(factory);
            List<String> heldThere = new ArrayList<>();
            LockHandle<LockMode> handle = mode -> heldThere.add(other.opsForValue().get(mode.lockInfo()));

            locks.lockeEvent(other, new JHLockEvent(MODE, handle));
            locks.lockeEvent(other, new JHLockEvent(MODE, recordingHandle));

            assertEquals(serverConfig.getName(), heldThere.get(0));
            // The default-database read inside recordingHandle found nothing, so the lock existed
            // only in the given template's database.
            assertNull(seen.get(0));
            assertFalse(other.hasKey(LOCK_INFO));
        } finally {
            factory.destroy();
        }
    }
}
