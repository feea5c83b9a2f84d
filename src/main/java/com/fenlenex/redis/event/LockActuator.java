/*
 * Callback run for a lock mode that returns a U result and may throw GeneralException.
 */
package com.fenlenex.redis.event;

import com.jhscale.common.exception.GeneralException;

public interface LockActuator<T extends LockMode,U> {

    /**
     * 事件提供者
     * @param lockMode
     */
    U doLockEvent(T lockMode) throws GeneralException;
}
