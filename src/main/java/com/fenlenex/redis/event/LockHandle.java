/*
 * Callback run for a lock mode that returns nothing and may throw GeneralException.
 */
package com.fenlenex.redis.event;

import com.jhscale.common.exception.GeneralException;

public interface LockHandle<T extends LockMode> {

    /**
     * 锁事件
     * @param lockMode
     */
    void doLockEvent(T lockMode) throws GeneralException;
}
