/*
 * Pairs a lock mode with a handler that returns no result, as a serializable Lombok data holder.
 */
package com.fenlenex.redis.event;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class JHLockEvent implements Serializable {

    private LockMode mode;      //锁标记
    private LockHandle handle;  // 锁事件
}
