/*
 * Pairs a lock mode of type T with the actuator that runs for it and returns a U result, as a
 * serializable data holder.
 */
package com.fenlenex.redis.event;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class JHLockActuator<T extends LockMode,U> implements Serializable {

    private T mode;                         //锁标记
    private LockActuator<T,U> actuator;     //锁执行器
}
