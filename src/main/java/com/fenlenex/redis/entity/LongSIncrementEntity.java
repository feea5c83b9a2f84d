/*
 * Converts a Long amount to BigDecimal and passes it, with any expiry and unit, to the matching
 * SIncrementEntity constructor.
 */
package com.fenlenex.redis.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

@Data
@NoArgsConstructor
public class LongSIncrementEntity extends SIncrementEntity{

    public LongSIncrementEntity(Long val) {
        // Unboxing means a null val throws NullPointerException before the parent constructor
        // runs.
        super(new BigDecimal(val));
    }

    public LongSIncrementEntity(Long val, long timeOut) {
        super(new BigDecimal(val), timeOut);
    }

    public LongSIncrementEntity(Long val, long timeOut, TimeUnit timeUnit) {
        super(new BigDecimal(val), timeOut, timeUnit);
    }
}
